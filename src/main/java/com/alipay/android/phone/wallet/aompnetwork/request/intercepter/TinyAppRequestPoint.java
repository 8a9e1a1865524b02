package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.fastjson.JSONObject;

/**
 * Extension point asked before a request is sent; true means the extension answered it.
 */
public interface TinyAppRequestPoint {
    /**
     * Boxed, so an extension may also return null.
     */
    Boolean shouldInterceptRequest(App app, JSONObject params, BridgeCallback callback);
}
