// Stand-in for the container host: null-safe getters, the host's providers, services and executors.
package com.alipay.mobile.nebula.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebulacore.Nebula;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

public class H5Utils {
    public static Context getContext() {
        return LauncherApplicationAgent.getInstance().getApplicationContext();
    }

    public static <T> T getProvider(String name) {
        return Nebula.getProviderManager().getProvider(name);
    }

    public static <T> T findServiceByInterface(String name) {
        return LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(name);
    }

    public static ExecutorService getExecutor(String type) {
        return ExecutorUtils.pool(type);
    }

    public static String getString(JSONObject json, String key) {
        return JSONUtils.getString(json, key, "");
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return JSONUtils.getString(json, key, defaultValue);
    }

    public static String getString(Bundle bundle, String key) {
        String value = BundleUtils.getString(bundle, key);
        return value == null ? "" : value;
    }

    public static int getInt(JSONObject json, String key) {
        return JSONUtils.getInt(json, key, 0);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return JSONUtils.getInt(json, key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return JSONUtils.getBoolean(json, key, defaultValue);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        return BundleUtils.getBoolean(bundle, key, defaultValue);
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defaultValue) {
        try {
            JSONArray value = json == null ? null : json.getJSONArray(key);
            return value == null ? defaultValue : value;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defaultValue) {
        return JSONUtils.getJSONObject(json, key, defaultValue);
    }

    public static JSONObject parseObject(String text) {
        return JSONUtils.parseObject(text);
    }

    public static JSONArray parseArray(String text) {
        try {
            return JSON.parseArray(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The data-centre level the host runs in: the config value "h5_ldcLevel".
     */
    public static String getLdcLevel() {
        return ConfigService.read("h5_ldcLevel");
    }

    /**
     * The host is a release build.
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * The url without its query and fragment.
     */
    public static String getCleanUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        for (char mark : new char[]{'?', '#'}) {
            int index = url.indexOf(mark);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end);
    }

    /**
     * The client's version: the version name of the host application's package, "" when unknown.
     */
    public static String getVersion() {
        Context context = getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The host has no SPDY gateway link.
     */
    public static boolean httpRequestShouldUseSpdy(String appId, H5Page page, String url) {
        return false;
    }
}
