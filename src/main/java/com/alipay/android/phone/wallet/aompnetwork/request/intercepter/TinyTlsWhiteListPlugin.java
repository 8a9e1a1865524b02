/*
 * For pages whose params mark them as tiny apps, blocks http urls on downloadFile, uploadFile,
 * httpRequest and request, and ws urls on connectSocket, when TinyAppNetSecurityUtils forces SSL
 * for the host app id; a block sends error 20 and consumes the event. The debug exemption returns
 * false directly, and the other unblocked cases, including a missing url or app id, an unparseable
 * url or an exception during the checks, go on to super.interceptEvent.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5UrlHelper;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.utils.TinyappUtils;
import com.alipay.mobile.nebulaappproxy.utils.net.TinyAppNetSecurityUtils;
import com.alipay.mobile.nebulacore.util.TinyAppParamUtils;

public class TinyTlsWhiteListPlugin extends H5SimplePlugin {
    private static final String TAG = "TinyTlsWhiteListPlugin";

    @Override
    public boolean interceptEvent(H5Event event, H5BridgeContext context) {
        if (event != null) {
            try {
                JSONObject param = event.getParam();
                H5Page h5page = event.getH5page();
                // A null page counts as not a tiny app, so its events pass through unchecked.
                boolean isTinyApp = h5page != null ? H5Utils.getBoolean(h5page.getParams(), "isTinyApp", false) : false;
                if (!isTinyApp) {
                    return super.interceptEvent(event, context);
                }
                String url = H5Utils.getString(param, "url");
                // The host app id, not the url, decides whether SSL is forced.
                String appId = TinyAppParamUtils.getHostAppId(event);
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(appId)) {
                    Uri uri = H5UrlHelper.parseUrl(url);
                    if (uri != null) {
                        String scheme = uri.getScheme();
                        if ("downloadFile".equals(event.getAction()) || "uploadFile".equals(event.getAction()) || "httpRequest".equals(event.getAction()) || "request".equals(event.getAction())) {
                            if ("http".equalsIgnoreCase(scheme)) {
                                // Only the two request actions get the debug exemption; http
                                // downloads and uploads are checked without it.
                                if ("httpRequest".equals(event.getAction()) || "request".equals(event.getAction())) {
                                    boolean ignoreHttpRequestDomain = H5Utils.getBoolean(h5page.getParams(), "ignoreHttpReqPermission", false);
                                    boolean isDebug = TinyappUtils.isDebugVersion(h5page);
                                    H5Log.d(TAG, "request http check ignoreHttpRequestDomain: " + ignoreHttpRequestDomain + " debug: " + isDebug);
                                    // Both the ignoreHttpReqPermission page flag and a debug
                                    // version are needed; the event is then not intercepted by
                                    // this plugin.
                                    if (ignoreHttpRequestDomain && isDebug) {
                                        H5Log.d(TAG, "request can use http becuase ignore http request permission.");
                                        return false;
                                    }
                                }
                                if (TinyAppNetSecurityUtils.isForceUseSSL(appId)) {
                                    JSONObject errorParam = new JSONObject();
                                    errorParam.put("error", 20);
                                    errorParam.put("errorMessage", "请求url不支持http,请使用https");
                                    errorParam.put("signature", "N28020001");
                                    context.sendBridgeResult(errorParam);
                                    return true;
                                }
                            }
                        } else if ("connectSocket".equals(event.getAction()) && "ws".equalsIgnoreCase(scheme) && TinyAppNetSecurityUtils.isForceUseSSL(appId)) {
                            context.sendError(20, "请求url不支持ws,请使用wss");
                            return true;
                        }
                    }
                }
            } catch (Throwable e) {
                H5Log.e(TAG, e);
            }
        }
        return super.interceptEvent(event, context);
    }

    @Override
    public void onPrepare(H5EventFilter filter) {
        super.onPrepare(filter);
        filter.addAction("downloadFile");
        filter.addAction("uploadFile");
        filter.addAction("httpRequest");
        filter.addAction("connectSocket");
        filter.addAction("h5PageShouldLoadUrl");
        filter.addAction("request");
    }
}
