/*
 * Proxies the H5 container's "httpRequest" and "request" events for mini-apps listed in the
 * TinyAppConfig request-proxy set through MiniappControlService over RpcService. onPrepare
 * registers both actions, interceptEvent sends them to proxyRequest, and proxyRequest checks the
 * set, queues the RPC on the "RPC" executor and returns true, so the event is consumed and the
 * H5BridgeContext gets the result later. The body is read as a string, converted into key/value
 * entries from JSON or, failing that, from form encoding, and the RPC result becomes a JSON result
 * with status, data and either headers or error fields.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.EntryStringString;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MapStringString;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyRequestPB;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model.MiniappProxyResultPB;
import com.alipay.mobile.nebulaappproxy.superapi.mobilegw.openapi.MiniappControlService;
import com.alipay.mobile.nebulaappproxy.utils.H5TinyAppUtils;
import com.alipay.mobile.nebulacore.config.TinyAppConfig;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

public class TinyAppRequestProxyPlugin extends H5SimplePlugin {
    /**
     * Returns false when the proxy set is null or empty or the event's app id is not in it,
     * letting the event continue; true means the worker thread owns the reply.
     */
    private boolean proxyRequest(final H5Event event, final H5BridgeContext context) {
        Set<String> requestProxySet = TinyAppConfig.getInstance().getRequestProxySet();
        if (requestProxySet == null || requestProxySet.isEmpty()) {
            return false;
        }
        final String appId = H5TinyAppUtils.getAppId(event);
        if (!requestProxySet.contains(appId)) {
            return false;
        }
        H5Utils.getExecutor("RPC").execute(new Runnable() {
            public void run() {
                // A null event gets error 22 and no RPC is made.
                if (event == null && context != null) {
                    JSONObject bridgeData = new JSONObject();
                    bridgeData.put("error", 22);
                    bridgeData.put("errorMessage", "请求异常");
                    bridgeData.put("signature", "N28022001");
                    context.sendBridgeResult(bridgeData);
                    return;
                }
                try {
                    JSONObject param = event.getParam();
                    String url = H5Utils.getString(param, "url");
                    // The body is taken through H5Utils.getString, so it is handled as text only.
                    String requestStr = H5Utils.getString(param, "data");
                    MiniappControlService miniappControlService = ((RpcService) H5Utils.findServiceByInterface(RpcService.class.getName())).getRpcProxy(MiniappControlService.class);
                    MiniappProxyRequestPB requestPB = new MiniappProxyRequestPB();
                    requestPB.appId = appId;
                    requestPB.url = url;
                    try {
                        // Each top-level JSON key becomes one entry with its value as text, e.g.
                        // {"id":7,"tags":["x"]} gives id="7" and tags="["x"]"; any body that is
                        // not a JSON object throws and goes to the form path.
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
                        // Fallback for form bodies, e.g. "q=a+b&x=1%262&flag" gives q="a b",
                        // x="1&2" and flag="".
                        H5Log.e("TinyAppRequestProxyPlugin", "requestProxy...parseJson error: " + requestStr);
                        try {
                            // Splitting at '&' and the first '=' happens before decoding, so an
                            // encoded '&' or '=' stays in its value. A segment without '=' has an
                            // empty value.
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
                            H5Log.e("TinyAppRequestProxyPlugin", "requestProxy..data e: " + splitError);
                        }
                    }
                    MiniappProxyResultPB resultPB = miniappControlService.miniappProxy(requestPB);
                    // A null result is answered with error 22 when a context exists, and no
                    // further fields are built.
                    if (resultPB == null && context != null) {
                        JSONObject bridgeData = new JSONObject();
                        bridgeData.put("error", 22);
                        bridgeData.put("errorMessage", "请求异常");
                        bridgeData.put("signature", "N28022001");
                        context.sendBridgeResult(bridgeData);
                        return;
                    }
                    JSONObject responseObj = new JSONObject();
                    // Status defaults to 0 when the gateway omits statusCode, and the body string
                    // is passed through unchanged.
                    responseObj.put("status", resultPB.statusCode != null ? resultPB.statusCode : 0);
                    responseObj.put("data", resultPB.data);
                    // Failure, including a missing isSuccess, turns errorCode into the error
                    // number: "404" gives 404, while null or "E01" gives 23 after logging.
                    if (resultPB.isSuccess == null || !resultPB.isSuccess) {
                        int statusInt;
                        try {
                            statusInt = Integer.parseInt(resultPB.errorCode);
                        } catch (Throwable parseError) {
                            H5Log.e("TinyAppRequestProxyPlugin", "requestProxy...parseInt :" + parseError);
                            statusInt = 23;
                        }
                        responseObj.put("error", statusInt);
                        responseObj.put("errorMessage", "代理请求失败");
                        responseObj.put("signature", "N28023001");
                    } else {
                        JSONObject headersObj = new JSONObject();
                        // The header value is the response string length in UTF-8 bytes, or "0"
                        // when the body is empty.
                        headersObj.put("Content-Length", TextUtils.isEmpty(resultPB.data) ? "0" : "" + resultPB.data.getBytes("UTF-8").length);
                        responseObj.put("headers", headersObj);
                    }
                    if (context != null) {
                        context.sendBridgeResult(responseObj);
                    }
                } catch (Throwable throwable) {
                    if (context != null) {
                        JSONObject bridgeData = new JSONObject();
                        bridgeData.put("error", 22);
                        bridgeData.put("errorMessage", "请求异常");
                        bridgeData.put("signature", "N28022001");
                        context.sendBridgeResult(bridgeData);
                    }
                    H5Log.e("TinyAppRequestProxyPlugin", "requestProxy...e:", throwable);
                }
            }
        });
        // Returned before the worker finishes, which makes interceptEvent consume the event.
        return true;
    }

    @Override
    public boolean interceptEvent(H5Event event, H5BridgeContext context) {
        // For the two request actions the proxy decision is returned directly, with false letting
        // the event continue; other actions go to the superclass.
        if ("httpRequest".equals(event.getAction()) || "request".equals(event.getAction())) {
            return proxyRequest(event, context);
        }
        return super.interceptEvent(event, context);
    }

    @Override
    public void onPrepare(H5EventFilter filter) {
        super.onPrepare(filter);
        filter.addAction("httpRequest");
        filter.addAction("request");
    }
}
