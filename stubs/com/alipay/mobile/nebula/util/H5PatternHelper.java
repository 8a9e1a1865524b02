// Stand-in for the container host: whether a regular expression is found in a text.
package com.alipay.mobile.nebula.util;

import java.util.regex.Pattern;

public class H5PatternHelper {
    public static boolean matchRegex(String pattern, String input) {
        if (pattern == null || input == null) {
            return false;
        }
        try {
            return Pattern.compile(pattern).matcher(input).find();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
