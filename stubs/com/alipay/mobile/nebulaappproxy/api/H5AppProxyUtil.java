// Stand-in for the container host: the host application's resources.
package com.alipay.mobile.nebulaappproxy.api;

import android.content.res.Resources;

import com.alipay.mobile.framework.LauncherApplicationAgent;

public class H5AppProxyUtil {
    public static Resources getResources() {
        return LauncherApplicationAgent.getInstance().getApplicationContext().getResources();
    }
}
