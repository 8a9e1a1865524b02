// Stand-in for the container host: records that a page started, with its SPM.
package com.alipay.mobile.nebulaappproxy.api.rpc;

import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.provider.H5LogProvider;
import com.alipay.mobile.nebula.util.H5Log;

public class H5RpcUtil {
    public static void rpcLogPageStart(H5LogProvider logProvider, H5Page page, String spm) {
        H5Log.d("H5RpcUtil", "page start " + (page == null ? null : page.getUrl()) + " spm " + spm);
    }
}
