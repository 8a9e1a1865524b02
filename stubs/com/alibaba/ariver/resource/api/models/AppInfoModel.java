// Stand-in for the container host: the app's entry in the app centre.
package com.alibaba.ariver.resource.api.models;

public class AppInfoModel {
    private final String appId;

    public AppInfoModel(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
