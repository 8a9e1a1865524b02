// Stand-in for the container host: a request the gateway sends on for a mini app.
package com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model;

public class MiniappProxyRequestPB {
    public String appId;
    public String url;
    public MapStringString data;
}
