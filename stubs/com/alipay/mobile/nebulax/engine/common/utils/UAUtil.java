// Stand-in for the container host: the user agent of a page without a web view.
package com.alipay.mobile.nebulax.engine.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.alipay.mobile.nebula.util.H5Utils;

public class UAUtil {
    public static String getUA(Context context, Bundle startParams) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") MiniApp/"
                + H5Utils.getString(startParams, "appVersion");
    }
}
