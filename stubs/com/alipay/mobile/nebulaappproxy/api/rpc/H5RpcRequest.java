// Stand-in for the container host: sends a page's rpc event through the gateway RPC client and answers the page.
package com.alipay.mobile.nebulaappproxy.api.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.framework.service.ext.SimpleRpcService;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.nebula.util.H5Utils;

import java.util.HashMap;
import java.util.Map;

public class H5RpcRequest implements Runnable {
    private final H5Event event;
    private final H5BridgeContext bridgeContext;

    public H5RpcRequest(H5Event event, H5BridgeContext bridgeContext, boolean isOpenRpc) {
        this.event = event;
        this.bridgeContext = bridgeContext;
    }

    /**
     * Answers the parsed result (a body that is no JSON object comes as "resData"), or
     * {error, errorMessage} when the RPC fails.
     */
    @Override
    public void run() {
        JSONObject param = event.getParam();
        Object requestData = param == null ? null : param.get("requestData");
        String data = requestData == null ? "[{}]"
                : requestData instanceof String ? (String) requestData : JSON.toJSONString(requestData);
        JSONObject result;
        try {
            RpcService rpcService = H5Utils.findServiceByInterface(RpcService.class.getName());
            SimpleRpcService simpleRpcService = rpcService.getRpcProxy(SimpleRpcService.class);
            RpcInvokeContext context = rpcService.getRpcInvokeContext(simpleRpcService);
            JSONObject headers = H5Utils.getJSONObject(param, "headers", null);
            if (headers != null) {
                Map<String, String> requestHeaders = new HashMap<>();
                for (String key : headers.keySet()) {
                    requestHeaders.put(key, headers.getString(key));
                }
                context.setRequestHeaders(requestHeaders);
            }
            String response = simpleRpcService.executeRPC(H5Utils.getString(param, "operationType"), data, null);
            result = H5Utils.parseObject(response);
            if (result == null) {
                result = new JSONObject();
                result.put("resData", response);
            }
        } catch (RpcException e) {
            result = new JSONObject();
            result.put("error", e.getCode());
            result.put("errorMessage", e.getMsg());
        }
        bridgeContext.sendBridgeResult(result);
    }
}
