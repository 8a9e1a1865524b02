// Stand-in for the container host: the page the host shows; its params are the app's start params.
package com.alipay.mobile.nebulax.integration.base.api;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.PageContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5PageData;

import java.util.UUID;

public class HostPage implements INebulaPage {
    private final App app;
    private final String url;
    private final H5PageData pageData = new H5PageData(UUID.randomUUID().toString());
    private volatile WebView webView;
    private volatile PageContext pageContext;

    public HostPage(App app, String url) {
        this.app = app;
        this.url = url;
    }

    /**
     * Host side: the web view that shows the page, when there is one.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Host side: where the page is shown.
     */
    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Bundle getParams() {
        return app.getStartParams();
    }

    @Override
    public H5PageData getPageData() {
        return pageData;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public Context getContext() {
        return LauncherApplicationAgent.getInstance().getApplicationContext();
    }

    @Override
    public boolean isNebulaX() {
        return true;
    }

    @Override
    public App getApp() {
        return app;
    }

    @Override
    public Bundle getStartParams() {
        return app.getStartParams();
    }

    @Override
    public Bundle getSceneParams() {
        return app.getSceneParams();
    }

    @Override
    public String getPageURI() {
        return url;
    }

    @Override
    public String getOriginalURI() {
        return url;
    }

    @Override
    public PageContext getPageContext() {
        return pageContext;
    }
}
