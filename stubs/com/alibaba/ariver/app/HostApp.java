// Stand-in for the container host: a mini app as the host gives it, and its lifecycle calls to the bundle's extensions.
package com.alibaba.ariver.app;

import android.os.Bundle;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.app.api.point.app.AppCreatePoint;
import com.alibaba.ariver.app.api.point.app.AppDestroyPoint;
import com.alibaba.ariver.app.api.point.app.AppLoadInterceptorPoint;
import com.alibaba.ariver.kernel.api.extension.ExtensionManager;
import com.alibaba.ariver.kernel.api.node.NodeAware;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostApp implements App {
    private final String appId;
    private final String appVersion;
    private final String appType;
    private final Bundle startParams;
    private final Bundle sceneParams;
    private final Map<Class<?>, Object> data = new ConcurrentHashMap<>();

    public HostApp(String appId, String appVersion, String appType, Bundle startParams, Bundle sceneParams) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.startParams = startParams;
        this.sceneParams = sceneParams;
    }

    /**
     * Host side: data the host keeps on the app, by class.
     */
    public <T> void putData(Class<T> clazz, T value) {
        data.put(clazz, value);
    }

    /**
     * Host side: hands the app to the extensions that serve an app, then calls onAppCreate and
     * intercept on those that implement them.
     */
    public void launch(String scene, Bundle prepareParams) {
        ExtensionManager manager = ExtensionManager.getInstance();
        for (NodeAware node : manager.getExtensions(NodeAware.class)) {
            if (node.getNodeType().isInstance(this)) {
                node.setNode(new WeakReference<Object>(this));
            }
        }
        for (AppCreatePoint point : manager.getExtensions(AppCreatePoint.class)) {
            point.onAppCreate(this);
        }
        for (AppLoadInterceptorPoint point : manager.getExtensions(AppLoadInterceptorPoint.class)) {
            point.intercept(scene, startParams, prepareParams, new AppLoadResult());
        }
    }

    /**
     * Host side: calls onAppDestroy on the extensions that implement it.
     */
    public void destroy() {
        for (AppDestroyPoint point : ExtensionManager.getInstance().getExtensions(AppDestroyPoint.class)) {
            point.onAppDestroy(this);
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppType() {
        return appType;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public Bundle getStartParams() {
        return startParams;
    }

    @Override
    public Bundle getSceneParams() {
        return sceneParams;
    }

    @Override
    public <T> T getData(Class<T> clazz) {
        return getData(clazz, false);
    }

    @Override
    public <T> T getData(Class<T> clazz, boolean createIfAbsent) {
        Object value = data.get(clazz);
        if (value == null && createIfAbsent) {
            try {
                value = clazz.newInstance();
                data.put(clazz, value);
            } catch (Exception e) {
                return null;
            }
        }
        return clazz.cast(value);
    }
}
