/*
 * Represents one prefetch request. It derives a request id from its builder, picks an executor
 * from the builder's action, and gives executors the result callback and the cache-record factory.
 * Nothing runs until apply is called. A PreFetch task starts an asynchronous RPC that fills
 * MemoryCache; a Get task answers from the cache, from a pending prefetch or from a direct call.
 * Both executors report back through callBack.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.task;

import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcPO;
import com.alipay.android.phone.wallet.aompnetwork.api.Task;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.extension.PreNetworkTaskBuilder;
import com.alipay.android.phone.wallet.aompnetwork.request.util.AOMPNetworkUtils;

public class TaskImpl implements Task {
    private final String logTag = "TaskImpl";
    private PreNetworkTaskBuilder builder;
    private String requestId;
    private Executor executor;

    /**
     * The id is the operation type followed by the stamp of a one-element JSONArray. That array
     * holds checkParams, or orignalParams when checkParams is null. With neither, an operation
     * type "a.b" gives the id "a.b", so all such tasks share one cache entry and one pending
     * future. checkParams wins, so tasks with equal checkParams share an id even when
     * orignalParams differ.
     */
    public TaskImpl(PreNetworkTaskBuilder builder) {

        StringBuilder sb = new StringBuilder();
        sb.append(builder.operationType);
        if (builder.checkParams != null) {
            JSONArray array = new JSONArray();
            array.add(builder.checkParams);
            sb.append(AOMPNetworkUtils.getArrayStamp(array));
        } else if (builder.orignalParams != null) {
            JSONArray array = new JSONArray();
            array.add(builder.getOrignalParams());
            sb.append(AOMPNetworkUtils.getArrayStamp(array));
        }
        this.requestId = sb.toString();
        this.builder = builder;
    }

    /**
     * Actions other than PreFetch and Get leave executor null, and apply then does nothing. Any
     * Throwable from execute is logged, not rethrown, and the start log line prints only after
     * execute returns normally.
     */
    public void apply() {
        if (builder.getAction() == PreNetworkTaskBuilder.AOMPPreFetchAction.PreFetch) {
            executor = new PreRpcExecutor(this);
        } else if (builder.getAction() == PreNetworkTaskBuilder.AOMPPreFetchAction.Get) {
            executor = new GetPreRpcExecutor(this);
        }

        try {
            if (executor != null) {
                executor.execute();
                RVLogger.d(logTag, "mExecutor = " + executor + "，开始执行 execute");
            }
        } catch (Throwable throwable) {
            RVLogger.e(logTag, "task execute error", throwable);
        }
    }

    /**
     * Without a registered callback the result is dropped and only the log line remains.
     */
    public void callBack(JSONObject jsonObject, boolean prefetch) {
        if (builder.aompGetPreFetchDataCallback != null) {
            builder.aompGetPreFetchDataCallback.callBack(jsonObject, prefetch);
        }
        RVLogger.d(logTag, "prefetch jsapi callback，prefetch =  " + prefetch);
    }

    public PreRpcPO createPO(JSONObject responseResult) {
        // The creation time comes from PreRpcManager's server time, not System.currentTimeMillis.
        long currentTimeMillis = PreRpcManager.getInstance().getServerTime();
        PreRpcPO rpcPO = PreRpcPO.create()
                .setResponse(responseResult).setCreateTime(currentTimeMillis)
                .setOperationType(builder.operationType).setRequestId(requestId)
                .setCachePolicy(builder.cachePolicy).setBizType(builder.getBizType())
                .setCacheTime(builder.cacheTime);
        // The origin param is set only when requestData exists; otherwise the PO leaves it unset.
        if (builder.requestData != null) {
            rpcPO.setOriginParam(builder.requestData.toJSONString());
        }
        return rpcPO;
    }

    public String getRequestId() {
        return requestId;
    }

    public PreNetworkTaskBuilder getBuilder() {
        return builder;
    }

    /**
     * requestId is not recomputed, so it still reflects the builder passed to the constructor.
     */
    public void setBuilder(PreNetworkTaskBuilder builder) {
        this.builder = builder;
    }
}
