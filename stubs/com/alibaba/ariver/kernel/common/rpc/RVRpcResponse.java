// Stand-in for the container host: an RPC answer with its response headers.
package com.alibaba.ariver.kernel.common.rpc;

import java.util.Map;

public class RVRpcResponse {
    private final Map<String, String> headers;
    private final Object response;
    private final String message;

    public RVRpcResponse(Map<String, String> headers, Object response, String message) {
        this.headers = headers;
        this.response = response;
        this.message = message;
    }

    public Object getResponse() {
        return response;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
