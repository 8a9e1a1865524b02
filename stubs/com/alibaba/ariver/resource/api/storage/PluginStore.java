// Stand-in for the container host: the plugins of an app by plugin id.
package com.alibaba.ariver.resource.api.storage;

import com.alibaba.ariver.resource.api.models.PluginModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginStore {
    private final Map<String, PluginModel> plugins = new ConcurrentHashMap<>();

    public Map<String, PluginModel> getAllPlugins() {
        return plugins;
    }
}
