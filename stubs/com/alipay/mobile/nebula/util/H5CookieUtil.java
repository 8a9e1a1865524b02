// Stand-in for the container host: an in-memory cookie store by URL.
package com.alipay.mobile.nebula.util;

import android.os.Bundle;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class H5CookieUtil {
    private static final CookieManager STORE = new CookieManager();

    /**
     * The cookies stored for the url as one Cookie header value, "" when none.
     */
    public static String getCookie(Bundle startParams, String url) {
        StringBuilder cookie = new StringBuilder();
        try {
            for (HttpCookie stored : STORE.getCookieStore().get(URI.create(url))) {
                if (cookie.length() > 0) {
                    cookie.append(";");
                }
                cookie.append(stored.getName()).append('=').append(stored.getValue());
            }
        } catch (RuntimeException e) {
            H5Log.e("H5CookieUtil", e);
        }
        return cookie.toString();
    }

    /**
     * Stores the cookies of one Set-Cookie header value for the url.
     */
    public static void setCookie(Bundle startParams, String url, String cookie) {
        URI uri = URI.create(url);
        List<HttpCookie> cookies = HttpCookie.parse(cookie);
        for (HttpCookie parsed : cookies) {
            STORE.getCookieStore().add(uri, parsed);
        }
    }
}
