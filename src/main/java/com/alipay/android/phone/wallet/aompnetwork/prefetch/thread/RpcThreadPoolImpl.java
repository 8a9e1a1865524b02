/*
 * Runs prefetch RPC tasks on the framework's URGENT executor and keeps an index of tasks in
 * flight, so a later caller can look up a task's Future by request id. submitRpcTask submits a
 * CallableWrapper and records three links: request id to future, future to request id, and the
 * caller's callable to future. When the wrapped callable returns, the wrapper calls removeCallable
 * on the worker thread. removeCallable follows callable to future to id and deletes all three
 * entries. The map methods are synchronized on this pool because registration and removal happen
 * on different threads.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.thread;

import android.support.v4.util.ArrayMap;

import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcThreadPool;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;
import com.alipay.mobile.framework.service.common.TaskScheduleService;
import com.alipay.mobile.nebula.util.H5Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class RpcThreadPoolImpl implements PreRpcThreadPool<TaskImpl> {

    private final String tag = "RpcThreadPoolImpl";

    private ArrayMap<String, Future> requestFutures;
    private ArrayMap<Future, String> futureRequestIds;
    private ArrayMap<Callable, Future> callableFutures;

    private ThreadPoolExecutor executor;

    public RpcThreadPoolImpl() {
        setup();
    }

    //交给全局线程池执行
    @Override
    public void executeRpcTask(Runnable task) {
        executor.execute(task);
    }

    @Override
    public synchronized Future getRpcFuture(String id) {
        // Returns null for an unknown id. It also returns null once the task's callable has
        // returned, because the wrapper removes the entries before its Future completes.
        return requestFutures.get(id);
    }

    public synchronized void removeCallable(Callable callable) {

        Future future = callableFutures.remove(callable);

        String reqId = futureRequestIds.remove(future);

        requestFutures.remove(reqId);
    }

    @Override
    public void setup() {

        futureRequestIds = new ArrayMap<>();
        requestFutures = new ArrayMap<>();
        callableFutures = new ArrayMap<Callable, Future>();
        TaskScheduleService taskScheduler = (TaskScheduleService) H5Utils.findServiceByInterface(TaskScheduleService.class.getName());
        //使用URGENT级别的线程池
        executor = taskScheduler.acquireExecutor(TaskScheduleService.ScheduleType.URGENT);
        // Submissions go straight to the URGENT executor, with no queue that holds their results.
        // executeRpcTask posts there too and is never tracked in the maps.

    }

    @Override
    public synchronized Future submitRpcTask(TaskImpl task, Callable callable) {

        Future future = null;
        String reqId = task.getRequestId();

        // A request id that is already in flight is not submitted again, and the caller gets null
        // instead of the existing Future.
        if (requestFutures.get(reqId) != null) {
            RVLogger.d(tag, "duplicate task id");
        } else {

            CallableWrapper callableWrapper = new CallableWrapper(this, callable);

            future = executor.submit(callableWrapper);

            requestFutures.put(reqId, future);

            futureRequestIds.put(future, reqId);

            callableFutures.put(callable, future);
        }

        return future;
    }
}
