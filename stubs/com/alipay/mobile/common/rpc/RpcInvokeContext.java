// Stand-in for the container host: the settings of the calls made through one RPC proxy.
package com.alipay.mobile.common.rpc;

import java.util.Map;

public interface RpcInvokeContext {
    void setRequestHeaders(Map<String, String> headers);

    Map<String, String> getResponseHeaders();

    void setTimeout(long timeout);

    void setAppId(String appId);

    void setGwUrl(String gwUrl);

    void setCompress(boolean compress);

    void setAppKey(String appKey);

    void setResetCookie(boolean resetCookie);

    void setBgRpc(boolean bgRpc);

    void setAllowRetry(boolean allowRetry);

    void setUrgent(boolean urgent);

    void setRpcV2(boolean rpcV2);

    void setAllowBgLogin(boolean allowBgLogin);

    void setAllowNonNet(boolean allowNonNet);

    void setSwitchUserLoginRpc(boolean switchUserLoginRpc);

    void setGetMethod(boolean getMethod);

    void setDisableEncrypt(boolean disableEncrypt);

    void setBizLog(String bizLog);
}
