// Stand-in for the container host: apps forced to SSL, the JSON array in config "ta_forceSSLAppList".
package com.alipay.mobile.nebulaappproxy.utils.net;

import com.alibaba.fastjson.JSONArray;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.nebula.util.H5Utils;

public class TinyAppNetSecurityUtils {
    public static boolean isForceUseSSL(String appId) {
        JSONArray appIds = H5Utils.parseArray(ConfigService.read("ta_forceSSLAppList"));
        return appIds != null && appIds.contains(appId);
    }
}
