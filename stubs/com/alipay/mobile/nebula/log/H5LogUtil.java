// Stand-in for the container host: writes a log record as one line to android.util.Log.
package com.alipay.mobile.nebula.log;

import android.util.Log;

public class H5LogUtil {
    public static void logNebulaTech(H5LogData data) {
        Log.i("H5LogUtil", String.valueOf(data));
    }
}
