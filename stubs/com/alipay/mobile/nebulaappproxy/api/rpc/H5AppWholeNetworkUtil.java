// Stand-in for the container host: whether an async app update ran in this process.
package com.alipay.mobile.nebulaappproxy.api.rpc;

public class H5AppWholeNetworkUtil {
    public static boolean hasAsyncUpdate = false;
}
