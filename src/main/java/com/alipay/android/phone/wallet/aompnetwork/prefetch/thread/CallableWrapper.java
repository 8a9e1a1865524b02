/*
 * Runs a wrapped Callable for RpcThreadPoolImpl and, after it returns its result, asks the pool to
 * drop that callable's request-id, future and callable entries.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.thread;

import java.util.concurrent.Callable;

public class CallableWrapper<T> implements Callable<T> {

    private RpcThreadPoolImpl threadPool;

    private Callable callable;

    public CallableWrapper(RpcThreadPoolImpl threadPool, Callable<T> callable) {
        this.threadPool = threadPool;
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        T result = (T) callable.call();

        threadPool.removeCallable(callable);

        return  result;
    }
}
