/*
 * Implements RVRpcProxy on top of the framework's RpcService, looked up through AompNetworkTool on
 * each call. Proxy getters fetch a typed proxy and, when a config is given, apply it to that
 * proxy's RpcInvokeContext through NXRpcHelper.setRpcConfig with no page. sendSimpleRpc does the
 * same for a SimpleRpcService proxy, passing the caller's node as the page, and returns its result
 * together with the context's response headers. Failures are rethrown as RVRpcException: an
 * RpcException keeps its cause and code, and anything else gets code -1.
 */
package com.alipay.android.phone.wallet.aompnetwork.rpc;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.kernel.api.node.Node;
import com.alibaba.ariver.kernel.common.rpc.RVRpcConfig;
import com.alibaba.ariver.kernel.common.rpc.RVRpcException;
import com.alibaba.ariver.kernel.common.rpc.RVRpcProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcResponse;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alipay.android.phone.wallet.aompnetwork.util.AompNetworkTool;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.framework.service.ext.SimpleRpcService;

import java.util.Map;

public class NXRpcImpl implements RVRpcProxy {
    public <T> T getPBRpcProxy(Class<T> rpcProxyClazz) {
        return getPBRpcProxy(rpcProxyClazz, null);
    }

    /**
     * The config is bound to the invoke context of this particular proxy, so it affects calls made
     * through the returned object.
     */
    public <T> T getPBRpcProxy(Class<T> rpcProxyClazz, RVRpcConfig config) {
        if(rpcProxyClazz == null){
            RVLogger.e("NXRpcImpl","getPBRpcProxy rpcProxyClazz is null");
        }
        try {
            RpcService rpcService = AompNetworkTool.findServiceByInterface(RpcService.class.getName());
            T rpcProxy = rpcService.getPBRpcProxy(rpcProxyClazz);
            RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpcProxy);
            if (config != null) {
                NXRpcHelper.setRpcConfig(null, rpcInvokeContext, config);
            }
            return rpcProxy;
        } catch (RpcException e) {
            throw new RVRpcException(e.getCause(), e.getCode());
        } catch (Throwable t) {
            throw new RVRpcException(t, -1);
        }
    }

    public <T> T getRpcProxy(Class<T> rpcProxyClazz) {
        return getRpcProxy(rpcProxyClazz, null);
    }

    public <T> T getRpcProxy(Class<T> rpcProxyClazz, RVRpcConfig config) {
        if(rpcProxyClazz == null){
            RVLogger.e("NXRpcImpl","getRpcProxy rpcProxyClazz is null");
        }
        try {
            RpcService rpcService = AompNetworkTool.findServiceByInterface(RpcService.class.getName());
            T rpcProxy = rpcService.getRpcProxy(rpcProxyClazz);
            RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpcProxy);
            if (config != null) {
                NXRpcHelper.setRpcConfig(null, rpcInvokeContext, config);
            }
            return rpcProxy;
        } catch (RpcException e) {
            throw new RVRpcException(e.getCause(), e.getCode());
        } catch (Throwable t) {
            throw new RVRpcException(t, -1);
        }
    }

    /**
     * Returns an RVRpcResponse whose body type follows the request: raw bytes in give raw bytes
     * out, Base64 text in gives Base64 text out, and JSON text in gives the string the service
     * returns.
     */
    public RVRpcResponse sendSimpleRpc(Node context, boolean isPBRpc, String operationType, RVRpcConfig config, Object requestData, Map<String, String> extReq) {
        if(TextUtils.isEmpty(operationType)){
            RVLogger.e("NXRpcImpl","sendSimpleRpc operationType is empty");
        }
        try {
            RpcService rpcService = AompNetworkTool.findServiceByInterface(RpcService.class.getName());
            RVLogger.d("NXRpcImpl", "got rpcService: " + rpcService.getClass().getName());
            SimpleRpcService simpleRpcService = rpcService.getRpcProxy(SimpleRpcService.class);
            RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(simpleRpcService);
            // The node is cast to Page only when a config is present. A node of another type then
            // fails the cast and is rethrown with code -1.
            if (config != null) {
                NXRpcHelper.setRpcConfig((Page) context, rpcInvokeContext, config);
            }
            Object responseData;
            if (isPBRpc) {
                try {
                    // Byte arrays go to the service unchanged. Any other request object is cast to
                    // String and treated as Base64, and the reply bytes are encoded back with the
                    // same flags.
                    if (byte[].class.isAssignableFrom(requestData.getClass())) {
                        responseData = simpleRpcService.executeRPC(operationType, (byte[]) requestData, extReq);
                    } else {
                        byte[] baseParam = Base64.decode((String) requestData, Base64.DEFAULT);
                        byte[] results = simpleRpcService.executeRPC(operationType, baseParam, extReq);
                        responseData = Base64.encodeToString(results, Base64.DEFAULT);
                    }
                } catch (IllegalArgumentException e) {
                    // Text that is not Base64 fails like any other error, with code -1.
                    RVLogger.e("NXRpcImpl", e);
                    throw e;
                }
            } else {
                String requestString = (String) requestData;
                // An empty or null JSON request is sent as "[{}]".
                requestString = TextUtils.isEmpty(requestString) ? "[{}]" : requestString;
                responseData = simpleRpcService.executeRPC(operationType, requestString, extReq);
            }
            // Headers are read from the same invoke context after the call returns, so they belong
            // to this request.
            Map<String, String> responseHeaders = rpcInvokeContext.getResponseHeaders();
            return new RVRpcResponse(responseHeaders, responseData, "");
        } catch (RpcException e) {
            RVLogger.e("NXRpcImpl","sendSimpleRpc " + operationType + " exception! code: " + e.getCode(), e.getCause());
            throw new RVRpcException(e.getCause(), e.getCode());
        } catch (Throwable t) {
            throw new RVRpcException(t, -1);
        }
    }

    /**
     * Behaves exactly like sendSimpleRpc, with the same arguments, result and exceptions.
     */
    public RVRpcResponse sendSimpleRpcJsapi(Node context, boolean isPBRpc, String operationType, RVRpcConfig config, Object requestData, Map<String, String> extReq) {
        return sendSimpleRpc(context, isPBRpc, operationType, config, requestData, extReq);
    }
}
