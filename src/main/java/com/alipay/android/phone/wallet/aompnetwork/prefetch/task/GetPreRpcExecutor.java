/*
 * Answers a front-end read for prefetched data by request id, from one of three sources: a
 * PreRpcPO in MemoryCache, a prefetch RPC still pending in the PreRpcManager thread pool, or a
 * fresh direct RPC made here. Every answer goes through task.callBack. The flag is true for a
 * cache hit, for any wait on a pending prefetch that returns normally (even with a null result)
 * and for the no-wait placeholder. It is false for a direct call and for a wait that throws. The
 * work runs on the caller's thread, so both the direct call and the wait block it.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.task;

import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPRpcResponse;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcPO;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.cache.MemoryCache;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetPreRpcExecutor extends Executor {

    public final String TAG = "GetPreRpcExecutor";

    public GetPreRpcExecutor(TaskImpl task) {
        super(task);
    }

    @Override
    public void onExecute(final TaskImpl task) {
        RVLogger.d(TAG, "前端请求真实参数" + " requestId = " + task.getRequestId());

        // The key is the id TaskImpl builds from the operation type plus a params stamp, so a read
        // matches a prefetch only when both builders produce the same id.
        PreRpcPO po = MemoryCache.getInstance().get(task.getRequestId());

        if (po != null) {

            // Policy 1 makes the entry single-use: it is dropped before this read is answered.
            // Other policies keep it for later reads.
            if (po.getCachePolicy() == 1) {
                RVLogger.d(TAG, "预加载策略为1，删除使用过的缓存");
                MemoryCache.getInstance().remove(task.getRequestId());
            }

            // A cache hit answers without waiting, which is why the event below reports a time of
            // "0".
            task.callBack(po.getResponse(), true);

            RVLogger.d(TAG, "预加载，取数据，命中缓存");

            // Event fields come from the stored PO, so they carry the values recorded when the
            // prefetch ran, not this read's builder values.
            AntEvent.Builder eventBuilder = new AntEvent.Builder();
            eventBuilder.setEventID("1010520");
            eventBuilder.setBizType("middle");
            eventBuilder.setLoggerLevel(2);
            eventBuilder.addExtParam("bizType", po.getBizType());
            eventBuilder.addExtParam("api", po.getOperationType());
            eventBuilder.addExtParam("time", "0");
            eventBuilder.addExtParam("action", "hitCache");
            eventBuilder.addExtParam("behavior_type", String.valueOf(po.getCachePolicy()));
            AntEvent event = eventBuilder.build();
            event.send();
        } else {

            // 判断现在是否有正在请求的rpc，没有的话就请求
            Future future = PreRpcManager.getInstance().getPreRpcThreadPool().getRpcFuture(task.getRequestId());

            // With no cached entry and no pending future, this read makes its own RPC and waits
            // for it.
            if (future == null) {

                long clickTime = System.currentTimeMillis();

                RVLogger.d(TAG, "没有缓存数据，也没有正在请求的rpc，直接进行请求，并且放入正在请求的operationType");
                // The task is marked as running before the call and unmarked after the callback,
                // so MemoryCache reports it as running for the whole time the call is in flight.
                MemoryCache.getInstance().putRunningTask(task);
                AOMPRpcResponse aompRpcResponse = PreRpcManager.getInstance().getRpcService().rpcCall(task);
                // The time covers only the blocking rpcCall; for example, a start at 1000 ms and
                // an end at 1350 ms is reported as "350".
                long timeDiff = System.currentTimeMillis() - clickTime;
                // The result is passed on without checking isSuccess, and the false flag marks it
                // as not coming from a prefetch.
                task.callBack(aompRpcResponse.getResult(), false);
                RVLogger.d(TAG, "直接请求结束，移除掉正在请求的operationType");
                MemoryCache.getInstance().removeRunningTask(task);

                AntEvent.Builder eventBuilder = new AntEvent.Builder();
                eventBuilder.setEventID("1010520");
                eventBuilder.setBizType("middle");
                eventBuilder.setLoggerLevel(2);
                eventBuilder.addExtParam("bizType", task.getBuilder().bizType);
                eventBuilder.addExtParam("api", task.getBuilder().operationType);
                eventBuilder.addExtParam("time", String.valueOf(timeDiff));
                eventBuilder.addExtParam("action", "redirect");
                eventBuilder.addExtParam("behavior_type", String.valueOf(task.getBuilder().getCachePolicy()));
                AntEvent event = eventBuilder.build();
                event.send();
            } else {
                // 等待预请求返回
                if (task.getBuilder().isWait()) {
                    try {

                        RVLogger.d(TAG, "有rpc正在队列中，等待返回");

                        long clickTime = System.currentTimeMillis();
                        // This blocks for up to 30 s. A timeout throws TimeoutException, which
                        // lands in the catch below just as a failed or interrupted future does. So
                        // does a ClassCastException if the future yields something other than a
                        // JSONObject.
                        JSONObject jsonObject = (JSONObject) future.get(30000L, TimeUnit.MILLISECONDS);

                        long timeDiff = System.currentTimeMillis() - clickTime;

                        // A future that completes with null gets the error object, still flagged
                        // true, and is logged as "onLoadingTimeOut".
                        if (jsonObject != null) {
                            RVLogger.d(TAG, "等待请求结果回调");
                            task.callBack(jsonObject, true);

                            AntEvent.Builder eventBuilder = new AntEvent.Builder();
                            eventBuilder.setEventID("1010520");
                            eventBuilder.setBizType("middle");
                            eventBuilder.setLoggerLevel(2);
                            eventBuilder.addExtParam("bizType", task.getBuilder().getBizType());
                            eventBuilder.addExtParam("api", task.getBuilder().operationType);
                            eventBuilder.addExtParam("time", String.valueOf(timeDiff));
                            eventBuilder.addExtParam("action", "onLoading");
                            eventBuilder.addExtParam("behavior_type", String.valueOf(task.getBuilder().getCachePolicy()));
                            AntEvent event = eventBuilder.build();
                            event.send();
                        } else {
                            RVLogger.d(TAG, "等待请求结果回调，为空");

                            // The error object has the same keys and values as the one in the
                            // catch branch; only the flag and the missing event differ.
                            JSONObject errorJson = new JSONObject();
                            errorJson.put("error", "10");
                            errorJson.put("errorMessage", "网络繁忙或未连接");
                            task.callBack(errorJson, true);

                            AntEvent.Builder eventBuilder = new AntEvent.Builder();
                            eventBuilder.setEventID("1010520");
                            eventBuilder.setBizType("middle");
                            eventBuilder.setLoggerLevel(2);
                            eventBuilder.addExtParam("bizType", task.getBuilder().getBizType());
                            eventBuilder.addExtParam("api", task.getBuilder().operationType);
                            eventBuilder.addExtParam("time", String.valueOf(timeDiff));
                            eventBuilder.addExtParam("action", "onLoadingTimeOut");
                            eventBuilder.addExtParam("behavior_type", String.valueOf(task.getBuilder().getCachePolicy()));
                            AntEvent event = eventBuilder.build();
                            event.send();
                        }
                    } catch (Exception e) {
                        RVLogger.d(TAG, "RPC请求错误，在等待返回队列中");

                        // An exception sends the error with flag false and, unlike the other
                        // outcomes, sends no AntEvent.
                        JSONObject errorJson = new JSONObject();
                        errorJson.put("error", "10");
                        errorJson.put("errorMessage", "网络繁忙或未连接");
                        task.callBack(errorJson, false);
                    }
                }
                // 不等待预请求返回，完全抛给前端
                else {
                    RVLogger.d(TAG, "wait 是  false");

                    // The caller gets type "rpc", status 1 and a null fetchedData straight away,
                    // and no event is sent.
                    JSONObject response = new JSONObject();
                    response.put("type", "rpc");
                    response.put("status", 1);
                    response.put("fetchedData", null);

                    task.callBack(response, true);

                }
            }
        }
    }
}
