/*
 * Contract of the prefetch service: start a prefetch from a config item and params, read its data
 * back through a callback that says whether it came from a prefetch, and drop cached entries by
 * bizType.
 */
package com.alipay.android.phone.wallet.aompnetwork.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Prefetch service the host looks up by this interface's name.
 */
public interface AOMPPreFetchService {

    interface AOMPGetPreFetchDataCallback {
        void callBack(JSONObject data, boolean fromPrefetch);
    }

    interface AOMPPreFetchNetworkCallback {
        void onResult(String operationType, JSONObject result);
    }

    void removeByBizType(String bizType);

    void preFetchNetwork(JSONObject config, JSONObject params, JSONObject checkParams);

    void getPreFetchData(JSONObject config, JSONObject params, JSONObject checkParams, boolean wait, AOMPGetPreFetchDataCallback callback);
}
