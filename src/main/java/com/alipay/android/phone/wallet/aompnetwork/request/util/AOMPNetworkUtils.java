/*
 * Helpers for the mini-app network request path. They turn a JSON body into a form-style query
 * string, build key-ordered strings from JSON arrays, read a charset from a Content-Type value,
 * copy response headers into JSON, and send three analytics events. Several methods read flags
 * from an app's AppModel extend info under paramMap, reached either from an App or from a NebulaX
 * Page's scene params. Others resolve a plugin's PluginModel from the app's PluginStore by the
 * __appxDomain event param, and isUseSecurityCloudRequest combines that lookup with the trust-tag
 * flag. All members are static and keep no state.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.ariver.resource.api.models.AppModel;
import com.alibaba.ariver.resource.api.models.PluginModel;
import com.alibaba.ariver.resource.api.storage.PluginStore;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.nebula.util.H5Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AOMPNetworkUtils {

    public static final String NETWORK_LOG_SIGNATURE = "signature";

    /**
     * Returns the UTF-8 form encoding of text, where a space becomes + and non-ASCII characters
     * become %XX bytes; if encoding throws, the error is logged and an empty string is returned
     * instead of the raw text.
     */
    private static String urlEncodeParam(String text) {
        String encodeStr = "";
        try {
            encodeStr = URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            H5Log.e("AOMPNetworkUtils", "request 中文encode错误 text = " + text);
            e.printStackTrace();
        }

        return encodeStr;
    }

    /**
     * Replaces every non-empty nested Map value with a key-sorted TreeMap copy and recurses into
     * it, so sorting reaches every depth. The passed map is changed in place and returned, and its
     * own top-level key order is left as it was. Empty nested maps stay untouched because
     * toSortedMap gives null for them.
     */
    private static Map sortMapRecursively(Map<String, Object> map) {
        Iterator keys = map.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object element = map.get(key);
            if (element instanceof Map) {
                H5Log.d("AOMPNetworkUtils", "recursive sort element");
                Map<String, Object> sortedElement = toSortedMap((Map) element);
                if (sortedElement != null) {
                    map.put(key, sortMapRecursively(sortedElement));
                }
            }
        }

        return map;
    }

    /**
     * Turns a JSON object body into key=value pairs joined by &, by serializing the encoded object
     * and rewriting its punctuation. Example: {"a":"x y","b":1} gets values "x+y" and "1",
     * serializes as {"a":"x+y","b":"1"}, loses its braces, and becomes a=x+y&b=1, in the object's
     * key order. The content type must equal application/json ignoring case, so a value with a
     * charset suffix returns the body unchanged. A body that parses to null or to an empty object
     * yields null.
     */
    public static String assembleUrl(String body, String contentType) {
        String assembleUrlStr = null;
        if ("application/json".equalsIgnoreCase(contentType)) {
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject != null && jsonObject.size() != 0) {
                Iterator keys = jsonObject.keySet().iterator();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String valueStr = jsonObject.getString(key);
                    // Values are URL-encoded first, so commas, colons and quotes inside them are
                    // already escaped before the blanket replace below. Keys are not encoded, so
                    // such characters in a key will corrupt the output. A null value is sent empty.
                    String paramValue = urlEncodeParam(valueStr == null ? "" : valueStr);
                    jsonObject.put(key, paramValue);
                }

                String jsonStr = jsonObject.toString();
                // Cuts the outer braces so only the member list is left for the replacements.
                assembleUrlStr = jsonStr.substring(1, jsonStr.length() - 1);
                assembleUrlStr = assembleUrlStr.replace(",", "&").replace(":", "=").replace("\"", "");
            }
        } else {
            assembleUrlStr = body;
        }

        return assembleUrlStr;
    }

    /**
     * Returns a TreeMap copy ordered by MapKeyComparator, or null for a null or empty input, which
     * sortMapRecursively reads as leave as is.
     */
    private static Map<String, Object> toSortedMap(Map<String, Object> elements) {
        if (elements != null && !elements.isEmpty()) {
            Map<String, Object> treeMap = new TreeMap(new AOMPNetworkUtils.MapKeyComparator());
            treeMap.putAll(elements);
            return treeMap;
        } else {
            return null;
        }
    }

    /**
     * True only when extendInfos.paramMap.havanaAutoLogin is exactly "true", case included; a null
     * app, missing AppModel, missing extend info or absent key gives false.
     */
    public static Boolean enableAutoLogin(App app) {
        if (app == null) {
            return false;
        } else {
            AppModel appModel = app.getData(AppModel.class);
            if (appModel != null && appModel.getExtendInfos() != null) {
                JSONObject paramMap = JSONUtils.getJSONObject(appModel.getExtendInfos(), "paramMap", null);
                String havanaAutoLogin = JSONUtils.getString(paramMap, "havanaAutoLogin");
                RVLogger.d("AOMPNetworkUtils", "havanaAutoLogin = " + havanaAutoLogin);
                return TextUtils.equals("true", havanaAutoLogin);
            } else {
                return false;
            }
        }
    }

    /**
     * Same flag for NebulaX pages only: the AppModel is the Parcelable under appInfo in the page's
     * scene params, so other pages or a page without it give false.
     */
    public static Boolean enableAutoLogin(H5Event event) {
        if (event == null) {
            return false;
        } else if (event.getH5page() instanceof Page && event.getH5page().isNebulaX()) {
            AppModel appModel = (AppModel) BundleUtils.getParcelable(((Page) event.getH5page()).getSceneParams(), "appInfo");
            if (appModel == null) {
                return false;
            } else {
                JSONObject paramMap = JSONUtils.getJSONObject(appModel.getExtendInfos(), "paramMap", null);
                String havanaAutoLogin = JSONUtils.getString(paramMap, "havanaAutoLogin");
                RVLogger.d("AOMPNetworkUtils", "havanaAutoLogin = " + havanaAutoLogin);
                return TextUtils.equals("true", havanaAutoLogin);
            }
        } else {
            return false;
        }
    }

    /**
     * Appends each element's string form in array order. Map elements go through
     * sortMapRecursively so their nested maps print in key order, nested arrays recurse, and other
     * values use their own string form. A null or empty array returns null, so an empty nested
     * array appends the text null.
     */
    public static String getArrayStamp(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < jsonArray.size(); ++i) {
                Object value = jsonArray.get(i);
                if (value instanceof Map) {
                    stringBuilder.append(sortMapRecursively((Map) value));
                } else if (value instanceof JSONArray) {
                    stringBuilder.append(getArrayStamp((JSONArray) value));
                } else {
                    stringBuilder.append(jsonArray.get(i));
                }
            }

            H5Log.d("AOMPNetworkUtils", stringBuilder.toString());
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Pulls the charset name from a Content-Type value: an optionally quoted run of letters,
     * digits, underscore, backslash or hyphen, read as group 1, the only capturing group. Example:
     * text/html; charset="gbk" gives gbk. With no charset parameter the result is an empty string;
     * a null contentType makes matcher throw, which is caught and yields UTF-8.
     */
    public static String getCharsetString(String contentType) {
        String charSet = "";

        try {
            String reg = "charset=['\"]?(?<code>[a-zA-Z0-9_\\\\-]+)['\"]?";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(contentType);
            if (m.find()) {
                charSet = m.group(1);
            }
        } catch (Exception e) {
            charSet = "UTF-8";
        }

        return charSet;
    }

    /**
     * Copies and logs each header; a null or empty map returns null rather than an empty object.
     */
    public static JSONObject getHeaderJSONObject(Map<String, String> response) {
        JSONObject params = null;
        if (response != null && response.size() != 0) {
            params = new JSONObject();
            Iterator keys = response.keySet().iterator();

            String key;
            while (keys.hasNext()) {
                key = (String) keys.next();
                String value = response.get(key);
                params.put(key, value);
                RVLogger.d("AOMPNetworkUtils", "response headers " + key + " " + value);
            }
        } else {
            RVLogger.d("AOMPNetworkUtils", "response headers == null");
        }

        return params;
    }

    /**
     * Reads the __appxDomain event param, the value getTargetPluginModel uses as the plugin id;
     * h5Event must not be null.
     */
    public static String getPluginId(H5Event h5Event) {
        return JSONUtils.getString(h5Event.getParam(), "__appxDomain");
    }

    /**
     * The ids app and appx, in any case, return null with no lookup, as do an empty id, a null
     * app, or a store without a plugin map.
     */
    public static PluginModel getPluginModelFromApp(String pluginId, App app) {
        if (!TextUtils.isEmpty(pluginId) && app != null) {
            if (!"app".equalsIgnoreCase(pluginId) && !"appx".equalsIgnoreCase(pluginId)) {
                RVLogger.d("AOMPNetworkUtils", "getTargetPluginModel got pluginId: " + pluginId);
                PluginStore pluginStore = (PluginStore) app.getData(PluginStore.class, true);
                if (pluginStore != null && pluginStore.getAllPlugins() != null) {
                    return (PluginModel) pluginStore.getAllPlugins().get(pluginId);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Same path as enableAutoLogin(App), reading paramMap.securityCloudAuthTrustTag; only exactly
     * "true" gives true.
     */
    public static Boolean getSecurityCloudAuthTrustTag(App app) {
        if (app == null) {
            return false;
        } else {
            AppModel appModel = app.getData(AppModel.class);
            return appModel != null && appModel.getExtendInfos() != null ? TextUtils.equals("true", JSONUtils.getString(JSONUtils.getJSONObject(appModel.getExtendInfos(), "paramMap", null), "securityCloudAuthTrustTag")) : false;
        }
    }

    /**
     * Reads the tag from the appInfo AppModel of a NebulaX page; missing extend info becomes an
     * empty string and so false.
     */
    public static Boolean getSecurityCloudAuthTrustTag(H5Event event) {
        if (event == null) {
            return false;
        } else {
            if (event.getH5page().isNebulaX() && event.getH5page() instanceof Page) {
                AppModel appModel = (AppModel) BundleUtils.getParcelable(((Page) event.getH5page()).getSceneParams(), "appInfo");
                if (appModel != null) {
                    JSONObject extendInfo = appModel.getExtendInfos();
                    String securityCloudAuthTrustTag = extendInfo != null ? JSONUtils.getString(JSONUtils.getJSONObject(extendInfo, "paramMap", null), "securityCloudAuthTrustTag") : "";
                    return TextUtils.equals("true", securityCloudAuthTrustTag);
                }
            }

            return false;
        }
    }

    /**
     * Event form of getPluginModelFromApp: the App comes from the event's NebulaX Page, and any
     * other page returns null even for a valid plugin id.
     */
    public static PluginModel getTargetPluginModel(H5Event h5Event) {
        String pluginId = JSONUtils.getString(h5Event.getParam(), "__appxDomain");
        if (!TextUtils.isEmpty(pluginId) && !"app".equalsIgnoreCase(pluginId) && !"appx".equalsIgnoreCase(pluginId)) {
            H5Log.d("AOMPNetworkUtils", "getTargetPluginModel got pluginId: " + pluginId);
            if (!h5Event.getH5page().isNebulaX() || !(h5Event.getH5page() instanceof Page)) {
                return null;
            } else {
                PluginStore pluginStore = (PluginStore) ((Page) h5Event.getH5page()).getApp().getData(PluginStore.class, true);
                if (pluginStore != null && pluginStore.getAllPlugins() != null) {
                    return (PluginModel) pluginStore.getAllPlugins().get(pluginId);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * When str starts and ends with a double quote, cuts those quotes and removes every backslash,
     * so the text "a\"b" becomes a"b. Anything not wrapped in quotes, including null or empty,
     * comes back unchanged.
     */
    public static String handleSpecialCharacters(String str) {
        if (!TextUtils.isEmpty(str) && str.startsWith("\"") && str.endsWith("\"")) {
            String desStr = str.substring(1, str.length() - 1);
            // The Java literal holds two backslashes, the regex for one literal backslash.
            String regexStr = "\\\\";
            desStr = desStr.replaceAll(regexStr, "");
            return desStr;
        } else {
            return str;
        }
    }

    /**
     * The start param securityCloud equal to YES, case included, decides alone. Otherwise the
     * calling plugin needs extendInfo.launchParams.securityCloud equal to YES in any case and the
     * app's trust tag must be true. With no start params the plugin route is never checked and the
     * result is false.
     */
    public static boolean isUseSecurityCloudRequest(String pluginId, App app) {
        Bundle startParams = app.getStartParams();
        if (startParams != null) {
            if (startParams.containsKey("securityCloud") && TextUtils.equals("YES", startParams.getString("securityCloud"))) {
                return true;
            }

            if (!TextUtils.isEmpty(pluginId)) {
                PluginModel pluginModel = getPluginModelFromApp(pluginId, app);
                if (pluginModel != null) {
                    JSONObject extendInfo = pluginModel.getExtendInfo();
                    if (extendInfo != null) {
                        JSONObject launchParams = extendInfo.getJSONObject("launchParams");
                        if (launchParams != null && "YES".equalsIgnoreCase(launchParams.getString("securityCloud")) && getSecurityCloudAuthTrustTag(app)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends one prefetch RPC event with referer, result type, biz type, error and time cost as
     * decimal text; source_appid is sent empty.
     */
    public static void recordPreFetchRPCService(String refererUrl, String resultType, String bizType, String errorMsg, long timeCost) {
        AntEvent.Builder result = new AntEvent.Builder();
        result.setEventID("1010476");
        result.setBizType("middle");
        result.setLoggerLevel(2);
        result.addExtParam("source_appid", "");
        result.addExtParam("referer_url", refererUrl);
        result.addExtParam("result_type", resultType);
        result.addExtParam("error_msg", errorMsg);
        result.addExtParam("bizType", bizType);
        result.addExtParam("time", String.valueOf(timeCost));
        result.build().send();
    }

    /**
     * Same event shape for a prefetch JSAPI call, with type in place of result_type.
     */
    public static void recordPreJsapi(String refererUrl, String type, String bizType, String errorMsg, long timeCost) {
        AntEvent.Builder result = new AntEvent.Builder();
        result.setEventID("1010475");
        result.setBizType("middle");
        result.setLoggerLevel(2);
        result.addExtParam("source_appid", "");
        result.addExtParam("referer_url", refererUrl);
        result.addExtParam("type", type);
        result.addExtParam("bizType", bizType);
        result.addExtParam("error_msg", errorMsg);
        result.addExtParam("time", String.valueOf(timeCost));
        result.build().send();
    }

    public static void recordSystemNetworkUsed(String sourceAppId, String refererUrl) {
        AntEvent.Builder result = new AntEvent.Builder();
        result.setEventID("1010316");
        result.setBizType("middle");
        result.setLoggerLevel(2);
        result.addExtParam("source_appid", sourceAppId);
        result.addExtParam("referer_url", refererUrl);
        result.build().send();
    }

    /**
     * String.compareTo compares UTF-16 code units, so uppercase sorts before lowercase: B comes
     * before a. A null key throws NullPointerException.
     */
    static class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }
}
