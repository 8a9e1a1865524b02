/*
 * Rejects plain-http request urls for mini-apps that TinyAppNetSecurityUtils marks as forced to
 * SSL, answering with error 20 through the callback and returning true; other schemes and apps not
 * forced to SSL return false.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import android.net.Uri;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.resource.api.models.AppInfoScene;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.nebula.util.H5UrlHelper;
import com.alipay.mobile.nebulaappproxy.utils.net.TinyAppNetSecurityUtils;

public class TinyTlsWhiteListExtension implements TinyAppRequestPoint {
    public void onFinalized() {
    }

    public void onInitialized() {
    }

    @Override
    public Boolean shouldInterceptRequest(App app, JSONObject params, BridgeCallback callback) {
        String url = JSONUtils.getString(params, "url");
        Uri uri = H5UrlHelper.parseUrl(url);
        if (uri != null) {
            // Only the scheme "http", in any case, is checked; https and other schemes pass through.
            if (!"http".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            // The check is skipped only when the start params set ignoreHttpReqPermission and the
            // launch scene is DEBUG; either alone is not enough.
            boolean ignoreHttpRequestDomain = BundleUtils.getBoolean(app.getStartParams(), "ignoreHttpReqPermission", false);
            AppInfoScene appInfoScene = AppInfoScene.extractScene(app.getStartParams());
            if (ignoreHttpRequestDomain && AppInfoScene.DEBUG.equals(appInfoScene)) {
                return false;
            }
            if (!TinyAppNetSecurityUtils.isForceUseSSL(app.getAppId())) {
                return false;
            }
            JSONObject object = new JSONObject();
            object.put("error", 20);
            object.put("errorMessage", "请求url不支持http,请使用https");
            object.put("signature", "N28020001");
            callback.sendJSONResponse(object);
            return true;
        }
        // A url that H5UrlHelper cannot parse is answered with INVALID_PARAM and still counts as
        // intercepted.
        callback.sendBridgeResponse(BridgeResponse.INVALID_PARAM);
        return true;
    }
}
