/*
 * Registers for app create and destroy points and as a bridge extension bound to App nodes. The
 * framework supplies the owning App through setNode, and it is kept as a weak reference so that
 * the extension does not hold the App in memory.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.point.app.AppCreatePoint;
import com.alibaba.ariver.app.api.point.app.AppDestroyPoint;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.ariver.kernel.api.node.NodeAware;
import com.alibaba.ariver.kernel.api.security.Permission;

import java.lang.ref.WeakReference;

public class AOMPPrefetchNodeExtension  implements AppCreatePoint, AppDestroyPoint, BridgeExtension, NodeAware<App> {
    private WeakReference<App> mAppWeakReference;

    @Override
    public void onFinalized() {

    }

    @Override
    public void onInitialized() {

    }

    @Override
    public void onAppCreate(App app) {
        app.getAppId();
        app.getAppType();
    }

    @Override
    public void onAppDestroy(App app) {
    }

    @Override
    public void setNode(WeakReference<App> appWeakReference) {
        this.mAppWeakReference = appWeakReference;
    }

    @Override
    public Class<App> getNodeType() {
        // Binds this extension to App nodes. This decides the node type that setNode receives.
        return App.class;
    }

    @Override
    public Permission permit() {
        return null;
    }
}
