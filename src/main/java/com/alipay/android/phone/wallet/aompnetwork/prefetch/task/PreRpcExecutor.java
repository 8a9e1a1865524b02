/*
 * Runs a prefetch RPC off the caller's thread. onExecute submits a Callable to the PreRpcManager
 * thread pool together with the task. The Callable makes the call, stores a successful result in
 * MemoryCache under the request id and notifies the optional prefetch callback. GetPreRpcExecutor
 * looks up pending futures by request id and reads their JSONObject value.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.task;

import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPRpcResponse;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcPO;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.cache.MemoryCache;

import java.util.concurrent.Callable;

public class PreRpcExecutor extends Executor {

    public final String TAG = "PreRpcExecutor";

    public PreRpcExecutor(TaskImpl task) {
        super(task);
    }

    /**
     * This always returns the RPC result. Caching, clearing the running mark and the callback
     * happen only when the call succeeded and MemoryCache still reports the task as running.
     * Otherwise the result reaches only whoever holds the future, and later reads find no cache
     * entry.
     */
    private JSONObject prefetchAndCache(TaskImpl task) {

        RVLogger.d(TAG, "预加载触发的任务" + " requestId = " + task.getRequestId());

        AOMPRpcResponse aompRpcResponse = PreRpcManager.getInstance().getRpcService().rpcCall(task);

        if (aompRpcResponse.isSuccess() && MemoryCache.getInstance().isCurrentRunningTaskExists(task)) {
            // The PO records server time, cache policy and cache time, which later reads use;
            // policy 1 entries are removed on first read.
            PreRpcPO preRpcPO = task.createPO(aompRpcResponse.getResult());
            MemoryCache.getInstance().put(task.getRequestId(), preRpcPO);

            MemoryCache.getInstance().removeRunningTask(task);

            RVLogger.d(TAG, "preFetchNetwork put memoryCache");

            AOMPPreFetchService.AOMPPreFetchNetworkCallback callback = task.getBuilder().getAOMPPreFetchNetworkCallback();

            if (callback != null) {
                // The callback receives the operation type and the raw result after the entry is
                // already cached.
                callback.onResult(task.getBuilder().operationType, aompRpcResponse.getResult());
                RVLogger.d(TAG, "preFetchNetwork task callback");
            }
        }

        return aompRpcResponse.getResult();
    }

    @Override
    public void onExecute(final TaskImpl task) {

        // onExecute returns right after submitting; the Callable's return value becomes the
        // future's result.
        PreRpcManager.getInstance().getPreRpcThreadPool().submitRpcTask(task, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return prefetchAndCache(task);
            }
        });
    }
}
