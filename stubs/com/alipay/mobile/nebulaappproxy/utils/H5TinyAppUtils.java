// Stand-in for the container host: the app id of an event's page.
package com.alipay.mobile.nebulaappproxy.utils;

import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.nebulacore.util.TinyAppParamUtils;

public class H5TinyAppUtils {
    public static String getAppId(H5Event event) {
        return TinyAppParamUtils.getHostAppId(event);
    }
}
