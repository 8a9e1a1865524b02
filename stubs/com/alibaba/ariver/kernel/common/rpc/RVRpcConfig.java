// Stand-in for the container host: the settings of one RPC call; null leaves the default.
package com.alibaba.ariver.kernel.common.rpc;

import java.util.Map;

public class RVRpcConfig {
    private Long timeout;
    private String appId;
    private String gwUrl;
    private Map<String, String> requestHeader;
    private String appKey;
    private Boolean compress;
    private Boolean resetCookie;
    private Boolean bgRpc;
    private Boolean allowRetry;
    private Boolean urgent;
    private Boolean rpcV2;
    private Boolean allowBgLogin;
    private Boolean allowNonNet;
    private Boolean switchUserLoginRpc;
    private Boolean getMethod;
    private Boolean enableEncrypt;
    private Boolean disableEncrypt;

    public Long getTimeout() {
        return timeout;
    }

    public RVRpcConfig setTimeout(Long timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public RVRpcConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getGwUrl() {
        return gwUrl;
    }

    public RVRpcConfig setGwUrl(String gwUrl) {
        this.gwUrl = gwUrl;
        return this;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public RVRpcConfig setRequestHeader(Map<String, String> requestHeader) {
        this.requestHeader = requestHeader;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public RVRpcConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public Boolean isCompress() {
        return compress;
    }

    public RVRpcConfig setCompress(Boolean compress) {
        this.compress = compress;
        return this;
    }

    public Boolean isResetCookie() {
        return resetCookie;
    }

    public RVRpcConfig setResetCookie(Boolean resetCookie) {
        this.resetCookie = resetCookie;
        return this;
    }

    public Boolean isBgRpc() {
        return bgRpc;
    }

    public RVRpcConfig setBgRpc(Boolean bgRpc) {
        this.bgRpc = bgRpc;
        return this;
    }

    public Boolean isAllowRetry() {
        return allowRetry;
    }

    public RVRpcConfig setAllowRetry(Boolean allowRetry) {
        this.allowRetry = allowRetry;
        return this;
    }

    public Boolean isUrgent() {
        return urgent;
    }

    public RVRpcConfig setUrgent(Boolean urgent) {
        this.urgent = urgent;
        return this;
    }

    public Boolean isRpcV2() {
        return rpcV2;
    }

    public RVRpcConfig setRpcV2(Boolean rpcV2) {
        this.rpcV2 = rpcV2;
        return this;
    }

    public Boolean isAllowBgLogin() {
        return allowBgLogin;
    }

    public RVRpcConfig setAllowBgLogin(Boolean allowBgLogin) {
        this.allowBgLogin = allowBgLogin;
        return this;
    }

    public Boolean isAllowNonNet() {
        return allowNonNet;
    }

    public RVRpcConfig setAllowNonNet(Boolean allowNonNet) {
        this.allowNonNet = allowNonNet;
        return this;
    }

    public Boolean isSwitchUserLoginRpc() {
        return switchUserLoginRpc;
    }

    public RVRpcConfig setSwitchUserLoginRpc(Boolean switchUserLoginRpc) {
        this.switchUserLoginRpc = switchUserLoginRpc;
        return this;
    }

    public Boolean isGetMethod() {
        return getMethod;
    }

    public RVRpcConfig setGetMethod(Boolean getMethod) {
        this.getMethod = getMethod;
        return this;
    }

    public Boolean isEnableEncrypt() {
        return enableEncrypt;
    }

    public RVRpcConfig setEnableEncrypt(Boolean enableEncrypt) {
        this.enableEncrypt = enableEncrypt;
        return this;
    }

    public Boolean isDisableEncrypt() {
        return disableEncrypt;
    }

    public RVRpcConfig setDisableEncrypt(Boolean disableEncrypt) {
        this.disableEncrypt = disableEncrypt;
        return this;
    }
}
