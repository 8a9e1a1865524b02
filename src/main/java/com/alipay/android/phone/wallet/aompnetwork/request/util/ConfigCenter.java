/*
 * Reads feature switches and lists for the network request code from ConfigService, looked up by
 * interface name on each call with nothing cached, so each call sees the current config. Boolean
 * switches are on only when their value equals true ignoring case, and a missing service turns
 * them off. List checks parse a JSON config string and match an app id, biz id or URL against it.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.util;

import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebulacore.env.H5Environment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigCenter {

    public static final String HTTP_REQUEST = "httpRequest";

    public static final String REQUEST = "request";

    private static ConfigService getConfigService() {
        return (ConfigService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(ConfigService.class.getName());
    }

    /**
     * Like each switch below, false for a null value, any text other than true, or a missing
     * service.
     */
    public static boolean closeHandleMultiCookie() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_close_handle_multiple_cookie"));
    }

    public static boolean closePreFetchRPC() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_close_prefetch_rpc"));
    }

    /**
     * True when bizId is one of the comma-separated items in the blackList field of
     * ta_backgroundFetchData. Items are matched exactly with no trimming, so in "a, b" the second
     * item is " b" and does not match b. An empty bizId, missing service or empty config gives
     * false.
     */
    public static boolean disablePrefetch(String bizId) {
        boolean disabled = false;
        if (!TextUtils.isEmpty(bizId)) {
            ConfigService configService = getConfigService();
            if (configService != null) {
                String configStr = configService.getConfig("ta_backgroundFetchData");
                if (!TextUtils.isEmpty(configStr)) {
                    JSONObject configJson = JSON.parseObject(configStr);
                    String blacklist = JSONUtils.getString(configJson, "blackList");
                    if (!TextUtils.isEmpty(blacklist)) {
                        String[] blacklistItem = blacklist.split(",");
                        if (blacklistItem.length > 0) {
                            List<String> blackList = Arrays.asList(blacklistItem);
                            disabled = blackList.contains(bizId);
                        }
                    }
                }
            }
        }

        return disabled;
    }

    /**
     * The config maps urlKey to an object whose keys are URL fragments and whose values are arrays
     * of app ids. Example: {"request":{"/api/pay":["app1"]}} with urlKey request blocks app1 for
     * any requestUrl containing /api/pay, and the id all blocks every app. Entries are tried in
     * turn; the first fragment whose list holds the app returns true, and any empty argument gives
     * false.
     */
    public static boolean disableRequest(String appId, String requestUrl, String urlKey) {
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(urlKey)) {
            ConfigService configService = getConfigService();
            if (configService == null) {
                return false;
            } else {
                JSONObject config = JSON.parseObject(configService.getConfig("ta_network_flowControlList"));
                if (config == null) {
                    return false;
                } else {
                    JSONObject appIds = JSONUtils.getJSONObject(config, urlKey, null);
                    if (appIds != null) {
                        Iterator entries = appIds.entrySet().iterator();

                        while (entries.hasNext()) {
                            Map.Entry<String, Object> entry = (Map.Entry) entries.next();
                            if (requestUrl.contains(entry.getKey())) {
                                JSONArray ids = (JSONArray) entry.getValue();
                                if (ids.contains(appId) || ids.contains("all")) {
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static boolean enableAddRefererWithApp() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_enable_add_referer_with_app"));
    }

    public static boolean enablePrefetchCountDownLatchMode() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_prefetch_enable_countdown"));
    }

    public static boolean enableRequestCharsetHandle() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_request_charset_handle"));
    }

    /**
     * True when requestURL starts with any prefix listed for appId in ta_preconnection_hostlist.
     * The list is read through H5Environment; the ConfigService check only gates the call, and an
     * empty appId or URL gives false.
     */
    public static boolean enableRequestPreConn(String appId, String requestURL) {
        boolean isOpen = false;
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(requestURL) && getConfigService() != null) {
            JSONObject preconnectConfig = H5Environment.getConfigJSONObject("ta_preconnection_hostlist");
            if (preconnectConfig != null && preconnectConfig.containsKey(appId)) {
                JSONArray urls = preconnectConfig.getJSONArray(appId);
                if (urls != null && !urls.isEmpty()) {
                    int i = 0;

                    while (i < urls.size()) {
                        if (requestURL.startsWith(urls.getString(i))) {
                            isOpen = true;
                            break;
                        }

                        ++i;
                    }
                }
            }
        }

        return isOpen;
    }

    public static boolean enableRequestRedirect() {
        ConfigService configService = getConfigService();
        return configService == null ? false : "true".equalsIgnoreCase(configService.getConfig("ta_enable_request_redirect"));
    }

    /**
     * Returns the raw config string, or null when the service is missing; any parsing is left to
     * the caller.
     */
    public static String getPrefetchUpdateKey() {
        ConfigService configService = getConfigService();
        return configService == null ? null : configService.getConfig("ta_prefetch_update_config");
    }
}
