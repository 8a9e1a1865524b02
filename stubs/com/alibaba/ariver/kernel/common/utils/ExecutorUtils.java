// Stand-in for the container host: real thread pools, one per name.
package com.alibaba.ariver.kernel.common.utils;

import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorUtils {
    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    public static void execute(ExecutorType type, Runnable runnable) {
        pool(type.name()).execute(runnable);
    }

    /**
     * The pool of the given name, made on first use; its threads are daemons.
     */
    public static ThreadPoolExecutor pool(final String name) {
        ThreadPoolExecutor pool = POOLS.get(name);
        if (pool == null) {
            synchronized (POOLS) {
                pool = POOLS.get(name);
                if (pool == null) {
                    final AtomicInteger count = new AtomicInteger();
                    pool = (ThreadPoolExecutor) Executors.newCachedThreadPool(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                    POOLS.put(name, pool);
                }
            }
        }
        return pool;
    }
}
