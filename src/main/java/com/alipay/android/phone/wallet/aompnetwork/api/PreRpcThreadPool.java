package com.alipay.android.phone.wallet.aompnetwork.api;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs prefetch RPCs and keeps the in-flight future of each request id.
 */
public interface PreRpcThreadPool<T> {
    void executeRpcTask(Runnable task);

    /**
     * The future kept for this request id.
     */
    Future getRpcFuture(String requestId);

    void setup();

    Future submitRpcTask(T task, Callable callable);
}
