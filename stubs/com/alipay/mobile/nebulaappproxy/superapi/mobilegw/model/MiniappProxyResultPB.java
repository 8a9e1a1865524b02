// Stand-in for the container host: the gateway's answer to a proxied request.
package com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model;

public class MiniappProxyResultPB {
    public Boolean isSuccess;
    public Integer statusCode;
    public String data;
    public String errorCode;
}
