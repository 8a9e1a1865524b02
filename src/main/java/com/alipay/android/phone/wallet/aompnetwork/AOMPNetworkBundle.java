/*
 * Wires the bundle into the host. load() makes NXRpcImpl the RVRpcProxy and registers an
 * AOMPPreFetchServiceImpl as the AOMPPreFetchService. It then registers seven extensions with
 * Nebula's ExtensionManager and four plugins with H5PluginManager. Creating
 * AOMPPreFetchServiceImpl starts PreRpcManager with the application context, so the launcher agent
 * must already hold its Application, as TestHost.start() and HostExample arrange before calling
 * load().
 */
package com.alipay.android.phone.wallet.aompnetwork;

import com.alibaba.ariver.kernel.api.extension.ExtensionManager;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcProxy;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.AOMPPreFetchServiceImpl;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.AOMPPrefetchNodeExtension;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.extension.PrefetchExtension;
import com.alipay.android.phone.wallet.aompnetwork.request.AOMPSecurityCloudJudgementExtension;
import com.alipay.android.phone.wallet.aompnetwork.request.H5OpenRpcPlugin;
import com.alipay.android.phone.wallet.aompnetwork.request.H5RpcPlugin;
import com.alipay.android.phone.wallet.aompnetwork.request.TinyAppRequestExtension;
import com.alipay.android.phone.wallet.aompnetwork.request.intercepter.TinyAppRequestProxyExtension;
import com.alipay.android.phone.wallet.aompnetwork.request.intercepter.TinyAppRequestProxyPlugin;
import com.alipay.android.phone.wallet.aompnetwork.request.intercepter.TinyTlsWhiteListExtension;
import com.alipay.android.phone.wallet.aompnetwork.request.intercepter.TinyTlsWhiteListPlugin;
import com.alipay.android.phone.wallet.aompnetwork.rpc.NXRpcImpl;
import com.alipay.android.phone.wallet.aompnetwork.securitybodywua.SecurityBodyWuaBridgeExtension;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebulacore.Nebula;

/**
 * The bundle's start: the host calls load() once when it loads the bundle, and every part is
 * registered with the host here.
 */
public class AOMPNetworkBundle {

    /**
     * Nothing here guards a second call; TestHost keeps its own static flag so that load() runs
     * once per process.
     */
    public static void load() {
        // Later RVProxy.get(RVRpcProxy.class) calls get this instance, which HostExample casts
        // back to NXRpcImpl.
        RVProxy.set(RVRpcProxy.class, new NXRpcImpl());
        // The service's constructor calls PreRpcManager.onCreate right away, so registration also
        // starts the prefetch config handling.
        LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .registerService(AOMPPreFetchService.class.getName(), new AOMPPreFetchServiceImpl());

        ExtensionManager extensions = Nebula.getService().getExtensionManager();
        extensions.register(new TinyTlsWhiteListExtension());
        extensions.register(new TinyAppRequestProxyExtension());
        extensions.register(new PrefetchExtension());
        extensions.register(new TinyAppRequestExtension());
        extensions.register(new AOMPSecurityCloudJudgementExtension());
        extensions.register(new SecurityBodyWuaBridgeExtension());
        extensions.register(new AOMPPrefetchNodeExtension());

        H5PluginManager plugins = H5PluginManager.getInstance();
        plugins.register(new H5RpcPlugin());
        plugins.register(new H5OpenRpcPlugin());
        plugins.register(new TinyTlsWhiteListPlugin());
        plugins.register(new TinyAppRequestProxyPlugin());
    }
}
