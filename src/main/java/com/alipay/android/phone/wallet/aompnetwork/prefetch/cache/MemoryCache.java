/*
 * Keeps prefetched results in memory, keyed by request id, next to the prefetch tasks that are
 * still running. One shared instance holds an LRU of PreRpcPO results and a concurrent map of
 * running tasks. putRunningTask and removeRunningTask track tasks by request id, while put and get
 * store and read their results, and get drops a policy-2 entry once its time has passed. The bulk
 * methods clear the whole cache, one bizType across both stores, or every expired entry.
 * isCurrentTaskExists joins the two stores, so a task counts as present if it is running or its
 * result is still cached.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.cache;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcPO;
import com.alipay.android.phone.wallet.aompnetwork.api.Task;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
    /**
     * Volatile, so that a thread passing the unsynchronized null check in getInstance sees a fully
     * built cache and not a half-constructed one.
     */
    private static volatile MemoryCache instance;
    /**
     * Only TaskImpl instances ever enter this map, because putRunningTask checks the type, and the
     * cast in removeByBizType depends on that.
     */
    private final ConcurrentHashMap<String, Task> runningTasks = new ConcurrentHashMap<>();
    /**
     * LruCache's default sizing counts each entry as 1, so the limit of 100 means 100 results. A
     * put beyond that evicts the least recently used entry, and a get counts as a use.
     */
    private LruCache<String, PreRpcPO> lruCache;

    private MemoryCache(int maxSize) {
        this.lruCache = new LruCache<>(maxSize);
    }

    public static MemoryCache getInstance() {
        if (instance == null) {
            synchronized (MemoryCache.class) {
                if (instance == null) {
                    instance = new MemoryCache(100);
                }
            }
        }
        return instance;
    }

    public boolean remove(String requestId) {
        // Returns false for a null or empty id without touching the cache. It returns true only
        // when an entry was actually removed.
        return !TextUtils.isEmpty(requestId) && this.lruCache.remove(requestId) != null;
    }

    public synchronized void put(String requestId, PreRpcPO data) {
        // An empty or null id is dropped without notice, so get can never find it.
        if (!TextUtils.isEmpty(requestId)) {
            this.lruCache.put(requestId, data);
        }
    }

    public synchronized PreRpcPO get(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return null;
        }
        PreRpcPO resultData = this.lruCache.get(requestId);
        if (resultData == null) {
            return null;
        }
        // Policy 2: entry expires cacheTime seconds after creation
        if (resultData.getCachePolicy() != 2) {
            return resultData;
        }
        long createTime = resultData.getCreateTime();
        // The cache time is in seconds, and it is multiplied by 1000 so it can be added to
        // createTime and compared with server time in milliseconds.
        int cacheTime = resultData.getCacheTime() * 1000;
        long curTime = PreRpcManager.getInstance().getServerTime();
        // Example: createTime 10000 and cacheTime 30 give a deadline of 40000. A server time of
        // 40000 still returns the entry, while 40001 evicts it and returns null.
        if (curTime > createTime + cacheTime) {
            this.lruCache.remove(resultData.getRequestId());
            return null;
        }
        return resultData;
    }

    public synchronized void removeAll() {
        // snapshot() returns a copy, so removing from the live cache while looping over it is
        // allowed.
        Map<String, PreRpcPO> dataMap = this.lruCache.snapshot();
        Set<String> requestIdSet = dataMap.keySet();
        for (String requestId : requestIdSet) {
            PreRpcPO data = dataMap.get(requestId);
            this.lruCache.remove(data.getRequestId());
        }
    }

    /**
     * Drops every in-flight task and every cached entry whose bizType matches. This always
     * returns true.
     */
    public boolean removeByBizType(String bizType) {
        // ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
        // does not throw.
        for (Map.Entry<String, Task> entry : this.runningTasks.entrySet()) {
            if (TextUtils.equals(bizType, ((TaskImpl) entry.getValue()).getBuilder().getBizType())) {
                this.runningTasks.remove(entry.getKey());
            }
        }
        Map<String, PreRpcPO> dataMap = this.lruCache.snapshot();
        Set<String> requestIdSet = dataMap.keySet();
        for (String requestId : requestIdSet) {
            PreRpcPO preRpcPO = dataMap.get(requestId);
            if (TextUtils.equals(bizType, preRpcPO.getBizType())) {
                this.lruCache.remove(preRpcPO.getRequestId());
            }
        }
        return true;
    }

    /**
     * An entry expires cacheTime seconds after its createTime, by server time, as in get. A cache
     * time of 0 means the entry is never removed on this path.
     */
    public void removeByExpireTime() {
        Map<String, PreRpcPO> dataMap = this.lruCache.snapshot();
        Set<String> requestIdSet = dataMap.keySet();
        for (String requestId : requestIdSet) {
            PreRpcPO preRpcPO = dataMap.get(requestId);
            // Unlike get, this check applies to entries of every cache policy.
            boolean isExpire = preRpcPO.getCreateTime() + preRpcPO.getCacheTime() * 1000L < PreRpcManager.getInstance().getServerTime();
            if (preRpcPO.getCacheTime() != 0 && isExpire) {
                this.lruCache.remove(preRpcPO.getRequestId());
            }
        }
    }

    public boolean isCurrentRunningTaskExists(Task task) {
        boolean isRunning = false;
        // A task that is not a TaskImpl always reports false.
        if (task instanceof TaskImpl) {
            TaskImpl taskImpl = (TaskImpl) task;
            isRunning = this.runningTasks.containsKey(taskImpl.getRequestId());
        }
        return isRunning;
    }

    public boolean isCurrentTaskExists(Task task) {
        boolean isRunning = false;
        if (task instanceof TaskImpl) {
            TaskImpl taskImpl = (TaskImpl) task;
            boolean fromCache = false;
            isRunning = this.runningTasks.containsKey(taskImpl.getRequestId());
            // This goes through get, so an expired policy-2 entry is evicted as a side effect and
            // the task then counts as absent.
            PreRpcPO preRpcPO = get(taskImpl.getRequestId());
            if (preRpcPO != null) {
                fromCache = true;
            }
            if (isRunning || fromCache) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public void putRunningTask(Task task) {
        if (task instanceof TaskImpl) {
            TaskImpl taskImpl = (TaskImpl) task;
            // A later task with the same request id replaces the earlier one.
            this.runningTasks.put(taskImpl.getRequestId(), task);
        }
    }

    public void removeRunningTask(Task task) {
        if (task instanceof TaskImpl) {
            TaskImpl taskImpl = (TaskImpl) task;
            this.runningTasks.remove(taskImpl.getRequestId());
        }
    }
}
