/*
 * Process-wide singleton that holds the prefetch configuration per appId, along with the RPC
 * thread pool and the RPC service that the prefetch code uses. onCreate creates the pool and
 * service and registers a listener on "ta_prefetch_update_config" that clears the configuration
 * when the value becomes empty. It then loads the configuration through AOMPPrefetchDataResolver.
 * The resolver calls repairPrefetchData after a new file has been downloaded, and that reload
 * fills the map.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcThreadPool;
import com.alipay.android.phone.wallet.aompnetwork.api.RpcService;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.thread.RpcThreadPoolImpl;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.provider.H5TimeService;
import com.alipay.mobile.nebula.util.H5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PreRpcManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile PreRpcManager instance;

    /**
     * Maps each appId to the list of its "data" objects. The map is filled from the resolver's
     * executor thread and cleared from the config listener, hence ConcurrentHashMap.
     */
    private ConcurrentHashMap<String, JSONArray> prefetchConfigMap = new ConcurrentHashMap<>();

    private PreRpcThreadPool<TaskImpl> rpcThreadPool;

    private RpcService rpcService;

    private H5TimeService timeService;
    private ConfigService.ConfigChangeListener configChangeListener;

    private PreRpcManager() {
    }

    public static PreRpcManager getInstance() {
        if (instance == null) {
            synchronized (PreRpcManager.class) {
                if (instance == null) {
                    instance = new PreRpcManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until onCreate has run, and the same holds for getRpcService.
     */
    public PreRpcThreadPool<TaskImpl> getPreRpcThreadPool() {
        return rpcThreadPool;
    }

    public JSONArray getPrefetchConfigWithAppId(String appId) {
        return prefetchConfigMap.get(appId);
    }

    /**
     * The time provider is looked up on the first call and then cached.
     */
    public long getServerTime() {
        if (timeService == null) {
            timeService = H5Utils.getProvider(H5TimeService.class.getName());
        }
        return timeService.getServerTime();
    }

    public RpcService getRpcService() {
        return rpcService;
    }

    public void onCreate(Context context) {

        rpcThreadPool = new RpcThreadPoolImpl();
        rpcService = new RpcServiceImpl();

        ConfigService configService = (ConfigService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(
        ConfigService.class.getName());
        if (configService != null) {
            // This guard keeps repeated onCreate calls from registering a second listener.
            if (configChangeListener == null) {
                final List<String> keys = new ArrayList<>();
                keys.add("ta_prefetch_update_config");
                configChangeListener = new ConfigService.ConfigChangeListener() {
                    @Override
                    public List<String> getKeys() {
                        return keys;
                    }

                    @Override
                    public void onConfigChange(String key, String value) {
                        // Only an empty value clears the map. A non-empty change does not trigger
                        // a reload here.
                        if (TextUtils.isEmpty(value)) {
                            //清空预加载数据的map
                            RVLogger.d("AOMPNetwork:PreRpcManager", "读取到的开关值为空，清空预加载数据");
                            prefetchConfigMap.clear();
                        }
                    }
                };
                configService.addConfigChangeListener(configChangeListener);
            }
        } else {
            RVLogger.d("AOMPNetwork:PreRpcManager", "configService == null!!!!!");
        }
        loadPrefetchConfig();
    }

    public void repairPrefetchData() {
        loadPrefetchConfig();
    }

    /**
     * The try covers only the handleData call on this thread. Parsing happens later inside the
     * listener on the executor thread, so an exception there does not reach this catch.
     */
    private void loadPrefetchConfig() {
        try {
            AOMPPrefetchDataResolver.handleData(new AOMPPrefetchDataResolver.AOMPPrefetchDataResolverListener() {
                @Override
                public void onDataBack(String prefetchStr) {
                    if (!TextUtils.isEmpty(prefetchStr)) {
                        JSONArray prefetchArray = JSONArray.parseArray(prefetchStr);
                        if (prefetchArray != null && prefetchArray.size() > 0) {
                            for (Object obj : prefetchArray) {
                                JSONObject prefetchObj = (JSONObject) obj;
                                String prefetchAppId = JSONUtils.getString(prefetchObj, "appId");
                                JSONObject prefetchData = JSONUtils.getJSONObject(prefetchObj, "data", null);
                                // The array for an appId is copied and replaced instead of changed
                                // in place, so readers holding the old array never see it change.
                                // For example, "A" mapped to [d1] becomes a new array [d1, d2]
                                // when entry d2 arrives.
                                if (prefetchConfigMap.containsKey(prefetchAppId)) {
                                    JSONArray dataArray = prefetchConfigMap.get(prefetchAppId);
                                    JSONArray newDataArray = new JSONArray(new ArrayList<Object>(dataArray));
                                    newDataArray.add(prefetchData);
                                    prefetchConfigMap.put(prefetchAppId, newDataArray);
                                } else {
                                    JSONArray newDataArray = new JSONArray();
                                    newDataArray.add(prefetchData);
                                    prefetchConfigMap.put(prefetchAppId, newDataArray);
                                }

                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            AOMPPrefetchDataResolver.removeCacheKey();
            LoggerFactory.getTraceLogger().error("AOMPNetwork:PreRpcManager", "数据处理失败");
        }
    }


    public void setRpcService(RpcService rpcService) {
        this.rpcService = rpcService;
    }
}
