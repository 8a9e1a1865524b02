/*
 * Gathers the settings for one prefetch network task and turns them into a TaskImpl. Instances
 * come only from create(). Each setter stores one value and returns the same builder so calls can
 * chain, and build() passes the builder to the TaskImpl constructor. The fields are also public,
 * so they can be read or written directly as well as through the accessors.
 * MemoryCache.removeByBizType later reads bizType back through a task's getBuilder().
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.extension;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;

import java.util.HashMap;
import java.util.Map;

public class PreNetworkTaskBuilder {
    public AOMPPreFetchService.AOMPGetPreFetchDataCallback aompGetPreFetchDataCallback;
    public AOMPPreFetchService.AOMPPreFetchNetworkCallback aompPreFetchNetworkCallback;
    public String bizType;
    public JSONObject checkParams;
    public JSONArray requestData;
    public boolean returnResponse;
    public String source;
    public boolean wait;
    public AOMPPreFetchType fetchType;
    public String gateway;
    public String operationType;
    public JSONObject headers;
    public boolean compress;
    public JSONObject orignalParams;
    public AOMPPreFetchAction action;
    /**
     * These defaults hold unless setCachePolicy or setCacheTime is called before build.
     */
    public int cachePolicy = 0;
    public int cacheTime = 30;
    public boolean disableLimitView = false;

    public enum AOMPPreFetchAction {
        PreFetch,
        Get
    }

    public enum AOMPPreFetchType {
        RPC,
        MTOP
    }

    /**
     * Private, so create() is the only way to obtain a builder.
     */
    private PreNetworkTaskBuilder() {
    }

    public static PreNetworkTaskBuilder create() {
        return new PreNetworkTaskBuilder();
    }

    public AOMPPreFetchAction getAction() {
        return this.action;
    }

    public String getBizType() {
        return this.bizType;
    }

    public int getCachePolicy() {
        return this.cachePolicy;
    }

    public int getCacheTime() {
        return this.cacheTime;
    }

    public JSONObject getCheckParams() {
        return this.checkParams;
    }

    public AOMPPreFetchType getFetchType() {
        return this.fetchType;
    }

    public JSONObject getOrignalParams() {
        return this.orignalParams;
    }

    public TaskImpl build() {
        // Each call constructs a new TaskImpl and passes in this builder itself.
        return new TaskImpl(this);
    }

    public boolean isDisableLimitView() {
        return this.disableLimitView;
    }

    public boolean isWait() {
        return this.wait;
    }

    public PreNetworkTaskBuilder setAction(AOMPPreFetchAction action) {
        this.action = action;
        return this;
    }

    public PreNetworkTaskBuilder setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public PreNetworkTaskBuilder setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
        return this;
    }

    public PreNetworkTaskBuilder setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public PreNetworkTaskBuilder setCheckParams(JSONObject checkParams) {
        this.checkParams = checkParams;
        return this;
    }

    public PreNetworkTaskBuilder setDisableLimitView(boolean disableLimitView) {
        this.disableLimitView = disableLimitView;
        return this;
    }

    public PreNetworkTaskBuilder setFetchType(AOMPPreFetchType fetchType) {
        this.fetchType = fetchType;
        return this;
    }

    public PreNetworkTaskBuilder setGateway(String gateway) {
        this.gateway = gateway;
        return this;
    }

    public PreNetworkTaskBuilder setHeaders(JSONObject headers) {
        this.headers = headers;
        return this;
    }

    public PreNetworkTaskBuilder setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public PreNetworkTaskBuilder setOrignalParams(JSONObject orignalParams) {
        this.orignalParams = orignalParams;
        return this;
    }

    public PreNetworkTaskBuilder setRequestData(JSONArray requestData) {
        this.requestData = requestData;
        return this;
    }

    public PreNetworkTaskBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public PreNetworkTaskBuilder setWait(boolean wait) {
        this.wait = wait;
        return this;
    }

    /**
     * Unlike the other setters it has no set prefix, but it works the same way: it stores the flag
     * and returns the builder for chaining.
     */
    public PreNetworkTaskBuilder returnResponse(boolean isReturn) {
        this.returnResponse = isReturn;
        return this;
    }

    public PreNetworkTaskBuilder setCompress(boolean isCompress) {
        this.compress = isCompress;
        return this;
    }

    public Map<String, String> getRequestHeaders() {
        // Returns null, not an empty map, when headers were never set. An empty headers object
        // gives an empty map.
        if (this.headers == null) {
            return null;
        }
        // A new HashMap is built, so changes to the returned map do not reach the headers
        // JSONObject.
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, Object> entry : this.headers.entrySet()) {
            // Every value must be a String or null. For example {"a":"b"} becomes a=b, but {"n":1}
            // fails the cast with a ClassCastException.
            headers.put(entry.getKey(), (String) entry.getValue());
        }
        return headers;
    }

    public PreNetworkTaskBuilder setAOMPPreFetchNetworkCallback(AOMPPreFetchService.AOMPPreFetchNetworkCallback aompPreFetchNetworkCallback) {
        this.aompPreFetchNetworkCallback = aompPreFetchNetworkCallback;
        return this;
    }

    public AOMPPreFetchService.AOMPPreFetchNetworkCallback getAOMPPreFetchNetworkCallback() {
        return this.aompPreFetchNetworkCallback;
    }

    public PreNetworkTaskBuilder setAOMPGetPreFetchDataCallback(AOMPPreFetchService.AOMPGetPreFetchDataCallback aompGetPreFetchDataCallback) {
        this.aompGetPreFetchDataCallback = aompGetPreFetchDataCallback;
        return this;
    }

    public AOMPPreFetchService.AOMPGetPreFetchDataCallback getAOMPGetPreFetchDataCallback() {
        return this.aompGetPreFetchDataCallback;
    }
}
