// Stand-in for the container host: the one key-value config store that every config reader uses.
package com.alipay.mobile.base.config;

import com.alipay.mobile.framework.LauncherApplicationAgent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigService {

    public interface ConfigChangeListener {
        List<String> getKeys();

        void onConfigChange(String key, String value);
    }

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    public String getConfig(String key) {
        return key == null ? null : values.get(key);
    }

    public void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Host side: sets a value (null removes it) and tells the listeners that watch the key.
     */
    public void putConfig(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        for (ConfigChangeListener listener : listeners) {
            List<String> keys = listener.getKeys();
            if (keys != null && keys.contains(key)) {
                listener.onConfigChange(key, value);
            }
        }
    }

    /**
     * The value of a key in the running host's store, null when absent.
     */
    public static String read(String key) {
        ConfigService service = LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(ConfigService.class.getName());
        return service == null ? null : service.getConfig(key);
    }
}
