package com.alipay.android.phone.wallet.aompnetwork.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Outcome of one prefetch RPC: a success flag and the result object.
 */
public class AOMPRpcResponse {
    /**
     * Both stay false and null until set, so a result may be null.
     */
    private boolean success;
    private JSONObject result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
