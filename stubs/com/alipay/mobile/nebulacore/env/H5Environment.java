// Stand-in for the container host: environment config, read from the shared config store.
package com.alipay.mobile.nebulacore.env;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alipay.mobile.base.config.ConfigService;

import com.alibaba.fastjson.JSONObject;

public class H5Environment {
    public static JSONObject getConfigJSONObject(String key) {
        return JSONUtils.parseObject(ConfigService.read(key));
    }

    public static String getConfigWithProcessCache(String key) {
        return ConfigService.read(key);
    }
}
