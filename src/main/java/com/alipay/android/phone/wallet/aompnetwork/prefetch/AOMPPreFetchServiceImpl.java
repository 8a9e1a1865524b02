/*
 * Turns a prefetch config item plus request params into a TaskImpl through PreNetworkTaskBuilder
 * and runs it in one of two modes. PreFetch starts the request and records it in MemoryCache as
 * running; Get answers a callback and can wait. Both modes take config fields through
 * createBuilder, replace wildcards in the params, and then add request fields through fillParams
 * before build(). Wildcard replacement either returns at once or calls back later, as ConfigCenter
 * decides.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.cache.MemoryCache;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.extension.PreNetworkTaskBuilder;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;
import com.alipay.android.phone.wallet.aompnetwork.request.util.ConfigCenter;
import com.alipay.mobile.framework.LauncherApplicationAgent;

/**
 * Builds prefetch tasks from a config item and its params, and runs them through MemoryCache and
 * the prefetch executors.
 */
public class AOMPPreFetchServiceImpl implements AOMPPreFetchService {

    /**
     * Each construction calls PreRpcManager.onCreate again; PreRpcManagerTest builds throwaway
     * instances just to trigger that load.
     */
    public AOMPPreFetchServiceImpl() {
        PreRpcManager.getInstance().onCreate(LauncherApplicationAgent.getInstance().getApplicationContext());
    }

    @Override
    public void removeByBizType(String bizType) {
        MemoryCache.getInstance().removeByBizType(bizType);
    }

    /**
     * Skipped when prefetch is closed or the bizType is blacklisted, and when the same task is
     * already running or cached.
     */
    @Override
    public void preFetchNetwork(JSONObject config, JSONObject params, JSONObject checkParams) {
        if (ConfigCenter.closePreFetchRPC() || ConfigCenter.disablePrefetch(JSONUtils.getString(config, "bizType"))) {
            return;
        }
        // The builder is made from the params before wildcard replacement, so the original params
        // are fixed before replacement can change them.
        final PreNetworkTaskBuilder builder = createBuilder(config, params, checkParams)
                .setAction(PreNetworkTaskBuilder.AOMPPreFetchAction.PreFetch);
        replaceWildcards(params, new WildcardUtils.HandleWildcardsCallback() {
            @Override
            public void complete(JSONObject replacedParams) {
                // A null result from wildcard handling means no task is built or started for this
                // call.
                if (replacedParams == null) {
                    return;
                }
                TaskImpl task = fillParams(builder, replacedParams).build();
                if (!MemoryCache.getInstance().isCurrentTaskExists(task)) {
                    // The task is recorded as running before apply(), so a repeat call with the
                    // same task while it runs is skipped by the check above.
                    MemoryCache.getInstance().putRunningTask(task);
                    task.apply();
                }
            }
        });
    }

    @Override
    public void getPreFetchData(JSONObject config, JSONObject params, JSONObject checkParams, boolean wait,
                                AOMPGetPreFetchDataCallback callback) {
        // Get mode has no ConfigCenter gate, unlike preFetchNetwork, and carries the wait flag and
        // callback into the built task.
        final PreNetworkTaskBuilder builder = createBuilder(config, params, checkParams)
                .setAction(PreNetworkTaskBuilder.AOMPPreFetchAction.Get)
                .setWait(wait)
                .setAOMPGetPreFetchDataCallback(callback);
        // A call with checkParams only is answered as one with empty params.
        replaceWildcards(params == null ? new JSONObject() : params, new WildcardUtils.HandleWildcardsCallback() {
            @Override
            public void complete(JSONObject replacedParams) {
                // When replacement yields null, nothing is applied, so the caller's callback is
                // never invoked for this call.
                if (replacedParams != null) {
                    fillParams(builder, replacedParams).build().apply();
                }
            }
        });
    }

    /**
     * Synchronous in count-down mode, else through the callback once any location is known.
     */
    private static void replaceWildcards(JSONObject params, WildcardUtils.HandleWildcardsCallback callback) {
        // In count-down mode the result comes back directly, so the callback runs on the caller's
        // thread before replaceWildcards returns.
        if (ConfigCenter.enablePrefetchCountDownLatchMode()) {
            callback.complete(WildcardUtils.handleWildcardsCountDown(params));
        } else {
            WildcardUtils.handleWildcardsCallback(params, callback);
        }
    }

    /**
     * orignalParams are the params as given, so a later Get with the same params reaches the same
     * request id.
     */
    private static PreNetworkTaskBuilder createBuilder(JSONObject config, JSONObject params, JSONObject checkParams) {
        // Missing config fields fall back to cachePolicy 0 and cacheTime 30.
        PreNetworkTaskBuilder builder = PreNetworkTaskBuilder.create()
                .setBizType(JSONUtils.getString(config, "bizType"))
                .setCachePolicy(JSONUtils.getInt(config, "cachePolicy", 0))
                .setCacheTime(JSONUtils.getInt(config, "cacheTime", 30))
                .setOrignalParams(params);
        String fetchType = JSONUtils.getString(config, "fetchType");
        // Any other fetchType, including a missing one, leaves the builder's own default fetch
        // type.
        if ("rpc".equals(fetchType)) {
            builder.setFetchType(PreNetworkTaskBuilder.AOMPPreFetchType.RPC);
        } else if ("mtop".equals(fetchType)) {
            builder.setFetchType(PreNetworkTaskBuilder.AOMPPreFetchType.MTOP);
        }
        // An empty checkParams object is treated the same as none.
        if (checkParams != null && !checkParams.isEmpty()) {
            builder.setCheckParams(checkParams);
        }
        return builder;
    }

    private static PreNetworkTaskBuilder fillParams(PreNetworkTaskBuilder builder, JSONObject params) {
        String operationType = JSONUtils.getString(params, "operationType");
        // An empty operationType is turned into null, so "" and a missing key reach the builder
        // alike. Missing headers stay null, and compress and disableLimitView default to false.
        return builder.setOperationType(TextUtils.isEmpty(operationType) ? null : operationType)
                .setRequestData(params.getJSONArray("requestData"))
                .setHeaders(JSONUtils.getJSONObject(params, "headers", null))
                .setGateway(JSONUtils.getString(params, "gateway"))
                .setCompress(JSONUtils.getBoolean(params, "compress", false))
                .setDisableLimitView(JSONUtils.getBoolean(params, "disableLimitView", false));
    }
}
