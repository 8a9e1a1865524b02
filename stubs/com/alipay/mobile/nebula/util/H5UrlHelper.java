// Stand-in for the container host: parses a url; null when it is null or not a valid URI.
package com.alipay.mobile.nebula.util;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

public class H5UrlHelper {
    public static Uri parseUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        return Uri.parse(url);
    }
}
