// Stand-in for the container host: server time; the host's one answers from the device clock.
package com.alipay.mobile.nebula.provider;

public interface H5TimeService {
    long getServerTime();
}
