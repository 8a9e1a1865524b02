/*
 * Value object for one cached prefetch result, filled by chaining. create() returns an empty
 * instance, and each setter stores its value and returns the same object, so calls like
 * PreRpcPO.create().setResponse(r).setCreateTime(t) build it in one expression. Unset fields keep
 * Java defaults (null for references, 0 for numbers), so a 0 cacheTime or cachePolicy can mean
 * either "not set" or an explicit zero.
 */
package com.alipay.android.phone.wallet.aompnetwork.api;

import com.alibaba.fastjson.JSONObject;

/**
 * One cached prefetch result with the settings that decide how long it may be served.
 */
public class PreRpcPO {
    private JSONObject response;
    private long createTime;
    private String operationType;
    private String requestId;
    private int cachePolicy;
    private String bizType;
    private int cacheTime;
    private String originParam;

    /**
     * Equivalent to new PreRpcPO(); no field is set.
     */
    public static PreRpcPO create() {
        return new PreRpcPO();
    }

    /**
     * Setters mutate this instance instead of copying it, so a PreRpcPO shared across callers sees
     * every later change.
     */
    public PreRpcPO setResponse(JSONObject response) {
        this.response = response;
        return this;
    }

    public PreRpcPO setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public PreRpcPO setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public PreRpcPO setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public PreRpcPO setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
        return this;
    }

    public PreRpcPO setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public PreRpcPO setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public PreRpcPO setOriginParam(String originParam) {
        this.originParam = originParam;
        return this;
    }

    public JSONObject getResponse() {
        return response;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public int getCachePolicy() {
        return cachePolicy;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getBizType() {
        return bizType;
    }

    public String getOperationType() {
        return operationType;
    }
}
