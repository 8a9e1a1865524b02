// Stand-in for the container host: the host's proxies by interface (config from the shared store, the environment's Application).
package com.alibaba.ariver.kernel.common;

import android.content.Context;

import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alibaba.ariver.kernel.common.service.RVEnvironmentService;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RVProxy {
    private static final Map<Class<?>, Object> PROXIES = new ConcurrentHashMap<>();

    static {
        set(RVConfigService.class, new RVConfigService() {
            @Override
            public String getConfigWithProcessCache(String key, String defaultValue) {
                String value = ConfigService.read(key);
                return value == null ? defaultValue : value;
            }
        });
        set(RVEnvironmentService.class, new RVEnvironmentService() {
            @Override
            public Context getApplicationContext() {
                return LauncherApplicationAgent.getInstance().getApplicationContext();
            }
        });
    }

    public static <T> T get(Class<T> clazz) {
        return clazz.cast(PROXIES.get(clazz));
    }

    /**
     * Host side: sets the implementation of a proxy interface.
     */
    public static <T> void set(Class<T> clazz, T implementation) {
        PROXIES.put(clazz, implementation);
    }
}
