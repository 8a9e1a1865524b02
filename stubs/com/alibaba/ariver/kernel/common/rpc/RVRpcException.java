// Stand-in for the container host: an RPC failure with its code.
package com.alibaba.ariver.kernel.common.rpc;

public class RVRpcException extends RuntimeException {
    private final int code;

    public RVRpcException(Throwable cause, int code) {
        super("rpc failed, code " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
