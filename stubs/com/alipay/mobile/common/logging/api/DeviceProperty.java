// Stand-in for the container host: what the device is, read from android.os.Build.
package com.alipay.mobile.common.logging.api;

public interface DeviceProperty {
    boolean isHuaweiDevice();

    boolean isXiaomiDevice();

    boolean isVivoDevice();

    boolean isOppoDevice();
}
