/*
 * Runs one prefetch task as a blocking RPC through the framework's SimpleRpcService. It copies the
 * task builder's headers onto the invoke context, sends the operationType with requestData as a
 * JSON string, and wraps the reply and response headers as {header, resData}. Every Throwable from
 * the call is turned into {error, errorMessage}, and success is set to true in both cases, so
 * callers tell errors apart by the result's keys.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import com.alibaba.ariver.jsapi.rpc.RpcExceptionHandleProxy;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcResponse;
import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPRpcResponse;
import com.alipay.android.phone.wallet.aompnetwork.api.RpcService;
import com.alipay.android.phone.wallet.aompnetwork.api.Task;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;
import com.alipay.android.phone.wallet.aompnetwork.request.util.AOMPNetworkUtils;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.ext.SimpleRpcService;
import com.alipay.mobile.nebulaappproxy.api.H5AppProxyUtil;
import com.alipay.mobile.nebulax.integration.mpaas.R;

import java.util.Map;

public class RpcServiceImpl implements RpcService {

    private final String logTag = "RpcServiceImpl";

    @Override
    public AOMPRpcResponse rpcCall(Task task) {
        // This cast is outside the try, so a Task that is not a TaskImpl throws ClassCastException
        // to the caller.
        TaskImpl taskImpl = (TaskImpl) task;
        AOMPRpcResponse response = new AOMPRpcResponse();
        try {
            RVLogger.d(logTag, "开始发起预加载请求");
            com.alipay.mobile.framework.service.common.RpcService rpcService = (com.alipay.mobile.framework.service.common.RpcService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(com.alipay.mobile.framework.service.common.RpcService.class.getName());
            SimpleRpcService simpleRpcService = rpcService.getRpcProxy(SimpleRpcService.class);
            RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(simpleRpcService);
            // Request headers are set on the context tied to this proxy before the call, and
            // response headers are read from the same context afterwards.
            rpcInvokeContext.setRequestHeaders(taskImpl.getBuilder().getRequestHeaders());
            String result = simpleRpcService.executeRPC(taskImpl.getBuilder().operationType, taskImpl.getBuilder().requestData.toJSONString(), null);
            Map headers = rpcInvokeContext.getResponseHeaders();
            RVRpcResponse rvRpcResponse = new RVRpcResponse(headers, result, "");
            String responseString = (String) rvRpcResponse.getResponse();
            JSONObject responseObject = JSONUtils.parseObject(responseString);
            JSONObject rpcResponse = new JSONObject();
            // When the reply does not parse to a JSON object, the raw string goes into resData
            // after handleSpecialCharacters; otherwise the parsed object is used.
            if (responseObject == null) {
                rpcResponse.put("resData", AOMPNetworkUtils.handleSpecialCharacters(responseString));
                rpcResponse.put("header", AOMPNetworkUtils.getHeaderJSONObject(rvRpcResponse.getHeaders()));
            } else {
                rpcResponse.put("header", AOMPNetworkUtils.getHeaderJSONObject(rvRpcResponse.getHeaders()));
                rpcResponse.put("resData", responseObject);
            }
            response.setSuccess(true);
            response.setResult(rpcResponse);
        } catch (Throwable throwable) {
            RVLogger.e(logTag, "getPreFetchRPC jsapi" + throwable);
            RpcExceptionHandleProxy exceptionProxy = RVProxy.get(RpcExceptionHandleProxy.class);
            // An RpcException thrown as it is stands for its own cause.
            Throwable cause = throwable instanceof RpcException ? throwable : throwable.getCause();
            JSONObject errorObj;
            // Any other exception with no cause is reported as error 10.
            if (cause == null) {
                errorObj = new JSONObject();
                errorObj.put("error", 10);
                errorObj.put("errorMessage", "网络繁忙或未连接");
                response.setSuccess(true);
                response.setResult(errorObj);
            } else {
                int errorCode;
                String errorMessage;
                if (cause instanceof RpcException) {
                    RpcException rpcException = (RpcException) cause;
                    errorCode = rpcException.getCode();
                    errorMessage = rpcException.getMsg();
                    // Codes below 1000 get the localized generic message in place of the server's
                    // text. For example, code 3 keeps its number but not its message.
                    if (errorCode < 1000) {
                        // 系统异常
                        errorMessage = H5AppProxyUtil.getResources().getString(R.string.h5_error_message);
                    }
                    // 1002 is reported as 100201 only when the builder's disableLimitView is set.
                    if (errorCode == 1002 && taskImpl.getBuilder().disableLimitView) {
                        errorCode = 100201;
                    }
                } else if (cause instanceof InterruptedException) {
                    errorCode = 11;
                    errorMessage = cause.toString();
                } else {
                    // Any other cause, such as a wrapped IOException, becomes error 10 with a
                    // generic message.
                    errorMessage = "未知错误";
                    errorCode = 10;
                }
                errorObj = new JSONObject();
                errorObj.put("error", errorCode);
                errorObj.put("errorMessage", errorMessage);
                response.setSuccess(true);
                response.setResult(errorObj);
            }
        }
        RVLogger.d(logTag, "rpc请求完成");
        return response;
    }
}
