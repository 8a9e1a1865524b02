/*
 * Static helpers that read the "h5_ldcLevelConfig" config to decide whether a URL's host is
 * enabled for it and which group it names, plus a lookup of framework services by interface name.
 * enableLdcLevel parses the URL, checks the "enableHttpRequest" switch, then hands the host and
 * the "domainList" patterns to isUrlMatch.
 */
package com.alipay.android.phone.wallet.aompnetwork.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.util.H5PatternHelper;
import com.alipay.mobile.nebula.util.H5UrlHelper;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulacore.env.H5Environment;

public class AompNetworkTool {
    public static boolean enableLdcLevel(String url) {
        boolean enabled = false;
        JSONObject configJSONObject = H5Environment.getConfigJSONObject("h5_ldcLevelConfig");
        Uri uri = H5UrlHelper.parseUrl(url);
        // Matching runs only when the config exists, the URL parses and enableHttpRequest is true,
        // so a config with that switch false yields false without reading domainList.
        if (!(configJSONObject == null || uri == null || !H5Utils.getBoolean(configJSONObject, "enableHttpRequest", false))) {
            enabled = isUrlMatch(uri.getHost(), H5Utils.getJSONArray(configJSONObject, "domainList", null));
        }
        return enabled;
    }

    public static String getmLdUserGroup() {
        // The empty string given here is the default when "group" cannot be read.
        return H5Utils.getString(H5Environment.getConfigJSONObject("h5_ldcLevelConfig"), "group", "");
    }

    public static boolean isUrlMatch(String host, JSONArray patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return false;
        }
        // Patterns are tried in order and the first regex match wins; empty entries are skipped,
        // and a null or empty list gives false.
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = patterns.getString(i);
            if (!TextUtils.isEmpty(pattern) && H5PatternHelper.matchRegex(pattern, host)) {
                return true;
            }
        }
        return false;
    }

    public static final <T> T findServiceByInterface(String className) {
        // The cast to T is unchecked, so a service of the wrong type only fails with
        // ClassCastException where the caller uses it.
        return (T) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(className);
    }
}
