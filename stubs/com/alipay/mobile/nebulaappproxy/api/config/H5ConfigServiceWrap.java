// Stand-in for the container host: config reads, from the shared config store.
package com.alipay.mobile.nebulaappproxy.api.config;

import com.alipay.mobile.base.config.ConfigService;

public class H5ConfigServiceWrap {
    public static String getConfig(String key) {
        return ConfigService.read(key);
    }
}
