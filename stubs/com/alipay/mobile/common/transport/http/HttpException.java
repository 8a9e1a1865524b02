// Stand-in for the container host: a failed HTTP exchange, with a code that says how it failed.
package com.alipay.mobile.common.transport.http;

public class HttpException extends Exception {
    /** The connection could not be made or broke. */
    public static final int CONNECTION_FAILED = 2;
    /** The request was cancelled. */
    public static final int CANCELED = 5;
    /** The server did not answer in time. */
    public static final int TIMEOUT = 8;
    /** The TLS handshake failed. */
    public static final int SSL_FAILED = 13;

    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
