// Stand-in for the container host: a page's token and the extras the bundle records on it.
package com.alipay.mobile.h5container.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class H5PageData {
    private final String pageToken;
    private final StringBuffer jsApiPerExtra = new StringBuffer();
    private final Map<String, String> stringExtras = new ConcurrentHashMap<>();

    public H5PageData(String pageToken) {
        this.pageToken = pageToken;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void appendJsApiPerExtra(String extra) {
        jsApiPerExtra.append(extra);
    }

    public void putStringExtra(String key, String value) {
        stringExtras.put(key, value);
    }
}
