// Stand-in for the container host: remote debugging; no debugger is ever connected here.
package com.alipay.mobile.nebulaappproxy.remotedebug;

import com.alipay.mobile.h5container.api.H5Page;

public class NBRemoteDebugUtils {
    public static boolean isRemoteDebugConnected(H5Page page, String appId) {
        return false;
    }

    public static boolean needSendToRemoteDebugOrVConsole(H5Page page, String appId) {
        return false;
    }

    public static void sendMsgToRemoteWorkerOrVConsole(H5Page page, String appId, String type, String message) {
    }
}
