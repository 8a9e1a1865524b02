// Stand-in for the container host: the scene an app runs in, from start param "appInfoScene" (DEBUG, TRIAL; else ONLINE).
package com.alibaba.ariver.resource.api.models;

import android.os.Bundle;

import com.alibaba.ariver.kernel.common.utils.BundleUtils;

public enum AppInfoScene {
    ONLINE,
    TRIAL,
    DEBUG;

    public static AppInfoScene extractScene(Bundle startParams) {
        String scene = BundleUtils.getString(startParams, "appInfoScene");
        for (AppInfoScene value : values()) {
            if (value.name().equalsIgnoreCase(scene)) {
                return value;
            }
        }
        return ONLINE;
    }
}
