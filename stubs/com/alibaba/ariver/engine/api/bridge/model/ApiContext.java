// Stand-in for the container host: the context of one bridge call.
package com.alibaba.ariver.engine.api.bridge.model;

public class ApiContext {
    private final String pluginId;

    public ApiContext(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }
}
