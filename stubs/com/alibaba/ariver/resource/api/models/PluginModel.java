// Stand-in for the container host: a plugin of an app as the host gives it.
package com.alibaba.ariver.resource.api.models;

import com.alibaba.fastjson.JSONObject;

public class PluginModel {
    private final JSONObject extendInfo;

    public PluginModel(JSONObject extendInfo) {
        this.extendInfo = extendInfo;
    }

    public JSONObject getExtendInfo() {
        return extendInfo;
    }
}
