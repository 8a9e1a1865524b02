// Stand-in for the container host: dip to pixels by the display density.
package com.alipay.mobile.nebula.util;

import android.content.Context;

public class H5DimensionUtil {
    public static int dip2px(Context context, float dip) {
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
