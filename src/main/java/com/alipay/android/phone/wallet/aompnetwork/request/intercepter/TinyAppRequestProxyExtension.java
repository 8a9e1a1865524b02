/*
 * Diverts mini-app network requests to a server-side proxy: when the app's id is in the
 * TinyAppConfig request-proxy set, the request is rebuilt as a MiniappProxyRequestPB and sent to
 * MiniappControlService over RpcService instead of going out directly. shouldInterceptRequest
 * decides at once and, on a match, queues the work on the "RPC" executor and returns true, so the
 * page gets its reply later through the BridgeCallback. The body is turned into string key/value
 * entries, parsed first as a JSON object and then as a form-encoded string, and the RPC result
 * becomes a JSON reply with status, data and either headers or error fields.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.EntryStringString;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MapStringString;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyRequestPB;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyResultPB;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.openapi.MiniappControlService;
import com.alipay.mobile.nebulacore.config.TinyAppConfig;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

public class TinyAppRequestProxyExtension implements TinyAppRequestPoint {
    private static String logTag = "TinyAppRequestProxyExtension";

    /**
     * Neither lifecycle hook does anything; the class keeps no state beyond the log tag.
     */
    public void onFinalized() {
    }

    public void onInitialized() {
    }

    @Override
    public Boolean shouldInterceptRequest(App app, final JSONObject params, final BridgeCallback callback) {
        Set<String> requestProxySet = TinyAppConfig.getInstance().getRequestProxySet();
        if (requestProxySet == null || requestProxySet.isEmpty()) {
            return false;
        }
        final String appId = app.getAppId();
        if (!requestProxySet.contains(appId)) {
            return false;
        }
        // The blocking RPC runs on the shared "RPC" executor, so the calling thread returns before
        // any network work starts.
        H5Utils.getExecutor("RPC").execute(new Runnable() {
            public void run() {
                try {
                    String url = H5Utils.getString(params, "url");
                    Object requestData = params.get("data");
                    String requestStr=null;
                    // The body may arrive as a byte array or a String; bytes are decoded with the
                    // platform default charset, and any other type fails the cast and ends in the
                    // outer catch with error 22.
                    if (requestData instanceof byte[]){
                        requestStr=new String((byte[])requestData);
                    }else{
                        requestStr=(String)requestData;
                    }
                    // If the RpcService lookup or the proxy creation fails, the outer catch
                    // reports error 22.
                    MiniappControlService miniappControlService = ((RpcService) H5Utils.findServiceByInterface(RpcService.class.getName())).getRpcProxy(MiniappControlService.class);
                    MiniappProxyRequestPB requestPB = new MiniappProxyRequestPB();
                    requestPB.appId = appId;
                    requestPB.url = url;
                    try {
                        // Each top-level key of a JSON object body becomes one entry, and
                        // getString turns non-string values into text, e.g. {"a":1,"b":{"c":2}}
                        // gives a="1" and b="{"c":2}". A body that is not a JSON object throws
                        // here and falls to the form-encoded path.
                        JSONObject dataObj = JSONObject.parseObject(requestStr);
                        MapStringString mapStringString = new MapStringString();
                        mapStringString.entries = new ArrayList<>();
                        for (String key : dataObj.keySet()) {
                            EntryStringString entryStringString = new EntryStringString();
                            entryStringString.key = key;
                            entryStringString.value = dataObj.getString(key);
                            mapStringString.entries.add(entryStringString);
                        }
                        requestPB.data = mapStringString;
                    } catch (Throwable e) {
                        // Form-encoded fallback, e.g. "a=1&b=x%3Dy&c" gives a="1", b="x=y" and
                        // c=""; empty pieces from "&&" are skipped, and URLDecoder turns '+' into
                        // a space.
                        H5Log.e(TinyAppRequestProxyExtension.logTag, "requestProxy...parseJson error: " + requestStr);
                        try {
                            // Pieces are split at '&' and their first '=' before the key and the
                            // value are decoded, so an encoded '&' or '=' stays in its value. A
                            // piece without '=' has an empty value.
                            String[] pieces = requestStr.split("&");
                            MapStringString mapStringString = new MapStringString();
                            mapStringString.entries = new ArrayList<>();
                            for (String piece : pieces) {
                                if (!TextUtils.isEmpty(piece)) {
                                    String[] keyValue = piece.split("=", 2);
                                    EntryStringString entryStringString = new EntryStringString();
                                    entryStringString.key = URLDecoder.decode(keyValue[0], "utf-8");
                                    entryStringString.value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "utf-8") : "";
                                    mapStringString.entries.add(entryStringString);
                                }
                            }
                            requestPB.data = mapStringString;
                        } catch (Throwable splitError) {
                            H5Log.e(TinyAppRequestProxyExtension.logTag, "requestProxy..data e: " + splitError);
                        }
                    }
                    MiniappProxyResultPB resultPB = miniappControlService.miniappProxy(requestPB);
                    if (resultPB == null && callback != null) {
                        JSONObject bridgeData = new JSONObject();
                        bridgeData.put("error", 22);
                        bridgeData.put("errorMessage", "请求异常");
                        bridgeData.put("signature", "N28022001");
                        callback.sendJSONResponse(bridgeData);
                        return;
                    }
                    JSONObject responseObj = new JSONObject();
                    responseObj.put("status", resultPB.statusCode != null ? resultPB.statusCode : 0);
                    responseObj.put("data", resultPB.data);
                    // A missing isSuccess counts as failure. The gateway's errorCode becomes the
                    // error number, e.g. "500" gives 500, while null or a non-numeric code gives
                    // 23; status and data are still included.
                    if (resultPB.isSuccess == null || !resultPB.isSuccess) {
                        int statusInt;
                        try {
                            statusInt = Integer.parseInt(resultPB.errorCode);
                        } catch (Throwable parseError) {
                            H5Log.e(TinyAppRequestProxyExtension.logTag, "requestProxy...parseInt :" + parseError);
                            statusInt = 23;
                        }
                        responseObj.put("error", statusInt);
                        responseObj.put("errorMessage", "代理请求失败");
                        responseObj.put("signature", "N28023001");
                    } else {
                        JSONObject headersObj = new JSONObject();
                        // Content-Length is the UTF-8 byte count of the response body string, with
                        // "0" for null or empty bodies.
                        headersObj.put("Content-Length", TextUtils.isEmpty(resultPB.data) ? "0" : "" + resultPB.data.getBytes("UTF-8").length);
                        responseObj.put("headers", headersObj);
                    }
                    if (callback != null) {
                        callback.sendJSONResponse(responseObj);
                    }
                } catch (Throwable throwable) {
                    if (callback != null) {
                        JSONObject bridgeData = new JSONObject();
                        bridgeData.put("error", 22);
                        bridgeData.put("errorMessage", "请求异常");
                        bridgeData.put("signature", "N28022001");
                        callback.sendJSONResponse(bridgeData);
                    }
                    H5Log.e(TinyAppRequestProxyExtension.logTag, "requestProxy...e:", throwable);
                }
            }
        });
        // True is returned before the worker runs, so the caller treats the request as handled
        // while the proxy call is still pending.
        return true;
    }
}
