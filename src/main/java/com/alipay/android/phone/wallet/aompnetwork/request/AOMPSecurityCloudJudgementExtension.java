/*
 * Answers a bridge call with a JSON object whose isUseSecurityCloudRequest flag says whether the
 * caller should send through the security cloud. The flag comes from the app's start params first.
 * When they do not turn it on, it comes from the calling plugin's launch params together with the
 * trust tag from AOMPNetworkUtils.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingApiContext;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingNode;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.ariver.kernel.api.annotation.ActionFilter;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.ariver.kernel.api.security.Permission;
import com.alibaba.ariver.resource.api.models.PluginModel;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.request.util.AOMPNetworkUtils;

public class AOMPSecurityCloudJudgementExtension implements BridgeExtension {
    @Override
    public void onInitialized() {

    }

    @Override
    public void onFinalized() {

    }

    @Override
    public Permission permit() {
        return null;
    }

    /**
     * 判断安全云请求解决方案是否调用安全云请求
     */
    @ActionFilter
    public void isUseSecurityCloudRequest(@BindingCallback BridgeCallback callback,
                                          @BindingApiContext ApiContext apiContext,
                                          @BindingNode(App.class) App app) {
        boolean isUseSecurityCloudRequest = true;
        JSONObject result = new JSONObject();
        // app is dereferenced at once, so the binding must supply a non-null App, and a null
        // Bundle answers false.
        Bundle startParams = app.getStartParams();

        //插件安全云开关 激活时决定是否使用安全云请求
        if (startParams == null) {
            result.put("isUseSecurityCloudRequest", false);
            callback.sendJSONResponse(result);
            return;
        }

        // Start params win only when securityCloud is exactly "YES" (case-sensitive), which leaves
        // the flag true. Otherwise the plugin path decides, so "yes" in start params still falls
        // through to the case-insensitive plugin check.
        if (!startParams.containsKey("securityCloud") ||
                !TextUtils.equals("YES", startParams.getString("securityCloud"))) {
            // A missing plugin id, plugin model, extendInfo or launchParams each answers false.
            String pluginName = apiContext.getPluginId();
            if (!TextUtils.isEmpty(pluginName)) {
                PluginModel pluginModel = AOMPNetworkUtils.getPluginModelFromApp(pluginName, app);
                if (pluginModel != null) {
                    JSONObject extendInfo = pluginModel.getExtendInfo();
                    if (extendInfo == null) {
                        isUseSecurityCloudRequest = false;
                    } else {
                        JSONObject launchParams = extendInfo.getJSONObject("launchParams");
                        // All three must hold: launchParams is present, its securityCloud equals
                        // YES ignoring case, and the trust tag is true. For example, securityCloud
                        // "yes" with the tag false gives false.
                        if (launchParams == null || !"YES".equalsIgnoreCase(launchParams.getString("securityCloud")) || !AOMPNetworkUtils.getSecurityCloudAuthTrustTag(app)) {
                            isUseSecurityCloudRequest = false;
                        }
                    }
                } else {
                    isUseSecurityCloudRequest = false;
                }
            } else {
                isUseSecurityCloudRequest = false;
            }
        }
        result.put("isUseSecurityCloudRequest", isUseSecurityCloudRequest);
        callback.sendJSONResponse(result);
    }
}
