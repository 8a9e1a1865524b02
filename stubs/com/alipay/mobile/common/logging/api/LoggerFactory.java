// Stand-in for the container host: the trace logger (to android.util.Log) and the device's maker.
package com.alipay.mobile.common.logging.api;

import android.os.Build;
import android.util.Log;

import com.alipay.mobile.common.logging.api.trace.TraceLogger;

public class LoggerFactory {
    private static final TraceLogger TRACE_LOGGER = new TraceLogger() {
        @Override
        public void debug(String tag, String message) {
            Log.d(tag, String.valueOf(message));
        }

        @Override
        public void info(String tag, String message) {
            Log.i(tag, String.valueOf(message));
        }

        @Override
        public void error(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }
    };

    private static final DeviceProperty DEVICE_PROPERTY = new DeviceProperty() {
        @Override
        public boolean isHuaweiDevice() {
            return isMaker("huawei") || isMaker("honor");
        }

        @Override
        public boolean isXiaomiDevice() {
            return isMaker("xiaomi");
        }

        @Override
        public boolean isVivoDevice() {
            return isMaker("vivo");
        }

        @Override
        public boolean isOppoDevice() {
            return isMaker("oppo");
        }
    };

    private static boolean isMaker(String maker) {
        return maker.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static TraceLogger getTraceLogger() {
        return TRACE_LOGGER;
    }

    public static DeviceProperty getDeviceProperty() {
        return DEVICE_PROPERTY;
    }
}
