// Stand-in for the container host: whether the app-update dialog was shown in this process.
package com.alipay.mobile.nebulaappproxy.api.rpc;

public class H5AppRpcUpdate {
    public static boolean hasShowDialog = false;
}
