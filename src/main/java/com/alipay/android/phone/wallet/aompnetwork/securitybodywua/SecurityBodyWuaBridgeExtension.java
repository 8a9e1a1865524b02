/*
 * Exposes a bridge action that fetches a security-body token from the security guard component and
 * returns it to the calling page. The request's "flag" chooses the level passed to the component.
 * A non-empty token comes back under the key "generalWua", and failures become bridge error
 * responses. The extension keeps no state, and its initialize and finalize hooks are empty.
 */
package com.alipay.android.phone.wallet.aompnetwork.securitybodywua;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingRequest;
import com.alibaba.ariver.kernel.api.annotation.ActionFilter;
import com.alibaba.ariver.kernel.api.annotation.AutoCallback;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.ariver.kernel.api.security.Permission;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.securitybody.ISecurityBodyComponent;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.util.H5Utils;

public class SecurityBodyWuaBridgeExtension implements BridgeExtension {
    @ActionFilter
    @AutoCallback
    public BridgeResponse getSecurityBodyWua(@BindingCallback final BridgeCallback bridgeCallback, @BindingRequest final JSONObject params) {
        Context applicationContext = LauncherApplicationAgent.getInstance().getBaseContext();
        String flag = H5Utils.getString(params, "flag");
        // The level defaults to 4, and only the exact string "mini" switches it to 8, so a flag of
        // "Mini" or no flag at all keeps 4.
        int level = 4;
        if (!TextUtils.isEmpty(flag) && "mini".equals(flag)) {
            level = 8;
        }
        try {
            // Only the level argument varies between calls; the other arguments are fixed as null,
            // an empty string or 0.
            String securityBodyDataEx = ((ISecurityBodyComponent) SecurityGuardManager.getInstance(applicationContext).getInterface(ISecurityBodyComponent.class)).getSecurityBodyDataEx(null, null, "", null, level, 0);
            // A null or empty token is reported as UNKNOWN_ERROR rather than returned as an empty
            // value.
            return !TextUtils.isEmpty(securityBodyDataEx) ? BridgeResponse.newValue("generalWua", securityBodyDataEx) :  BridgeResponse.UNKNOWN_ERROR;
        } catch (SecException securityException) {
            securityException.printStackTrace();
            // Security failures pass the component's own error code and message to the caller,
            // while any other exception, including a failed cast of the interface, ends as
            // UNKNOWN_ERROR.
            return new BridgeResponse.Error(securityException.getErrorCode(), securityException.getMessage());
        } catch (Exception e) {
            return BridgeResponse.UNKNOWN_ERROR;
        }
    }

    @Override
    public void onFinalized() {
    }

    @Override
    public void onInitialized() {
    }

    @Override
    public Permission permit() {
        return null;
    }
}
