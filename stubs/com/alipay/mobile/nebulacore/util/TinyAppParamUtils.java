// Stand-in for the container host: the app id from start params or from an event's page params.
package com.alipay.mobile.nebulacore.util;

import android.os.Bundle;

import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.nebula.util.H5Utils;

public class TinyAppParamUtils {
    public static String getAppId(Bundle startParams) {
        return H5Utils.getString(startParams, "appId");
    }

    public static String getHostAppId(H5Event event) {
        if (event == null || event.getH5page() == null) {
            return "";
        }
        return getAppId(event.getH5page().getParams());
    }
}
