// Stand-in for the container host: the secure proxy's report of a forwarded request.
package com.alipay.mfrontgw.biz.gateway.model;

public class MiniappHttpProxyResponsePB {
    public Boolean success;
    public String errorCode;
    public Integer statusCode;
    public Object headers;
    public String body;
}
