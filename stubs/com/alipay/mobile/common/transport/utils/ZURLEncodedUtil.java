// Stand-in for the container host: makes a header value safe to send by percent-encoding spaces, '%', controls and non-ASCII characters as UTF-8.
package com.alipay.mobile.common.transport.utils;

import java.nio.charset.StandardCharsets;

public class ZURLEncodedUtil {
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || c == '%') {
                encoded.append('%').append(String.format("%02X", c));
            } else {
                encoded.append((char) c);
            }
        }
        return encoded.toString();
    }
}
