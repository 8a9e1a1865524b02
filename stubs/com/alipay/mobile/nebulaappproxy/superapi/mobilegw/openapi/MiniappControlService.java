// Stand-in for the container host: the gateway operation that proxies a mini app's request.
package com.alipay.mobile.nebulaappproxy.superapi.mobilegw.openapi;

import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyRequestPB;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyResultPB;

public interface MiniappControlService {
    MiniappProxyResultPB miniappProxy(MiniappProxyRequestPB request);
}
