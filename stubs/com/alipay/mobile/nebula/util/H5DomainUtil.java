// Stand-in for the container host: whether a url's host is one of a list of domains (a JSON array or comma-separated).
package com.alipay.mobile.nebula.util;

import android.net.Uri;

import com.alibaba.fastjson.JSONArray;

public class H5DomainUtil {
    public static boolean isSomeDomainInternal(String url, String domainList) {
        Uri uri = H5UrlHelper.parseUrl(url);
        String host = uri == null ? null : uri.getHost();
        if (host == null || domainList == null) {
            return false;
        }
        JSONArray parsed = H5Utils.parseArray(domainList);
        Object[] domains = parsed != null ? parsed.toArray() : domainList.split(",");
        for (Object domain : domains) {
            String name = String.valueOf(domain).trim();
            if (!name.isEmpty() && (host.equals(name) || host.endsWith("." + name))) {
                return true;
            }
        }
        return false;
    }
}
