/*
 * Starts network prefetching when a mini app loads, answers the page's request for the prefetched
 * data, and drops that app's prefetch state when the app is destroyed. On load, intercept works in
 * the background: it skips apps launched from outside, reads the prefetch config for the app id,
 * fills "#key#" placeholders from the launch URL query or the start params, and hands each entry
 * to AOMPPreFetchService. getBackgroundFetchData asks the same service for a result on the network
 * executor and maps it to a status-coded JSON response. setNode must run before intercept, because
 * intercept reads the app from the stored weak reference. intercept sets appStartParams and
 * currentUri, and processParams then reads them.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.extension;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.app.api.point.app.AppDestroyPoint;
import com.alibaba.ariver.app.api.point.app.AppLoadInterceptorPoint;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingApiContext;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingNode;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingRequest;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.ariver.kernel.api.annotation.ActionFilter;
import com.alibaba.ariver.kernel.api.annotation.Remote;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.ariver.kernel.api.node.NodeAware;
import com.alibaba.ariver.kernel.api.security.Permission;
import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;
import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.framework.LauncherApplicationAgent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

public class PrefetchExtension implements AppDestroyPoint, AppLoadInterceptorPoint, BridgeExtension, NodeAware<App> {
    private static final String TAG = "AOMPNetwork:PrefetchExtension";
    /**
     * Set by setNode and read by intercept's background task; a null value here would make
     * intercept throw.
     */
    private WeakReference<App> mAppWeakReference;
    /**
     * Written by intercept's background task and read by processParams when it resolves
     * placeholders.
     */
    private Bundle appStartParams = null;
    private Uri currentUri = null;

    @Override
    public void onInitialized() {
    }

    @Override
    public void onFinalized() {
    }

    @Override
    public Class<App> getNodeType() {
        return App.class;
    }

    @Override
    public void onAppDestroy(App app) {
        // The service is looked up by its interface name through the framework context. If it is
        // null, the failure is only logged.
        AOMPPreFetchService preFetchService = (AOMPPreFetchService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(AOMPPreFetchService.class.getName());
        if (preFetchService == null) {
            LoggerFactory.getTraceLogger().error(TAG, "获取AOMPPreFetchService为空");
        } else {
            // The app id serves as the bizType, the same value intercept and
            // getBackgroundFetchData put into each config.
            preFetchService.removeByBizType(app.getAppId());
        }
    }

    @Override
    public void intercept(final String scene, final Bundle startParams, Bundle prepareParams, AppLoadResult appLoadResult) {
        // The prefetch work runs on the URGENT executor, so intercept returns at once and the loop
        // below runs on another thread.
        ExecutorUtils.execute(ExecutorType.URGENT, new Runnable() {
            @Override
            public void run() {
                boolean shouldPrefetch;
                // If the App has already been collected, the task does nothing.
                App app = mAppWeakReference.get();
                if (app != null) {
                    Bundle sceneParams = app.getSceneParams();
                    // Each flag defaults to false when sceneParams lacks it, so a launch with no
                    // flags is treated as in-app and prefetches.
                    boolean fromExternal = BundleUtils.getBoolean(sceneParams, "isOriginStartFromExternal", false);
                    boolean fromScheme = BundleUtils.getBoolean(sceneParams, "isFromSchemeRouter", false);
                    boolean isSecondStartFromExternal = BundleUtils.getBoolean(sceneParams, "isSecondStartFromExternal", false);
                    boolean isSchemeExtPushDirect = BundleUtils.getBoolean(sceneParams, "isSchemeExtPushDirect", false);
                    // Launches from outside the app skip prefetching
                    if (fromExternal || fromScheme || isSecondStartFromExternal || isSchemeExtPushDirect) {
                        shouldPrefetch = false;
                    } else {
                        shouldPrefetch = true;
                    }
                    if (shouldPrefetch) {
                        RVLogger.d(TAG, "预加载开启，appid = " + app.getAppId());
                        String appId = app.getAppId();
                        JSONArray array = PreRpcManager.getInstance().getPrefetchConfigWithAppId(appId);
                        // An app with no prefetch config gets no prefetch and no log line.
                        if (array != null) {
                            AOMPPreFetchService preFetchService = (AOMPPreFetchService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(AOMPPreFetchService.class.getName());
                            if (preFetchService == null) {
                                LoggerFactory.getTraceLogger().error(TAG, "获取AOMPPreFetchService为空");
                            } else {
                                // These must be set before the loop, because processParams reads
                                // them for every entry.
                                appStartParams = app.getStartParams();
                                String url = BundleUtils.getString(appStartParams, "launcherParamUrl");
                                RVLogger.d(TAG, "当前预加载获取到的启动URL为, URL= " + url);
                                if (!TextUtils.isEmpty(url)) {
                                    // currentUri is assigned only when the URL is non-empty.
                                    currentUri = Uri.parse(url);
                                }
                                Iterator<Object> it = array.iterator();
                                while (it.hasNext()) {
                                    // Each entry must be a JSONObject that has a "config" object,
                                    // since config.put is called on it without a null check.
                                    JSONObject itemConfig = (JSONObject) it.next();
                                    JSONObject config = JSONUtils.getJSONObject(itemConfig, "config", null);
                                    // Any bizType already in the config is overwritten with the
                                    // app id.
                                    config.put("bizType", appId);
                                    JSONObject params = JSONUtils.getJSONObject(itemConfig, "params", null);
                                    JSONObject targetParams = new JSONObject();
                                    processParams(params, targetParams);
                                    JSONObject checkParams = JSONUtils.getJSONObject(itemConfig, "checkParams", null);
                                    JSONObject targetCheckParams = new JSONObject();
                                    processParams(checkParams, targetCheckParams);
                                    // The service is called once per config entry, each with
                                    // freshly built param objects.
                                    preFetchService.preFetchNetwork(config, targetParams, targetCheckParams);
                                    RVLogger.d(TAG, "startApp 开始预加载");
                                }
                            }
                        }
                    } else {
                        RVLogger.d(TAG, "唤端场景，不进行预加载，isOriginFromExternal = " + fromExternal + "，isFromSchemeRouter = " + fromScheme + "，isSecondStartFromExternal = " + isSecondStartFromExternal + "，isSchemeExtPushDirect = " + isSchemeExtPushDirect);
                    }
                }
            }
        });
    }

    // Copies params into target, replacing "#key#" strings with the launch URL query or start params value
    private void processParams(JSONObject params, JSONObject target) {
        // A config entry without "params" or "checkParams" has none to copy.
        if (params == null) {
            return;
        }
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object obj = params.get(key);
            if (obj instanceof JSONObject) {
                JSONObject jsonValue = new JSONObject();
                // Nested objects are rebuilt recursively, so placeholders at any depth are
                // resolved.
                processParams((JSONObject) obj, jsonValue);
                target.put(key, jsonValue);
            } else if (obj instanceof JSONArray) {
                JSONArray array = new JSONArray();
                // Array elements are assumed to be objects. Non-object elements are not carried
                // over as plain values. An empty array is put as an empty array.
                target.put(key, array);
                for (int i = 0; i < ((JSONArray) obj).size(); i++) {
                    JSONObject innerJsonValue = new JSONObject();
                    processParams(((JSONArray) obj).getJSONObject(i), innerJsonValue);
                    array.add(innerJsonValue);
                }
            } else {
                if (obj instanceof String) {
                    String value = (String) obj;
                    // Example: "#shopId#" becomes realKey "shopId". With a launch URL containing
                    // "?shopId=42" the value is "42". Otherwise the start param "shopId" is used,
                    // and if both are missing the key is stored as null.
                    if (value.startsWith("#") && value.endsWith("#")) {
                        // replace removes every "#", not only the outer pair, so "#a#b#" looks up
                        // "ab".
                        String realKey = value.replace("#", "");
                        if (this.currentUri != null) {
                            // Uri.getQueryParameter returns null for a missing key, which lets the
                            // start-params fallback below run.
                            obj = this.currentUri.getQueryParameter(realKey);
                        }
                        if (obj == null) {
                            obj = BundleUtils.getString(this.appStartParams, realKey);
                        }
                        LoggerFactory.getTraceLogger().debug(TAG, "替换字符串 = " + value + "，替换值为 = " + obj);
                    }
                }
                // Non-string values and strings that are not placeholders are copied unchanged.
                target.put(key, obj);
            }
        }
    }

    @Override
    public Permission permit() {
        return null;
    }

    @Override
    public void setNode(WeakReference<App> weakReference) {
        this.mAppWeakReference = weakReference;
    }

    @ActionFilter
    @Remote
    public void getBackgroundFetchData(@BindingApiContext ApiContext apiContext, @BindingRequest JSONObject data, @BindingCallback final BridgeCallback callback, @BindingNode(App.class) App app, @BindingNode(Page.class) Page page) {
        final JSONObject params = JSONUtils.getJSONObject(data, "params", null);
        final JSONObject checkParams = JSONUtils.getJSONObject(data, "checkParams", null);
        // wait is passed to the service and controls whether it holds the callback until an
        // in-flight prefetch finishes.
        final boolean wait = JSONUtils.getBoolean(data, "wait", false);
        RVLogger.d("getBackgroundFetchData", "wait = " + wait);
        // getResponse is read from inside params, not from the top level of the request.
        final boolean getResponse = JSONUtils.getBoolean(params, "getResponse", false);
        // At least one of params or checkParams must be present. Otherwise the request is rejected
        // at the end of this method.
        if (params != null || checkParams != null) {
            // This start time is used only for the duration reported in the event below.
            final long startTime = System.currentTimeMillis();
            final JSONObject config = new JSONObject();
            // The fetch type is always "rpc". The request's type is only checked for being
            // non-empty and is never forwarded.
            config.put("fetchType", "rpc");
            String type = JSONUtils.getString(data, "type", null);
            final String bizType = app.getAppId();
            config.put("bizType", bizType);
            // This check runs only when a callback exists. With a null callback, an empty bizType
            // or type goes on to the service.
            if ((TextUtils.isEmpty(bizType) || TextUtils.isEmpty(type)) && callback != null) {
                callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
                return;
            }
            // operationType is used only as the "api" value in the event below, and "unknow"
            // stands in when params lacks it.
            final String operationType = JSONUtils.getString(params, "operationType", "unknow");
            final AOMPPreFetchService preFetchService = (AOMPPreFetchService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(AOMPPreFetchService.class.getName());
            if (preFetchService == null) {
                callback.sendBridgeResponse(BridgeResponse.newError(-1, "unKnown error"));
            } else {
                // The service call runs on the NETWORK executor, and the bridge responds later
                // from inside the service callback.
                ExecutorUtils.execute(ExecutorType.NETWORK, new Runnable() {
                    @Override
                    public void run() {
                        preFetchService.getPreFetchData(config, params, checkParams, wait, new AOMPPreFetchService.AOMPGetPreFetchDataCallback() {
                            @Override
                            public void callBack(JSONObject networkData, boolean cache) {
                                JSONObject resData;
                                JSONObject resultJson = new JSONObject();
                                if (networkData != null) {
                                    // An error result gets status 2, and the whole networkData
                                    // becomes resData.
                                    if (networkData.containsKey("error")) {
                                        resultJson.put("status", 2);
                                        resData = networkData;
                                    } else {
                                        // A prefetch still in flight, not waited for, comes
                                        // as status 1; a result has no status and gives 0.
                                        resultJson.put("status", networkData.getIntValue("status"));
                                        resData = JSONUtils.getJSONObject(networkData, "resData", null);
                                    }
                                    resultJson.put("type", "rpc");
                                    resultJson.put("prefetch", cache);
                                    // With getResponse, the whole networkData is returned instead
                                    // of only its resData.
                                    if (getResponse) {
                                        resultJson.put("fetchedData", networkData);
                                    } else {
                                        resultJson.put("fetchedData", resData);
                                    }
                                    // This is the time from the bridge call to the service
                                    // callback, including any wait for an in-flight prefetch.
                                    long duration = System.currentTimeMillis() - startTime;
                                    AntEvent.Builder myBuilder = new AntEvent.Builder();
                                    // The event is sent only when data came back. Its action value
                                    // records whether the data was served from a prefetch.
                                    myBuilder.setEventID("1010520");
                                    myBuilder.setBizType("middle");
                                    myBuilder.setLoggerLevel(2);
                                    myBuilder.addExtParam("bizType", bizType);
                                    myBuilder.addExtParam("api", operationType);
                                    myBuilder.addExtParam("time", String.valueOf(duration));
                                    myBuilder.addExtParam("source", "getBackgroundFetchData");
                                    myBuilder.addExtParam("action", cache ? "true" : "false");
                                    myBuilder.build().send();
                                    RVLogger.d("getBackgroundFetchDataTimeCost", "数据请求成功，耗时为 = " + String.valueOf(duration));
                                } else {
                                    resultJson.put("type", "rpc");
                                    // A null result gives status 3 with no fetchedData and no
                                    // event.
                                    resultJson.put("status", 3);
                                }
                                RVLogger.d("getBackgroundFetchData", "callback完成");
                                callback.sendJSONResponse(resultJson);
                            }
                        });
                    }
                });
            }
        } else if (callback != null) {
            // Both params and checkParams are missing. A null callback means no response is sent
            // at all.
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
        }
    }
}
