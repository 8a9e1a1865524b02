// Stand-in for the container host: registers the bundle's plugins and dispatches page events to them.
package com.alipay.mobile.h5container.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class H5PluginManager {
    private static final H5PluginManager INSTANCE = new H5PluginManager();

    private final Map<H5SimplePlugin, H5EventFilter> plugins = new LinkedHashMap<>();

    public static H5PluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Collects the actions of the plugin through its onPrepare.
     */
    public synchronized void register(H5SimplePlugin plugin) {
        H5EventFilter filter = new H5EventFilter();
        plugin.onPrepare(filter);
        plugins.put(plugin, filter);
    }

    /**
     * interceptEvent runs on the plugins that take the action until one returns true; then
     * handleEvent does the same. Returns whether a plugin took the event.
     */
    public boolean sendEvent(H5Event event, H5BridgeContext context) {
        Map<H5SimplePlugin, H5EventFilter> snapshot;
        synchronized (this) {
            snapshot = new LinkedHashMap<>(plugins);
        }
        for (Map.Entry<H5SimplePlugin, H5EventFilter> entry : snapshot.entrySet()) {
            if (entry.getValue().hasAction(event.getAction()) && entry.getKey().interceptEvent(event, context)) {
                return true;
            }
        }
        for (Map.Entry<H5SimplePlugin, H5EventFilter> entry : snapshot.entrySet()) {
            if (entry.getValue().hasAction(event.getAction()) && entry.getKey().handleEvent(event, context)) {
                return true;
            }
        }
        return false;
    }
}
