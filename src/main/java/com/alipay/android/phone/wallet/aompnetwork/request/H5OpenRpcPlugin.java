/*
 * Serves the openRpc bridge action. An event whose operationType appears in the
 * h5_openRpcWhiteList config is run as an H5RpcRequest on the shared RPC executor, and every other
 * openRpc event is answered with an error. Other actions fall through to H5SimplePlugin.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.api.config.H5ConfigServiceWrap;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5RpcRequest;

import java.util.concurrent.ExecutorService;

/**
 * 只允许白名单中的operationType调用openRpc
 */
public class H5OpenRpcPlugin extends H5SimplePlugin {
    @Override
    public void onPrepare(H5EventFilter filter) {
        super.onPrepare(filter);
        filter.addAction("openRpc");
    }

    @Override
    public boolean handleEvent(H5Event event, H5BridgeContext context) {
        boolean handler = false;
        if ("openRpc".equals(event.getAction())) {
            handleOpenRpc(event, context);
            handler = true;
        } else {
            handler = super.handleEvent(event, context);
        }
        return handler;
    }

    private void handleOpenRpc(H5Event event, H5BridgeContext bridgeContext) {
        String operationType = H5Utils.getString(event.getParam(), "operationType");
        // A missing or empty operationType gets INVALID_PARAM through sendError, unlike the
        // permission failure below, which is sent as an ordinary bridge result.
        if (TextUtils.isEmpty(operationType)) {
            bridgeContext.sendError(event, H5Event.Error.INVALID_PARAM);
            return;
        }

        String openRpcStr = H5ConfigServiceWrap.getConfig("h5_openRpcWhiteList");
        // The config must be a JSON array of strings, matched exactly and case-sensitively. An
        // absent or empty config, or an empty array, denies every operationType.
        if (!TextUtils.isEmpty(openRpcStr)) {
            JSONArray openRpcList = H5Utils.parseArray(openRpcStr);
            if (openRpcList != null && !openRpcList.isEmpty()) {
                for (int i = 0; i < openRpcList.size(); i++) {
                    if (TextUtils.equals(operationType, openRpcList.getString(i))) {
                        // The third constructor argument is true here, whereas the ordinary rpc in
                        // H5RpcPlugin passes false.
                        H5RpcRequest request = new H5RpcRequest(event, bridgeContext, true);
                        ExecutorService executor = H5Utils.getExecutor("RPC");
                        executor.execute(request);
                        return;
                    }
                }
            }
        }
        JSONObject recallError = new JSONObject();
        recallError.put("error", 4);
        recallError.put("errorMessage", "接口无权限");
        bridgeContext.sendBridgeResult(recallError);
    }
}
