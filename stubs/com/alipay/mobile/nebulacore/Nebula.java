// Stand-in for the container host: the container's providers (config from the shared store, time from the device clock) and its extension manager.
package com.alipay.mobile.nebulacore;

import com.alibaba.ariver.kernel.api.extension.ExtensionManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.nebula.provider.H5ConfigProvider;
import com.alipay.mobile.nebula.provider.H5ProviderManager;
import com.alipay.mobile.nebula.provider.H5TimeService;
import com.alipay.mobile.nebulacore.api.NebulaService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Nebula {
    private static final Map<String, Object> PROVIDERS = new ConcurrentHashMap<>();

    private static final H5ProviderManager PROVIDER_MANAGER = new H5ProviderManager() {
        @Override
        public <T> T getProvider(String name) {
            return name == null ? null : (T) PROVIDERS.get(name);
        }
    };

    private static final NebulaService SERVICE = new NebulaService() {
        @Override
        public ExtensionManager getExtensionManager() {
            return ExtensionManager.getInstance();
        }
    };

    static {
        setProvider(H5ConfigProvider.class.getName(), new H5ConfigProvider() {
            @Override
            public String getConfig(String key) {
                return ConfigService.read(key);
            }

            @Override
            public String getConfigWithProcessCache(String key) {
                return ConfigService.read(key);
            }

            @Override
            public JSONArray getConfigJSONArray(String key) {
                try {
                    return JSON.parseArray(ConfigService.read(key));
                } catch (RuntimeException e) {
                    return null;
                }
            }
        });
        setProvider(H5TimeService.class.getName(), new H5TimeService() {
            @Override
            public long getServerTime() {
                return System.currentTimeMillis();
            }
        });
    }

    public static H5ProviderManager getProviderManager() {
        return PROVIDER_MANAGER;
    }

    public static NebulaService getService() {
        return SERVICE;
    }

    /**
     * Host side: registers a provider under its interface name; null removes it.
     */
    public static void setProvider(String name, Object provider) {
        if (provider == null) {
            PROVIDERS.remove(name);
        } else {
            PROVIDERS.put(name, provider);
        }
    }
}
