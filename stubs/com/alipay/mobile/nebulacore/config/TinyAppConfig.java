// Stand-in for the container host: mini-app settings; the request-proxy set is the JSON array in config "ta_requestProxyAppList".
package com.alipay.mobile.nebulacore.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alipay.mobile.base.config.ConfigService;

import java.util.HashSet;
import java.util.Set;

public class TinyAppConfig {
    private static final TinyAppConfig INSTANCE = new TinyAppConfig();

    public static TinyAppConfig getInstance() {
        return INSTANCE;
    }

    public Set<String> getRequestProxySet() {
        Set<String> appIds = new HashSet<>();
        try {
            JSONArray array = JSON.parseArray(ConfigService.read("ta_requestProxyAppList"));
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    appIds.add(array.getString(i));
                }
            }
        } catch (RuntimeException e) {
            return appIds;
        }
        return appIds;
    }
}
