// Stand-in for the container host: null-safe Bundle getters that give the caller's default.
package com.alibaba.ariver.kernel.common.utils;

import android.os.Bundle;
import android.os.Parcelable;

public class BundleUtils {
    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        Object value = bundle == null ? null : bundle.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "YES".equalsIgnoreCase((String) value);
        }
        return defaultValue;
    }

    public static String getString(Bundle bundle, String key) {
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? null : value.toString();
    }

    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
        Object value = bundle == null ? null : bundle.get(key);
        return value instanceof Parcelable ? (T) value : null;
    }
}
