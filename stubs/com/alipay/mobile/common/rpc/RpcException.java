// Stand-in for the container host: a failed RPC, with the gateway's status or NETWORK_ERROR.
package com.alipay.mobile.common.rpc;

public class RpcException extends RuntimeException {
    /** The gateway could not be reached. */
    public static final int NETWORK_ERROR = 2;

    private final int code;
    private final String msg;

    public RpcException(int code, String msg, Throwable cause) {
        super("rpc error " + code + ": " + msg, cause);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
