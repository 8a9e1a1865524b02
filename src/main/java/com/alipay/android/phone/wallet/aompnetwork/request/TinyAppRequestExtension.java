/*
 * Serves the request bridge call, which sends an HTTP request for a page and answers the callback
 * with data, status, headers and an error number, and serves the abort call for the same request.
 * request checks the url and requestTaskId, registers a RequestTask in requestTasks and runs
 * executeRequest on the RPC executor, removing the task in a finally block. executeRequest merges
 * caller headers with LDC, su584, referer, cookie and User-Agent headers, then either hands off to
 * sendViaSecurityCloud or sends through H5HttpUrlRequest and H5NetworkManager and converts the
 * body. operateRequestTask finds the same RequestTask, sets its abort flag and cancels whatever
 * request has been published on it. Instance state shared across concurrent requests is
 * requestTasks and userGroup; captureUrls is a static cache shared by every instance.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingApiContext;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingId;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingNode;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingRequest;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.ariver.engine.api.point.network.HttpRequestResponseHandlePoint;
import com.alibaba.ariver.kernel.api.annotation.ActionFilter;
import com.alibaba.ariver.kernel.api.extension.ExtensionPoint;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.ariver.kernel.api.extension.resolver.ResultResolver;
import com.alibaba.ariver.kernel.api.security.Permission;
import com.alibaba.ariver.kernel.common.bytebuffer.RVByteBufferHelper;
import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.request.intercepter.TinyAppRequestPoint;
import com.alipay.android.phone.wallet.aompnetwork.request.util.AOMPNetworkUtils;
import com.alipay.android.phone.wallet.aompnetwork.request.util.ConfigCenter;
import com.alipay.mfrontgw.biz.gateway.model.MiniappHttpProxyResponsePB;
import com.alipay.mfrontgw.biz.gateway.model.ProxyRequest;
import com.alipay.mobile.common.transport.h5.H5HttpUrlRequest;
import com.alipay.mobile.common.transport.h5.H5HttpUrlResponse;
import com.alipay.mobile.common.transport.h5.H5NetworkManager;
import com.alipay.mobile.common.transport.http.HttpException;
import com.alipay.mobile.common.transport.utils.ZURLEncodedUtil;
import com.alipay.mobile.h5container.api.H5PageData;
import com.alipay.mobile.nebula.appcenter.util.H5AppUtil;
import com.alipay.mobile.nebula.log.H5LogData;
import com.alipay.mobile.nebula.log.H5LogUtil;
import com.alipay.mobile.nebula.provider.H5ConfigProvider;
import com.alipay.mobile.nebula.provider.H5LoginProvider;
import com.alipay.mobile.nebula.util.H5CookieUtil;
import com.alipay.mobile.nebula.util.H5DomainUtil;
import com.alipay.mobile.nebula.util.H5HttpUtils;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5PatternHelper;
import com.alipay.mobile.nebula.util.H5UrlHelper;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.remotedebug.NBRemoteDebugUtils;
import com.alipay.mobile.nebulacore.Nebula;
import com.alipay.mobile.nebulacore.env.H5Environment;
import com.alipay.mobile.nebulacore.util.TinyAppParamUtils;
import com.alipay.mobile.nebulacore.wallet.H5WalletWrapper;
import com.alipay.mobile.nebulax.engine.common.utils.UAUtil;
import com.alipay.mobile.nebulax.integration.base.api.INebulaPage;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 小程序request jsapi：发送http请求，支持abort、cookie、referer、arraybuffer响应以及安全云转发
 */
public class TinyAppRequestExtension implements BridgeExtension {

    /**
     * Log tag passed to every H5Log and RVLogger call in this class.
     */
    public static final String TAG = "TinyAppRequestExtension";

    /**
     * In milliseconds. Replaces a missing or negative timeout parameter, and a timeout equal to it
     * selects the unbounded wait in executeRequest.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Released only through closeHttpClient, which onFinalized schedules when this is non-null.
     */
    private AndroidHttpClient httpClient;

    private boolean finalized = false;

    /**
     * Static lazy cache of the h5_openCaptureUrls patterns. It is loaded once per process, and a
     * missing config is stored as an empty array so it is not read again.
     */
    private static JSONArray captureUrls = null;

    /**
     * Rewritten by isInLdcDomain whenever the LDC config is enabled and read just after it in
     * executeRequest. Concurrent requests on one instance share it.
     */
    private String userGroup = "";

    /**
     * Maps the page-supplied requestTaskId to its in-flight task. request adds an entry before
     * scheduling, its worker removes it in finally, and operateRequestTask only reads it.
     */
    private ConcurrentHashMap<Integer, RequestTask> requestTasks = new ConcurrentHashMap<>();

    /**
     * Only an "arraybuffer" request on an INebulaPage with params and a non-empty appId can
     * change. It becomes "base64" unless the page param isV8Worker is "true", and it becomes
     * "base64" anyway while remote debug is connected. Example: "arraybuffer" with isV8Worker
     * "true" and no debug stays "arraybuffer". Every other value comes back unchanged.
     */
    private String resolveResponseType(String responseType, Page page, String appId) {
        if (page instanceof INebulaPage) {
            INebulaPage nebulaPage = (INebulaPage) page;
            if (nebulaPage.getParams() != null
                && !TextUtils.isEmpty(appId)) {
                if ("arraybuffer".equals(responseType)) {
                    String isV8Worker = H5Utils.getString(nebulaPage.getParams(), "isV8Worker");
                    if (!"true".equals(isV8Worker)) {
                        responseType = "base64";
                    }
                    if (NBRemoteDebugUtils.isRemoteDebugConnected(nebulaPage, appId)) {
                        responseType = "base64";
                    }
                }
            }
        }
        return responseType;
    }

    /**
     * Nulls the field after closing, so a second call does nothing.
     */
    private void closeHttpClient() {
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }

    /**
     * Runs on an RPC executor thread and answers the callback once on every path except an abort
     * seen before sending, which returns silently. The url is non-empty and the task is already in
     * requestTasks. Mutating url (query append) happens before the http scheme check, and
     * everything past that check is skipped for a non-http url, which gets INVALID_PARAM.
     */
    private void executeRequest(final ApiContext context, final App app, final Page page,
        final JSONObject params, final RequestTask task, String url, final BridgeCallback callback) {
        final String method = H5Utils.getString(params, "method", "GET");
        Map<String, String> headers = new HashMap<String, String>();
        boolean hasContentType = false;

        JSONArray headerArray = H5Utils.getJSONArray(params, "headers", null);
        JSONObject headerObject = H5Utils.getJSONObject(params, "headers", null);

        // A byte[] body is kept as binary and also decoded with the platform charset into data,
        // which the GET query and the security cloud path use. A non-string, non-byte value leaves
        // data empty.
        Object dataObj = params.get("data");
        String data = "";
        boolean isBinary = false;

        if (dataObj instanceof byte[]) {
            data = new String((byte[]) dataObj);
            isBinary = true;
        } else if (dataObj instanceof String) {
            data = (String) dataObj;
        }

        // A missing or negative timeout becomes 30000 ms. Zero is kept and later means an
        // unbounded wait.
        int timeout = H5Utils.getInt(params, "timeout", -1);
        boolean enableHttp2 = JSONUtils.getBoolean(params, "enableHttp2", false);
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        String responseType = JSONUtils.getString(params,"responseType");
        String responseCharset = JSONUtils.getString(params, "responseCharset");
        boolean isTinyApp;
        // Defaults to true, so GET and DELETE data is appended to the url only when the caller
        // passes false.
        boolean hasAssembleParams = JSONUtils.getBoolean(params,"hasAssembleParams", true);

        RVLogger.d(TAG,"responseType :"+responseType);

        // Headers may arrive as an array of objects or as one object, and both are merged into the
        // same map, later keys replacing earlier ones with identical spelling. hasContentType
        // records any case of content-type so the POST default below is not added twice.
        try {
            if (headerArray != null && !headerArray.isEmpty()) {
                Iterator<Object> iterator = headerArray.iterator();
                while (iterator.hasNext()) {
                    // An element that is not an object throws here and lands in the outer catch,
                    // which logs and keeps only the headers gathered so far.
                    JSONObject next = (JSONObject) iterator.next();
                    Set<Map.Entry<String, Object>> entrySet = next.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        try {
                            if ("content-type".equalsIgnoreCase(entry.getKey())) {
                                hasContentType = true;
                            }
                            // A non-string value in the array form throws ClassCastException and
                            // only that entry is dropped; the object form instead stringifies
                            // values, so a number 5 becomes "5".
                            headers.put(entry.getKey(), (String)entry.getValue());
                        } catch (ClassCastException e) {
                            RVLogger.e(TAG, "exception detail", e);
                        }
                    }
                }
            }
            if (headerObject != null && !headerObject.isEmpty()) {
                Set<String> strings = headerObject.keySet();
                for (String key : strings) {
                    try {
                        String value = headerObject.get(key).toString();
                        if ("content-type".equalsIgnoreCase(key)) {
                            hasContentType = true;
                        }
                        headers.put(key, value);
                    } catch (Exception e) {
                        H5Log.e(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            H5Log.e(TAG, e);
        }
        // Always written, replacing a caller header with this exact spelling. Example:
        // responseCharset "GBK" sends Accept-Charset GBK, an empty one sends UTF-8.
        headers.put("Accept-Charset",TextUtils.isEmpty(responseCharset) ? "UTF-8" : responseCharset);

        String query = null;
        // The content type is looked up only under the lowercase key, so a caller header spelled
        // Content-Type gives null here. A non-empty result from assembleUrl is appended after "?".
        if (Arrays.asList("get", "delete").contains(method.toLowerCase())) {
            if (!hasAssembleParams && data != null) {
                String contentType = headers.get("content-type");
                query = AOMPNetworkUtils.assembleUrl(data,contentType);
                H5Log.d(TAG,"reqest 参数拼接 method="+method+"，contentType="+contentType+"，data="+query);
                if (!TextUtils.isEmpty(query)) {
                    url += ("?" + query);
                }
            }
        }

        // Only POST and PUT send a body: binary data as given, string data encoded with the
        // platform charset. Other methods send no body, so their data reaches the server only
        // through the query above.
        byte[] reqData = null;
        if (Arrays.asList("post", "put").contains(method.toLowerCase())) {
            if (data != null) {
                if (isBinary) {
                    reqData = (byte[]) dataObj;
                } else {
                    reqData = data.getBytes();
                }
            }

            // Only the presence of the headers key counts, so an empty headers object suppresses
            // this default and leaves it to the check after the scheme test.
            if(!params.containsKey("headers")){
                // 请求内容类型为application/x-www-form-urlencoded时header可以不传，
                // 小程序的httppost请求默认会加一个application/x-www-form-urlencoded的头，内容通过data传入
                headers.put("Content-Type", "application/x-www-form-urlencoded");
            }
        }

        // startsWith("http") admits both http and https.
        if (url.startsWith("http")) {

            boolean useSpdy;
            // isInLdcDomain also refreshes userGroup, so the x-user-group value read below belongs
            // to this call's config lookup.
            if (isInLdcDomain(url)) {
                if (!TextUtils.isEmpty(H5Utils.getLdcLevel())) {
                    headers.put("x-ldcid-level", H5Utils.getLdcLevel());
                }
                if(!TextUtils.isEmpty(userGroup)) {
                    headers.put("x-user-group", userGroup);
                }
            }
            // With the config set to "no", only the exact key Content-Type counts, so a caller's
            // "content-type: application/json" still gets a second, form-encoded Content-Type.
            // Otherwise any spelling recorded in hasContentType suppresses the default.
            if (isHeaderCaseSensitive()) {
                if (Arrays.asList("post", "put").contains(method.toLowerCase())) {
                    if (!headers.containsKey("Content-Type")) {
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                    }
                }
            } else {
                if (Arrays.asList("post", "put").contains(method.toLowerCase())) {
                    if (!hasContentType) {
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                    }
                }
            }

            // useSpdy decides the su584 headers here, the user id headers after the abort check,
            // and half of the link type choice.
            Bundle bundle = app.getStartParams();
            final String appId = TinyAppParamUtils.getAppId(bundle);
            useSpdy = shouldUseSpdy(appId, url,page);
            if (useSpdy) {
                headers.put("su584appid", appId);

                String publicId = H5Utils.getString(bundle,"publicId");
                if(!TextUtils.isEmpty(publicId)){
                    headers.put("su584publicid", publicId);
                }

                String appVersion = H5Utils.getString(bundle,"appVersion");
                if(!TextUtils.isEmpty(appVersion)){
                    headers.put("su584appversion", appVersion);
                }

                String package_nick = H5Utils.getString(bundle,"package_nick");
                if(!TextUtils.isEmpty(package_nick)){
                    headers.put("su584tinyappversion", package_nick);
                }

                String bizScenario = H5Utils.getString(bundle,"bizScenario");
                if(!TextUtils.isEmpty(bizScenario)) {
                    headers.put("su584bizscenario", bizScenario);
                }

                // A page that is not an INebulaPage gets a null value under su584appletpage rather
                // than no entry.
                if (page instanceof INebulaPage) {
                    headers.put("su584appletpage", ((INebulaPage)page).getUrl());
                } else {
                    headers.put("su584appletpage", null);
                }

            }
            String release_type = H5Utils.getString(bundle, "release_type");
            if (!TextUtils.isEmpty(release_type)) {
                headers.put("x-release-type", release_type);
            }
            // A non-tiny app asking for arraybuffer is refused with errorCode 31 before any
            // cookie, header or network work.
            isTinyApp = H5Utils.getBoolean(app.getStartParams(), "isTinyApp", false);
            if (!isTinyApp && TextUtils.equals(responseType, "arraybuffer")) {
                //h5 不支持arraybuffer
                JSONObject res = new JSONObject();
                res.put("errorCode", 31);
                res.put("errorMessage", "h5不支持arraybuffer");
                res.put("signature", "N28031001");
                callback.sendJSONResponse(res);
                return;
            }
            // Tiny apps get their referer from this class's app-based helper when the config
            // allows it, else from the page-based helper when the page is an INebulaPage, else not
            // at all. Other apps fall back to the page url only when no exact "referer" key was
            // supplied.
            if (isTinyApp) {
                if (ConfigCenter.enableAddRefererWithApp()){
                    RVLogger.d(TAG,"addTinyappRefererToRequest use app");
                    addTinyappRefererToRequest(page,headers,app);
                } else if (page instanceof INebulaPage) {
                    RVLogger.d(TAG,"addTinyappRefererToRequest use page");
                    H5HttpUtils.addTinyappRefererToRequest((INebulaPage)page,headers);
                }
            } else if(!headers.containsKey("referer")
                    && page instanceof INebulaPage){
                //use page url as default Referer
                headers.put("referer",((INebulaPage)page).getUrl());
            }

            String referer = headers.get("referer");
            RVLogger.d(TAG, "request 获取的referer = " + referer);

            long t = System.currentTimeMillis();
            // The stored cookie for this app and url replaces a caller header named exactly
            // Cookie; an empty result leaves the caller's value in place.
            String cookieStr = H5CookieUtil.getCookie(app.getStartParams(),url);
            if (!TextUtils.isEmpty(cookieStr)) {
                headers.put("Cookie", cookieStr);
            }
            RVLogger.d(TAG,"getCookie cost " + (System.currentTimeMillis() - t));

            try {
                // Only the two exact spellings count, so a caller key such as USER-AGENT still
                // gets a second User-Agent. Nebula pages use their WebView's string or "" when the
                // WebView or settings are absent; other pages use UAUtil. A failure here is logged
                // and the request goes on without one.
                if (!headers.containsKey("User-Agent") && !headers.containsKey("user-agent")) {
                    String ua;

                    if (page instanceof INebulaPage) {
                        if (((INebulaPage)page).getWebView() != null
                                && ((INebulaPage)page).getWebView().getSettings() != null) {
                            ua = ((INebulaPage)page).getWebView().getSettings().getUserAgentString();
                        } else {
                            ua = "";
                        }
                    } else {
                        ua = UAUtil.getUA(H5Utils.getContext(), bundle);
                    }

                    RVLogger.d(TAG, "get UserAgent，ua = "+ua);

                    headers.put("User-Agent", ua);
                }
            } catch (Exception e) {
                RVLogger.w(TAG, "request set header failed", e);
            }

            // An abort that arrived while headers were being built stops the request before any
            // network work; the abort call itself has already been answered.
            if (task.abort.get()) {
                return;
            }

            // The security cloud path fully handles the request and answers the callback whenever
            // it returns true. A page that is not an INebulaPage is passed as null.
            if(sendViaSecurityCloud(page instanceof INebulaPage ? (INebulaPage)page : null,appId, headers,method,url,data,timeout,useSpdy,responseCharset, responseType, isTinyApp, callback, context, app, page, isBinary)) {
                return;
            }

            try {
                H5Log.d(TAG, "check point 1, ready to execute");
                // Every header value is URL-encoded by ZURLEncodedUtil before it is added, and the
                // log shows the encoded form.
                final H5HttpUrlRequest h5HttpUrlRequest = new H5HttpUrlRequest(url);
                h5HttpUrlRequest.setRequestMethod(method);

                for (String headerName : headers.keySet()) {
                    String headerVal = headers.get(headerName);
                    String headerValE = ZURLEncodedUtil.urlEncode(headerVal);
                    h5HttpUrlRequest.addHeader(headerName, headerValE);
                    // cookie values stay out of the log
                    H5Log.d(TAG, "request headers " + headerName+  " "
                            + ("cookie".equalsIgnoreCase(headerName) ? "***" : headerValE));
                }

                h5HttpUrlRequest.addTags("h5_app_type","mini_app");
                // reqData is null for methods other than POST and PUT. Capture is on when the url
                // matches a pattern in h5_openCaptureUrls.
                h5HttpUrlRequest.setReqData(reqData);
                h5HttpUrlRequest.setAsyncMonitorLog(true);
                h5HttpUrlRequest.setCapture(shouldCaptureUrl(url));

                // The request is published to the task so that an abort from another thread can
                // cancel it. An abort that came before it was published has found nothing to
                // cancel, so the flag is checked once more.
                task.requestProxy = h5HttpUrlRequest;
                if (task.abort.get()) {
                    return;
                }

                // These headers go straight onto the request rather than into the map, so the
                // security cloud path and the debug copy of the map never see them. The user id is
                // added only when a login provider returns a non-empty id.
                if (useSpdy) {
                    H5LoginProvider loginProvider = H5Utils.getProvider(H5LoginProvider.class.getName());
                    String uid = "";
                    if (loginProvider != null) {
                        uid = loginProvider.getUserId();
                    }
                    if(!TextUtils.isEmpty(uid)){
                        h5HttpUrlRequest.addHeader("su584userid",uid);
                    }

                    h5HttpUrlRequest.addHeader("su584channelapplet","Y");
                }

                // 1: SPDY link, 2: HTTP link
                if (isAlipayNetApp(appId) && shouldUseSpdy(appId, url, page)) {
                    H5Log.d(TAG, "linkType SPDY_LINK: " + url);
                    h5HttpUrlRequest.linkType = 1;
                } else {
                    H5Log.d(TAG, "linkType HTTP_LINK: " + url);
                    h5HttpUrlRequest.linkType = 2;
                }

                // One id shared by the request and response debug messages so the two can be
                // paired.
                final String uuid = UUID.randomUUID().toString();
                final String requestUrl = url;
                // The debug request message is built on the IO executor from the headers already
                // on the request, with the body decoded as UTF-8.
                if (page instanceof INebulaPage) {
                    if (NBRemoteDebugUtils.needSendToRemoteDebugOrVConsole((INebulaPage) page, appId)) {
                        H5Utils.getExecutor("IO").execute(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject object = new JSONObject();
                                JSONObject headersJson = new JSONObject();
                                if (h5HttpUrlRequest.getHeaders() != null) {

                                    ArrayList<Header> list = h5HttpUrlRequest.getHeaders();
                                    for(Header header : list) {
                                        headersJson.put(header.getName(),header.getValue());
                                    }
                                }
                                object.put("headers",headersJson);
                                object.put("method", method);
                                object.put("url", requestUrl);
                                object.put("requestId", uuid);

                                if (h5HttpUrlRequest.getReqData() != null && h5HttpUrlRequest.getReqData().length > 0) {
                                    try {
                                        object.put("postBody",new String(h5HttpUrlRequest.getReqData(), "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        H5Log.w(TAG,"utf-8 not support");
                                    }
                                }

                                NBRemoteDebugUtils.sendMsgToRemoteWorkerOrVConsole((INebulaPage) page, appId, "tinyAppRemoteDebug_network_request",object.toJSONString());
                            }
                        });
                    }
                }

                long requestStart = System.currentTimeMillis();
                H5NetworkManager h5NetworkManager = new H5NetworkManager(H5Utils.getContext());
                // Either the caller's enableHttp2 flag or a preconn hit from ConfigCenter turns on
                // system HTTP/2; preconn also tags the business log.
                if (enableHttp2) {
                    h5HttpUrlRequest.setUseSystemH2(true);
                }

                if (ConfigCenter.enableRequestPreConn(appId, url)) {
                    h5HttpUrlRequest.setUseSystemH2(true);
                    h5HttpUrlRequest.setBizLog("preconn");
                    RVLogger.d(TAG, "小程序request，命中网络预建链接，appid = " + appId + "，url = " + url);
                }

                H5HttpUrlResponse httpResponse;
                // A timeout of 0 or exactly 30000 waits on the future with no limit. Others wait
                // at most 60000 ms: 90000 waits 60000 and timeout becomes 60000 for the redirect
                // step, 5000 waits 5000. In this bounded branch any failure cancels the request
                // and answers error 13 for TimeoutException, error 12 otherwise; in the unbounded
                // branch failures go to the outer catch.
                if (timeout <=0 || timeout == DEFAULT_TIMEOUT) {
                    Future<?> future = h5NetworkManager.enqueue(h5HttpUrlRequest);
                    httpResponse = (H5HttpUrlResponse) future.get();
                } else {
                    int waitTimeout = timeout;
                    if (waitTimeout > 60 * 1000) {
                        waitTimeout = 60 * 1000;
                    }
                    Future<?> future = h5NetworkManager.enqueue(h5HttpUrlRequest);
                    try {
                        H5Log.d(TAG, "timeout "+timeout);
                        httpResponse = (H5HttpUrlResponse) future.get(waitTimeout, TimeUnit.MILLISECONDS);
                        timeout = waitTimeout;
                    } catch (Throwable exception) {
                        h5HttpUrlRequest.cancel("TimeoutException");


                        if (exception instanceof TimeoutException) {
                            if (callback != null) {
                                JSONObject res = new JSONObject();
                                res.put("status", 13);
                                res.put("errorMessage","请求超时异常");
                                res.put("headers", new JSONObject());
                                res.put("error", 13);
                                res.put("signature", "N28013001");
                                callback.sendJSONResponse(res);
                            }
                            return;
                        }
                        if (callback != null) {
                            JSONObject res = new JSONObject();
                            res.put("errorMessage", "网络连接错误");
                            res.put("headers", new JSONObject());
                            res.put("error", 12);
                            res.put("signature", "N28012999");
                            callback.sendJSONResponse(res);
                        }
                        return;
                    }
                }
                H5Log.d(TAG, "httpRequest timeCost h5HttpUrlRequest "+ (System.currentTimeMillis()-requestStart) + " " + url);
                // Filled from the response headers and sent to the page, and to the debug channel,
                // as the headers field.
                final JSONObject resHeader = new JSONObject();

                String encoding = null;
                String responseCode = null;
                String ecoEnv = null;
                boolean enableRequestCharsetHandle = ConfigCenter.enableRequestCharsetHandle();
                // A response or header block that is null skips header handling, redirects and
                // cookies entirely.
                if (httpResponse != null && httpResponse.getHeader() != null) {
                    //处理302重定向
                    StatusLine statusLine = httpResponse.getStatusLine();
                    int statusCode = 0;
                    if (statusLine != null) {
                        statusCode = statusLine.getStatusCode();
                    }
                    // Only 301 and 302 are followed, and only when ConfigCenter enables it.
                    // handleRedirectRequest gets the capped timeout and a start depth of 0, and
                    // its failures map to the same error 13 and error 12 answers as the wait
                    // above.
                    if(( statusCode == HttpStatus.SC_MOVED_PERMANENTLY
                            || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
                            && ConfigCenter.enableRequestRedirect()){
                        //只有出现301,302状态码时才需要进行重定向
                        try {
                            httpResponse = AOMPNetworkHandlers.handleRedirectRequest(httpResponse,h5HttpUrlRequest,timeout,app,0);
                        } catch (Exception exception) {
                            if (exception instanceof TimeoutException) {
                                if (callback != null) {
                                    JSONObject res = new JSONObject();
                                    res.put("status", 13);
                                    res.put("errorMessage","请求超时异常");
                                    res.put("headers", new JSONObject());
                                    res.put("error", 13);
                                    res.put("signature", "N28013001");

                                    callback.sendJSONResponse(res);
                                }
                                return;
                            }
                            if (callback != null) {
                                JSONObject res = new JSONObject();

                                res.put("errorMessage", "网络连接错误");
                                res.put("headers", new JSONObject());

                                res.put("error", 12);
                                res.put("signature", "N28012999");
                                callback.sendJSONResponse(res);
                            }
                            return;
                        }
                    }
                    // The headers read are those of the final response after any redirect.
                    Map<String, List<String>> headerMap = httpResponse.getHeader().toMultimap();
                    for (String headerName : headerMap.keySet()) {
                        List<String> headerValList = headerMap.get(headerName);
                        boolean isGzip = "Content-Encoding".equalsIgnoreCase(headerName);
                        for (String headerVal : headerValList) {
                            // cookie values stay out of the log
                            H5Log.d(TAG, "handleResponse headers "+ headerName+  " "
                                    + ("set-cookie".equalsIgnoreCase(headerName) ? "***" : headerVal));
                            // Any Content-Encoding value of gzip, in any case, switches body
                            // reading to GZIPInputStream.
                            if (isGzip && "gzip".equalsIgnoreCase(headerVal)) {
                                encoding = "gzip";
                            }
                            // Repeated values of a header overwrite each other, except set-cookie,
                            // which is joined with commas unless closeHandleMultiCookie is on.
                            // Example: Set-Cookie a=1 then b=2 gives "a=1,b=2"; with the switch on
                            // it gives "b=2". Empty set-cookie values overwrite.
                            if(ConfigCenter.closeHandleMultiCookie()){
                                //关闭处理多cookie逻辑
                                resHeader.put(headerName, headerVal);
                            } else if (headerName.equalsIgnoreCase("set-cookie") && resHeader.containsKey(headerName) && headerVal.length() > 0) {
                                //多个cookie连起来
                                String oldCookie = resHeader.getString(headerName);
                                resHeader.put(headerName, oldCookie+ ","+headerVal);
                            }else{
                                resHeader.put(headerName, headerVal);
                            }
                            //处理charset编码格式的转换
                            if(!TextUtils.isEmpty(headerVal) && enableRequestCharsetHandle
                                    && "Content-Type".equalsIgnoreCase(headerName)
                                    && headerVal.toLowerCase().contains("charset")){
                                responseCode = AOMPNetworkUtils.getCharsetString(headerVal);
                            }
                            // The last non-empty alipay-eco-env value is stored in the page data
                            // after the response is sent.
                            if ("alipay-eco-env".equalsIgnoreCase(headerName) && !TextUtils.isEmpty(headerVal)){
                                ecoEnv = headerVal;
                            }
                            try {
                                // Each Set-Cookie value is written to the cookie store for the url
                                // this method was given, even after a redirect, and its cost is
                                // appended to the page's jsapi data. A store failure is logged and
                                // does not affect the response.
                                if (headerName.equalsIgnoreCase("set-cookie")) {
                                    long setCookieStart = System.currentTimeMillis();
                                    H5CookieUtil.setCookie(app.getStartParams(), url, headerVal);
                                    long setCookieCost = System.currentTimeMillis() - setCookieStart;
                                    H5Log.d(TAG, "httpRequest timeCost setCookie "+ (setCookieCost) + " " + url);
                                    if (page instanceof INebulaPage) {
                                        ((INebulaPage) page).getPageData().appendJsApiPerExtra(
                                                "^setCookie=" + setCookieCost);
                                    }
                                }
                            } catch (Throwable throwable) {
                                H5Log.e(TAG, "exception detail", throwable);
                            }

                        }
                    }
                }

                InputStream inputStream = null;
                InputStream responseStream = httpResponse.getInputStream();
                if ("gzip".equals(encoding)) {
                    inputStream = new GZIPInputStream(responseStream);
                }
                if (inputStream == null) {
                    inputStream = responseStream;
                }

                int code = httpResponse.getCode();

                // The whole body is read into memory before anything is returned.
                final byte[] bytes = H5Utils.readBytes(inputStream);

                // After this the body is in hand, so a later abort call is answered with
                // UNKNOWN_ERROR instead of cancelling.
                task.canAbort.set(false);


                // Text decoding prefers the caller's responseCharset, then the header charset,
                // then UTF-8 when charset handling is enabled, then the platform default. Example:
                // no responseCharset, header "text/html; charset=GBK", handling on: GBK. An
                // unknown charset name throws and the outer catch answers error 12.
                String type = resolveResponseType(responseType, page, appId);

                Object returnObj;
                if ("base64".equals(type)) {
                    returnObj = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } else if (isTinyApp && "arraybuffer".equals(type)) {
                    returnObj = RVByteBufferHelper.wrap(bytes, bytes.length);
                } else {
                    //最优先使用参数中的responseCharset
                   if (!TextUtils.isEmpty(responseCharset)) {
                        returnObj = new String(bytes,responseCharset);
                    } else {
                        //从header中获取到的responseCode
                        if(!TextUtils.isEmpty(responseCode)){
                            //根据header中获取到的responseCode进行编码
                            returnObj = new String(bytes,responseCode);
                        } else {
                           if(enableRequestCharsetHandle){
                               returnObj = new String(bytes, "UTF-8");
                           } else {
                               //not set the charset
                               returnObj = new String(bytes);
                           }
                        }
                   }
                }

                // The debug copy holds at most the first 1048576 bytes decoded with the platform
                // charset, so a 3 MB body shows only its first 1048576 bytes.
                if (page instanceof INebulaPage) {
                    if (NBRemoteDebugUtils.needSendToRemoteDebugOrVConsole((INebulaPage) page, appId)) {
                        final String statusText = httpResponse.getStatusLine().toString();

                        H5Utils.getExecutor("IO")
                                .execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject object = new JSONObject();
                                        object.put("headers", resHeader);
                                        object.put("status", code);
                                        object.put("url", requestUrl);
                                        object.put("statusText", statusText);
                                        object.put("requestId", uuid);
                                        int len = 1024 * 1024;
                                        if (bytes.length <= len) {
                                            len = bytes.length;
                                        }

                                        object.put("body", new String(bytes, 0, len));
                                        NBRemoteDebugUtils.sendMsgToRemoteWorkerOrVConsole((INebulaPage) page, appId,
                                                        "tinyAppRemoteDebug_network_response",
                                                        object.toJSONString());
                                    }
                                });
                    }
                }

                // Any HTTP status, 4xx and 5xx included, is reported as error 0 with the code in
                // status.
                JSONObject res = new JSONObject();
                res.put("data", returnObj);
                res.put("status", code);
                res.put("headers", resHeader);
                res.put("error", 0);

                if (callback != null) {
                    callback.sendJSONResponse(res);
                }

                // Handlers get the raw bytes as text for an arraybuffer result and the converted
                // string otherwise, base64 included. They run after the page has its answer.
                String body = null;
                if (returnObj instanceof ByteBuffer) {
                    body = new String(bytes);
                } else if (returnObj instanceof String) {
                    body = (String) returnObj;
                }

                if (page instanceof INebulaPage) {
                    if (!TextUtils.isEmpty(ecoEnv)){
                        H5PageData pageData = ((INebulaPage) page).getPageData();
                        if(pageData != null) {
                            pageData.putStringExtra("alipay-eco-env",ecoEnv);
                        }
                    }
                    notifyResponseHandlers((INebulaPage) page, url, body);
                }
            } catch (Exception e) {
                // ParseException answers error 14. A cause of HttpException code 13 answers error
                // 20. Any other HttpException answers error 12 with the code appended to the
                // signature, so code 5 gives "N280125". Everything else answers error 12. The
                // callback is used without a null check here.
                if (e instanceof ParseException) {
                    JSONObject res = new JSONObject();
                    res.put("signature", "N28014002");
                    res.put("error", 14);
                    res.put("errorMessage","序列化失败");
                    callback.sendJSONResponse(res);
                } else if (e != null && e.getCause() instanceof HttpException &&
                        ((HttpException) e.getCause()).getCode() == 13){
                    JSONObject res = new JSONObject();
                    res.put("signature", "N28020003");
                    res.put("error", 20);
                    res.put("errorMessage","网络请求失败");
                    callback.sendJSONResponse(res);
                } else if (e != null && e.getCause() instanceof HttpException) {
                    String sig
                        = "N28012" + ((HttpException) e.getCause()).getCode();
                    JSONObject res = new JSONObject();
                    res.put("signature", sig);
                    res.put("error", 12);
                    res.put("errorMessage", "网络请求失败");
                    callback.sendJSONResponse(res);

                } else {
                    JSONObject res = new JSONObject();
                    res.put("signature", "N28012999");
                    res.put("error", 12);
                    res.put("errorMessage","网络连接失败");
                    callback.sendJSONResponse(res);
                }
                H5Log.e(TAG,"exception detail", e);
                H5LogUtil.logNebulaTech(H5LogData.seedId(TAG).param4().add("executeException", e));
            }
        } else {
            // Reached for a url not starting with "http"; the header work above is discarded.
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
        }
    }

    /**
     * Returns false only when AOMPNetworkUtils decides this plugin and app do not use the security
     * cloud, letting executeRequest send directly. Every true return has already answered the
     * callback. The call is synchronous on the RPC thread, and the raw timeout is passed without
     * the 60000 ms cap.
     */
    private boolean sendViaSecurityCloud(INebulaPage iNebulaPage,final String appId, final Map<String, String> headers, final String method,
                                         final String url, String data, int timeout, boolean useSpdy, String responseCharset, String responseType,
                                         boolean isTinyApp, final BridgeCallback callback, ApiContext context, App app, Page page, boolean isBinary) {

        if (!AOMPNetworkUtils.isUseSecurityCloudRequest(context.getPluginId(), app )){
            return false;
        }
        //数据转发给安全云
        if (isBinary){
            // Binary bodies cannot be forwarded, so they are refused with error 19 rather than
            // sent directly.
            sendFailed(19,  "安全云不支持arraybuffer入参", callback);
            return true;
        }
        ProxyRequest request = new ProxyRequest();

        JSONObject params = null;
        // The body is parsed as JSON first, then as a&b form pairs, each split at its first '='.
        // A pair without '=', such as "flag", is dropped. A non-empty body that yields no pairs is
        // an invalid parameter. An empty body sends null params.
        if (!TextUtils.isEmpty(data)) {
            try {
                params = JSON.parseObject(data);
            } catch (Throwable throwable) {
                H5Log.e(TAG, throwable);
            }
            if (params == null) {
                params = new JSONObject();
                String[] list = data.split("&");
                for (int index = 0; index < list.length; index++) {
                    String[] param = list[index].split("=", 2);
                    if (param.length == 2) {
                        params.put(param[0], param[1]);
                    }
                }
            }

            // Example: "a=1&b" yields {a:"1"}; "flag" alone yields no pairs and gets
            // INVALID_PARAM.
            if (params.isEmpty()) {
                callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
                return true;
            }
        }


        final String uuid = UUID.randomUUID().toString();
        // The page type check and the cast passed as iNebulaPage refer to the same object, so the
        // debug send sees a non-null page.
        if (page instanceof INebulaPage) {
            if (NBRemoteDebugUtils.needSendToRemoteDebugOrVConsole(iNebulaPage, appId)) {
                H5Utils.getExecutor("IO").execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject object = new JSONObject();
                        JSONObject headersJson = new JSONObject();

                        // Entries with an empty key or value are left out of the debug copy of the
                        // headers.
                        Set<Map.Entry<String, String>> entries = headers.entrySet();
                        if (entries == null || entries.isEmpty()) {
                            // no op
                        } else {
                            for (Map.Entry<String, String> entry : entries) {
                                if (entry != null && !TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                                    headersJson.put(entry.getKey(),entry.getValue());
                                }
                            }
                        }

                        object.put("headers",headersJson);
                        object.put("method", method);
                        object.put("url", url);
                        object.put("requestId", uuid);

                        object.put("postBody",data);
                        NBRemoteDebugUtils.sendMsgToRemoteWorkerOrVConsole(iNebulaPage, appId, "tinyAppRemoteDebug_network_request",object.toJSONString());
                    }
                });
            }
        }

        MiniappHttpProxyResponsePB response = request.delegateRequest(appId, method, url, timeout, params, headers, useSpdy);
        // Two specific gateway error codes answer error 13. Any other failure answers error 19,
        // with the signature N28019 followed by the gateway's error code.
        if (!response.success) {
            JSONObject res = new JSONObject();
            if (TextUtils.equals(response.errorCode, "109040005") ||
                    TextUtils.equals(response.errorCode,"109040004")) {
                res.put("errorCode", 13);
                res.put("headers", new JSONObject());
                res.put("error", 13);
                res.put("errorMessage","请求超时异常");
            } else {
                res.put("errorCode", 19);
                res.put("headers", new JSONObject());
                res.put("error", 19);
                res.put("errorMessage","HTTP错误");
                res.put("signature", "N28019" + response.errorCode);
            }
            if (callback != null) {
                callback.sendJSONResponse(res);
            }
            return true;
        } else {
            // A successful delegate call with no body still answers error 19.
            if (response.body == null) {
                JSONObject res = new JSONObject();
                res.put("errorCode", 19);
                res.put("headers", new JSONObject());
                res.put("error", 19);
                res.put("errorMessage","HTTP错误");
                if (callback != null) {
                    callback.sendJSONResponse(res);
                }
                return  true;
            }
            // The body string is re-encoded with the platform charset, then converted the same way
            // as the direct path, except that no header charset is used and an unsupported
            // responseCharset falls back to the platform default instead of failing.
            byte[] bytes = response.body.getBytes();

            String type = resolveResponseType(responseType, page, appId);

            Object returnObj;
            if ("base64".equals(type)) {
                returnObj = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } else if (isTinyApp && "arraybuffer".equals(type)) {
                returnObj = RVByteBufferHelper.wrap(bytes, bytes.length);
            } else {
                if (TextUtils.isEmpty(responseCharset)) {
                    returnObj = new String(bytes);
                } else {
                    try {
                        returnObj = new String(bytes,responseCharset);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        returnObj = new String(bytes);
                    }
                }
            }

            // The debug copy is truncated to the first 1048576 bytes, and its status is sent as a
            // string.
            if (page instanceof INebulaPage) {
                if (NBRemoteDebugUtils.needSendToRemoteDebugOrVConsole(iNebulaPage, appId)) {

                    H5Utils.getExecutor("IO")
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject object = new JSONObject();
                                    object.put("headers", response.headers);
                                    object.put("url", url);
                                    object.put("status",""+response.statusCode);
                                    object.put("statusText", "");
                                    object.put("requestId", uuid);
                                    int len = 1024 * 1024;
                                    if (bytes.length <= len) {
                                        len = bytes.length;
                                    }

                                    object.put("body", new String(bytes, 0, len));
                                    NBRemoteDebugUtils.sendMsgToRemoteWorkerOrVConsole(iNebulaPage, appId,
                                            "tinyAppRemoteDebug_network_response",
                                            object.toJSONString());
                                }
                            });
                }
            }

            // status and headers come straight from the gateway response, not from a local HTTP
            // exchange.
            JSONObject res = new JSONObject();
            res.put("data", returnObj);
            res.put("status", response.statusCode);
            res.put("headers", response.headers);
            res.put("error", 0);

            H5Log.d(TAG,"delegate response :" + res.toJSONString());
            if (callback != null) {
                callback.sendJSONResponse(res);
            }
            return true;
        }
    }

    /**
     * Needs h5_ldcLevelConfig with enableHttpRequest true; then the host is matched against
     * domainList and userGroup is set from group, or "" when absent, even when no domain matches.
     * An unparseable url returns false and leaves userGroup untouched.
     */
    private boolean isInLdcDomain(String url) {
        boolean isInDomain = false;// default should be false;
        JSONObject object = H5Environment.getConfigJSONObject("h5_ldcLevelConfig");
        Uri uri = H5UrlHelper.parseUrl(url);
        if (uri != null && object != null) {
            if ((H5Utils.getBoolean(object, "enableHttpRequest", false))) {
                JSONArray array = H5Utils.getJSONArray(object, "domainList", null);
                isInDomain = matchesDomainList(uri.getHost(), array);
                userGroup = H5Utils.getString(object,"group","");
            }
        }
        return isInDomain;
    }

    /**
     * Each non-empty entry is treated as a regex for H5PatternHelper and the first match wins. A
     * null or empty list matches nothing.
     */
    private boolean matchesDomainList(String host, JSONArray array) {
        if (array == null || array.isEmpty()) {
            return false;
        }

        for (int i = 0; i < array.size(); i++) {
            String item = array.getString(i);
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            if (H5PatternHelper.matchRegex(item, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in order: debug build with SPDY switched off, h5_tinyNotUseSpdyCfg all=YES, and
     * inner tiny app with inner=YES each return false. Then a Nebula page asks H5Utils, and any
     * other page counts as yes. After a yes, a missing config provider returns true, an appId
     * listed in h5HttpRequestUseSpdyOnAppId returns false, and a url internal to the
     * h5HttpRequestUseSpdyOnUrl domains returns false.
     */
    private boolean shouldUseSpdy(String appId, String url, Page page) {
        if (H5Utils.isDebug() && isSpdyDisabled()) {
            return false;
        }
        JSONObject object = H5Environment.getConfigJSONObject("h5_tinyNotUseSpdyCfg");
        if ("YES".equalsIgnoreCase(JSONUtils.getString(object, "all"))) {
            return false;
        } else if (H5AppUtil.isInnerTinyAppId(appId) && "YES".equalsIgnoreCase(JSONUtils.getString(object, "inner"))) {
            return false;
        }

        boolean useGwApi = true;
        if(page instanceof INebulaPage){
            useGwApi = H5Utils.httpRequestShouldUseSpdy(appId,(INebulaPage)page,  url);
        }

        if (useGwApi) {
            H5ConfigProvider configProvider =
                    (H5ConfigProvider) Nebula.getProviderManager().getProvider(H5ConfigProvider.class.getName());
            if (configProvider == null) {
                return true;
            }
            boolean result = true;

            String appIdList =
                    configProvider.getConfigWithProcessCache("h5HttpRequestUseSpdyOnAppId");
            if (!TextUtils.isEmpty(appIdList)) {
                JSONArray appIdArray = H5Utils.parseArray(appIdList);
                if (appIdArray != null && appIdArray.contains(appId)) {
                    return false;
                }
            }

            String urlList = configProvider.getConfigWithProcessCache("h5HttpRequestUseSpdyOnUrl");
            if (!TextUtils.isEmpty(urlList)) {
                result = !H5DomainUtil.isSomeDomainInternal(url, urlList);
            }
            return result;
        }

        return false;
    }

    /**
     * Public and static, so it works on any header map; a null map is a no-op. The url comes from
     * the page or else from the start param url. When H5HttpUtils allows an appId referer, or an
     * exact "referer" key is already there, the referer is built from template id, url, appId and
     * version; otherwise the url itself overwrites "referer".
     */
    public static void addTinyappRefererToRequest(Page page, Map<String, String> headerMap, App app) {
        if (headerMap == null) {
            return;
        }

        String url = "";
        if (page instanceof INebulaPage) {
            url = ((INebulaPage) page).getUrl();
        } else {
            url = BundleUtils.getString(app.getStartParams(),"url");
        }

        if(H5HttpUtils.canGetReferWithAppId() || headerMap.containsKey("referer")){
            String tinyAppAppVersion = BundleUtils.getString(app.getStartParams(), "appVersion");
            String tinyAppAppId = BundleUtils.getString(app.getStartParams(), "appId");
            Bundle appParams = app.getStartParams();
            String templateId = "";
            if (appParams != null) {
                templateId = BundleUtils.getString(appParams, "templateAppId");
            }
            templateId = H5HttpUtils.getTemplateId(templateId);
            String alipayminimark = H5HttpUtils.getAlipayMiniMark(tinyAppAppId, tinyAppAppVersion);

            String referer = H5HttpUtils.getTinyAppRequestReferer(templateId, url, tinyAppAppId, tinyAppAppVersion);

            // Without the override, a caller key spelled Referer stays next to the new lowercase
            // referer entry.
            if (H5HttpUtils.shouldTinyappOverrideAllReferer(tinyAppAppId)) {
                //remove all referer in case there are more than one Referer.
                for (Iterator<Map.Entry<String, String>> it = headerMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> header = it.next();
                    if ("referer".equalsIgnoreCase(header.getKey())) {
                        it.remove();
                    }
                }
            }

            headerMap.put("referer", referer);

            // alipayMiniMark is added only when H5HttpUtils produced a value and the feature is
            // on; the log writes the value itself.
            if (!TextUtils.isEmpty(alipayminimark) && H5HttpUtils.isAlipayMiniMark()) {
                headerMap.put("alipayMiniMark", alipayminimark);
                H5Log.d(TAG, "alipayMiniMark encrypt value : " + alipayminimark);
            } else {
                H5Log.d(TAG, "alipayMiniMark value is empty");
            }
        } else {
                //use page url as default Referer
                headerMap.put("referer",url);
        }
    }

    /**
     * True only when the config string equals "no" in any case; a missing or other value gives
     * false and selects the any-case content-type check.
     */
    private boolean isHeaderCaseSensitive() {
        String config = H5Environment.getConfigWithProcessCache("h5_httpRequestHeader_caseInsensitive");
        return "no".equalsIgnoreCase(config);
    }

    /**
     * The url is reduced by H5Utils.getCleanUrl before matching, and each pattern is tried in
     * order until one matches. An empty cache returns false at once.
     */
    private boolean shouldCaptureUrl(String url) {
        if (captureUrls == null) {
            H5ConfigProvider configProvider = H5Utils.getProvider(H5ConfigProvider.class.getName());
            if (configProvider != null) {
                captureUrls = configProvider.getConfigJSONArray("h5_openCaptureUrls");
            }
            if (captureUrls == null) {
                captureUrls = new JSONArray();
            }
        }
        if (captureUrls.isEmpty()) {
            return false;
        }
        String cleanUrl = H5Utils.getCleanUrl(url);
        for (int i = 0; i < captureUrls.size(); i++) {
            if (H5PatternHelper.matchRegex(captureUrls.getString(i), cleanUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The switch is consulted only in debug builds. Example: enableSPDY absent or true gives
     * false; stored as false gives true; missing preferences give false.
     */
    private boolean isSpdyDisabled() {
        boolean disableSpdy = true;
        SharedPreferences preferences =
                H5Utils.getContext().getSharedPreferences("h5_switchcontrol", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.getBoolean("enableSPDY", true)) {
                disableSpdy = false;
            }
        } else {
            disableSpdy = false;
            H5Log.d(TAG, "disableSpdyByScanQRCode preferences == null");
        }
        H5Log.d(TAG, "disableSpdyByScanQRCode disableSpdy : " + disableSpdy);
        return disableSpdy;
    }

    /**
     * The config string is parsed as a JSON array and the appId must be an exact element; an
     * unparseable or empty config gives false.
     */
    private boolean isAlipayNetApp(String appId) {
        String alipayNetIds = H5Environment.getConfigWithProcessCache("h5_httpRequest_useAlipayNetAppList");
        JSONArray array = H5Utils.parseArray(alipayNetIds);
        boolean contain  = false;
        if (array != null && array.contains(appId)) {
            contain = true;
        }
        return contain;
    }

    @Override
    public void onInitialized() {
    }

    /**
     * The close runs on the URGENT executor so this callback does not block; scheduling errors are
     * only logged.
     */
    public void onFinalized() {
        finalized = true;
        try {
            if (httpClient != null) {
                H5Utils.getExecutor("URGENT").execute(new Runnable() {
                    @Override
                    public void run() {
                        closeHttpClient();
                    }
                });
            }
        } catch (Exception e) {
            H5Log.e(TAG, "exception detail", e);
        }
    }

    /**
     * The id and the task are checked on the calling thread, and only then is the work moved to
     * the RPC executor. A task that has already finished was removed in request's finally block,
     * so aborting it gets INVALID_PARAM. Any throwable from the operation answers error 12 with
     * its message.
     */
    @ActionFilter
    public void operateRequestTask(@BindingApiContext ApiContext context, @BindingRequest final JSONObject jsonObject, @BindingCallback final BridgeCallback callback) {
        int id = H5Utils.getInt(jsonObject, "requestTaskId", -1);
        if (id == -1) {
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
            return;
        }
        final RequestTask task = requestTasks.get(id);
        if (task == null) {
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
            return;
        }
        H5Utils.getExecutor("RPC").execute(new Runnable() {
            @Override public void run() {
                try {
                    handleTaskOperation(jsonObject, callback, task);
                } catch (Throwable throwable) {
                    H5Log.e(TAG, throwable);
                    JSONObject res = new JSONObject();
                    res.put("error", 12);
                    res.put("errorMessage", throwable.getMessage());
                    callback.sendJSONResponse(res);
                }
            }
        });
    }

    /**
     * Only "abort" is acted on; another non-empty operationType returns without answering the
     * callback.
     */
    private void handleTaskOperation(JSONObject jsonObject, BridgeCallback callback, RequestTask task) {
        if (jsonObject == null) {
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
            return;
        }
        String operationType = H5Utils.getString(jsonObject, "operationType");
        if (TextUtils.isEmpty(operationType)) {
            callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
        } else if (TextUtils.equals(operationType, "abort")) {
            try {
                // A second abort, or one after the body was read, is refused with UNKNOWN_ERROR.
                if (task.abort.get() || !task.canAbort.get()) {
                    callback.sendBridgeResponse(BridgeResponse.UNKNOWN_ERROR);
                    return;
                }

                // The flag is set before the cancel calls. executeRequest checks it before and
                // after publishing the request, so an abort that lands before the send skips the
                // send entirely, without sending any response, and a later one cancels it.
                task.abort.set(true);

                // Both fields are read through volatile and may still be null when the abort
                // lands, so each is cancelled only if present.
                if (task.request != null) {
                    task.request.abort();
                }

                if (task.requestProxy != null) {
                    task.requestProxy.cancel("abort");
                }
                callback.sendBridgeResponse(BridgeResponse.SUCCESS);
            } catch (Exception exception) {
                H5Log.e(TAG,"exception detail", exception);
                sendFailed(12,exception.getMessage(), callback);
                H5LogUtil.logNebulaTech(H5LogData.seedId(TAG).param4().add("executeException", exception));
            }
        }
    }
    /**
     * One per in-flight request, shared between the RPC thread running executeRequest and the
     * thread handling abort, hence the atomics and volatile fields.
     */
    static class RequestTask{
        public RequestTask(int id) {
            this.id = id;
        }
        final int id;
        /**
         * Set once by an accepted abort and read by executeRequest before and after the request is
         * published.
         */
        final AtomicBoolean abort = new AtomicBoolean(false);
        /**
         * Cleared once the response body is read, closing the window in which abort is accepted.
         */
        final AtomicBoolean canAbort = new AtomicBoolean(true);
        volatile HttpUriRequest request;
        volatile H5HttpUrlRequest requestProxy;
    }

    /**
     * extInfo carries the app's ext info stack only when the page and its context exist. Each
     * HttpRequestResponseHandlePoint extension bound to the page gets url, body and extInfo, and
     * any Throwable is logged so handler failures never reach the page.
     */
    private void notifyResponseHandlers(INebulaPage iNebulaPage, String url, String body) {
        try {
            JSONObject extInfo = new JSONObject();
            if (iNebulaPage != null && iNebulaPage.getContext() != null) {
                extInfo.put("appExtInfoStack", H5WalletWrapper.getMicroApplication(iNebulaPage.getContext()).getMicroApplicationContext().getAppExtInfoStack());
            }

            ExtensionPoint.as(HttpRequestResponseHandlePoint.class)
                    .extensionManager(Nebula.getService()
                            .getExtensionManager())
                    .node(iNebulaPage)
                    .create()
                    .onHandleResponse(url, body, extInfo);
        } catch (Throwable e) {
            H5Log.e(TAG, "onHandleResponse: ", e);
        }

    }

    @ActionFilter
    public void request(@BindingApiContext final ApiContext apiContext, @BindingRequest final JSONObject jsonObject,
            @BindingCallback final BridgeCallback callback,
            @BindingNode(App.class) final App app, @BindingNode(Page.class) final Page page, @BindingId String bindId) {
        RVLogger.d(TAG, "request run in TinyAppRequestExtension");
        // The resolver treats the interceptors' results as an OR: [false, true] resolves to true
        // and the request stops, [false, false] lets it continue, and a null list resolves to
        // true. An intercepting extension must answer the callback itself.
        final TinyAppRequestPoint requestPoint = ExtensionPoint.as(TinyAppRequestPoint.class).node(app).resolve(new ResultResolver() {
            @Override
            public Object resolve(List actionlist) {
                if (actionlist != null) {
                    for (int i = 0; i < actionlist.size(); i++) {
                        if ((Boolean) actionlist.get(i)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
        }).create();
        boolean flag = requestPoint.shouldInterceptRequest(app, jsonObject, callback);
        H5Log.d(TAG, "shouldInterceptRequest" + flag);
        if (flag) {
            return;
        }

        // A missing url is rejected with error 2 before the task map is touched.
        final String url = JSONUtils.getString(jsonObject, "url");
        if (TextUtils.isEmpty(url)) {
            JSONObject res = new JSONObject();
            res.put("error", 2);
            res.put("errorMessage", "invalid parameter!");
            res.put("signature", "N28002003");
            callback.sendJSONResponse(res);
            return;
        }
        String appId = TinyAppParamUtils.getAppId(app.getStartParams());
        // A request disabled by ConfigCenter is answered with SUCCESS and never sent.
        if (ConfigCenter.disableRequest(appId, url, "request")) {
            callback.sendBridgeResponse(BridgeResponse.SUCCESS);
            return;
        }

        // The task id is required because abort calls find the request by it.
        final int taskId = JSONUtils.getInt(jsonObject, "requestTaskId", -1);
        if (taskId == -1) {
            JSONObject res = new JSONObject();
            res.put("error", 2);
            res.put("errorMessage", "invalid parameter!");
            res.put("signature", "N28002004");
            callback.sendJSONResponse(res);
            return;
        }

        // An id still in flight is rejected with the same error, so each live id maps to one task.
        if (requestTasks.containsKey(taskId)) {
            JSONObject res = new JSONObject();
            res.put("error", 2);
            res.put("errorMessage", "invalid parameter!");
            res.put("signature", "N28002004");
            callback.sendJSONResponse(res);
            return;
        }

        final RequestTask task = new RequestTask(taskId);
        requestTasks.put(taskId, task);

        // Runs off the bridge thread. The finally block frees the id for reuse whether the request
        // succeeded, failed or was aborted, and any throwable escaping executeRequest answers
        // error 12.
        H5Utils.getExecutor("RPC").execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executeRequest(apiContext, app, page, jsonObject, task, url, callback);
                } catch (Throwable throwable) {
                    H5Log.e(TAG, throwable);
                    sendFailed(12, throwable.getMessage(), callback);
                } finally {
                    requestTasks.remove(task.id);
                    RVLogger.d(TAG, "request run in TinyAppRequestExtension");
                }
            }
        });
    }

    /**
     * Sends only error and errorMessage, with no status, headers or signature. The callback must
     * be non-null.
     */
    static void sendFailed(int error, String errorMessage, BridgeCallback callback) {
        JSONObject res = new JSONObject();
        res.put("error", error);
        res.put("errorMessage", errorMessage);
        callback.sendJSONResponse(res);
    }

    /**
     * No permission object is attached to this extension.
     */
    @Override
    public Permission permit() {
        return null;
    }

}
