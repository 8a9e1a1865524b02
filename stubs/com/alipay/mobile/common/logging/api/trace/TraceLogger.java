// Stand-in for the container host: the trace logger.
package com.alipay.mobile.common.logging.api.trace;

public interface TraceLogger {
    void debug(String tag, String message);

    void info(String tag, String message);

    void error(String tag, String message);
}
