/*
 * Serves the rpc bridge action by running an H5RpcRequest on the shared RPC executor, and can
 * delay it until the page's SPM is known. When the page has not started yet, handleRpcWithSpm
 * reads the h5_querySpmBeforeRpc config and evaluates JavaScript on a matching page to read the
 * SPM. It races that result against a main-looper timer: an SPM that arrives in time cancels the
 * timer, logs page start with it and sends, while the timer sends without it. onPrepare also
 * clears two static flags in H5AppRpcUpdate and H5AppWholeNetworkUtil each time the plugin is
 * prepared.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.nebula.provider.H5ConfigProvider;
import com.alipay.mobile.nebula.provider.H5LogProvider;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5PatternHelper;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5AppRpcUpdate;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5AppWholeNetworkUtil;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5RpcRequest;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5RpcUtil;

import java.util.concurrent.ExecutorService;

public class H5RpcPlugin extends H5SimplePlugin {
    public static final String TAG = "H5RpcPlugin";
    public static final String RPC = "rpc";

    @Override
    public void onPrepare(H5EventFilter filter) {
        super.onPrepare(filter);
        filter.addAction(RPC);

        H5AppRpcUpdate.hasShowDialog = false;
        H5AppWholeNetworkUtil.hasAsyncUpdate = false;
    }

    @Override
    public boolean handleEvent(H5Event event, H5BridgeContext bridgeContext) {
        // Only rpc returns true; other actions return false without reaching H5SimplePlugin,
        // unlike H5OpenRpcPlugin.
        boolean handle = false;
        if (RPC.equals(event.getAction())) {
            //页面尚未开始时，先尝试获取SPM再发送rpc
            if (isPageLoaded(event)) {
                sendRpc(event, bridgeContext);
            } else {
                handleRpcWithSpm(event, bridgeContext);
            }
            handle = true;
        }
        return handle;
    }

    /**
     * Returns "" when the provider is absent or the config is empty, and handleRpcWithSpm treats
     * that as the feature being off.
     */
    private String getSpmConfig() {
        H5ConfigProvider provider = H5Utils.getProvider(H5ConfigProvider.class.getName());
        if (provider != null) {
            String config = provider.getConfigWithProcessCache("h5_querySpmBeforeRpc");
            if (!TextUtils.isEmpty(config)) {
                return config;
            }
        }
        return "";
    }

    /**
     * 等待SPM超时后发送rpc
     */
    private class RpcRunnable implements Runnable {
        private H5Event event;
        private H5BridgeContext bridgeContext;

        RpcRunnable(H5Event event, H5BridgeContext bridgeContext) {
            this.event = event;
            this.bridgeContext = bridgeContext;
        }

        @Override
        public void run() {
            H5Log.d(TAG, "sendRpc form runnable");
            sendRpc(event, bridgeContext);
        }
    }

    private void handleRpcWithSpm(final H5Event event, final H5BridgeContext bridgeContext) {
        final H5Page h5Page = event.getH5page();
        final H5LogProvider logProvider = H5Utils.getProvider(H5LogProvider.class.getName());

        String spm = getSpmConfig();
        // If the page, page data, log provider or config is missing, the RPC is sent at once
        // without waiting for SPM.
        if (h5Page == null || h5Page.getPageData() == null || logProvider == null
                || TextUtils.isEmpty(spm)) {
            sendRpc(event, bridgeContext);
        } else {
            JSONObject spmConfig = H5Utils.parseObject(spm);
            String spmUrl = H5Utils.getString(spmConfig, "url");
            int timeOut = H5Utils.getInt(spmConfig, "time");
            // time is in milliseconds and must fall within 0 to 200, so 500 or -1 becomes 50. A
            // time of 0 is kept, and since spmTime < 0 never holds, the timer then always sends.
            if (timeOut < 0 || timeOut > 200) {
                timeOut = 50;
            }
            // url is a regular expression matched against the page URL. An empty url, a
            // non-matching page or a missing WebView sends at once.
            if (!TextUtils.isEmpty(spmUrl)) {
                // The runnable is created before the script runs so that the callback can cancel
                // it with removeCallbacks.
                final Handler handler = new Handler(Looper.getMainLooper());
                final RpcRunnable runnable = new RpcRunnable(event, bridgeContext);

                //使用正则
                if (H5PatternHelper.matchRegex(spmUrl, h5Page.getUrl()) && h5Page.getWebView() != null) {
                    final long beginTime = System.currentTimeMillis();
                    final int finalTimeOut = timeOut;
                    // The script returns the meta data-aspm content and the body data-aspm joined
                    // by a dot. It returns undefined when either is missing or an error is thrown.
                    h5Page.getWebView().evaluateJavascript("try{(function()" + "" +
                            "{if(document.querySelectorAll(\"meta[name=data-aspm]\").length==0||document.querySelectorAll(\"body\").length==0)" +
                            "{return}var spma=document.querySelectorAll(\"meta[name=data-aspm]\")[0].getAttribute(\"content\");" +
                            "var spmb=document.querySelectorAll(\"body\")[0].getAttribute(\"data-aspm\");" +
                            "if(spma&&spmb)" +
                            "{return spma+\".\"+spmb}})()}catch(err){};", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            long spmTime = System.currentTimeMillis() - beginTime;
                            // evaluateJavascript delivers the result JSON-encoded, so the quotes
                            // are stripped, and an undefined result arrives as the text null.
                            String replaceValue = value.replaceAll("\"", "");
                            H5Log.d(TAG, " spmTime : " + spmTime + " value : " + replaceValue);
                            //获取到了spm并且在超时的时间内
                            if (spmTime < finalTimeOut && !TextUtils.isEmpty(replaceValue) && !"null".equals(replaceValue)) {
                                // Reached only with a non-empty value within timeOut. A late,
                                // empty or "null" (no SPM on the page) value does nothing here
                                // and leaves the posted timer to send the RPC without SPM.
                                if (handler != null && runnable != null) {
                                    H5Log.d(TAG, "removeCallbacks");
                                    //移除定时任务
                                    handler.removeCallbacks(runnable);
                                }
                                H5RpcUtil.rpcLogPageStart(logProvider, h5Page, replaceValue);
                                sendRpc(event, bridgeContext);
                            }
                        }
                    });
                    // Posted after the script starts, so the wait counts from just after
                    // beginTime. The timer sends through RpcRunnable unless the callback removed
                    // it first.
                    handler.postDelayed(runnable, timeOut);
                } else {
                    sendRpc(event, bridgeContext);
                }
            } else {
                sendRpc(event, bridgeContext);
            }
        }
    }

    private boolean isPageLoaded(H5Event event) {
        boolean isPageLoaded = true;
        // With no page, no page data or no log provider, the page counts as loaded and the RPC
        // goes out at once.
        if (event.getH5page() != null && event.getH5page().getPageData() != null) {
            H5LogProvider logProvider = H5Utils.getProvider(H5LogProvider.class.getName());
            isPageLoaded = (logProvider == null || logProvider.isPageStarted(event.getH5page().getPageData().getPageToken()));
        }
        return isPageLoaded;
    }

    private void sendRpc(H5Event event, H5BridgeContext bridgeContext) {
        H5RpcRequest request = new H5RpcRequest(event, bridgeContext, false);
        ExecutorService executor = H5Utils.getExecutor("RPC");
        executor.execute(request);
    }
}
