// Stand-in for the container host: null-safe JSON getters that give the caller's default.
package com.alibaba.ariver.kernel.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JSONUtils {
    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        Object value = json == null ? null : json.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        try {
            return json == null || json.get(key) == null ? defaultValue : json.getIntValue(key);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        try {
            return json == null || json.get(key) == null ? defaultValue : json.getBooleanValue(key);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defaultValue) {
        try {
            JSONObject value = json == null ? null : json.getJSONObject(key);
            return value == null ? defaultValue : value;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static JSONObject parseObject(String text) {
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
