// Stand-in for the container host: calls a bridge action by name, filling each parameter by its @Binding annotation.
package com.alibaba.ariver.engine.api.bridge;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingApiContext;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingCallback;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingId;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingNode;
import com.alibaba.ariver.engine.api.bridge.extension.annotation.BindingRequest;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.ariver.kernel.api.annotation.ActionFilter;
import com.alibaba.ariver.kernel.api.extension.ExtensionManager;
import com.alibaba.ariver.kernel.api.extension.bridge.BridgeExtension;
import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BridgeDispatcher {

    /**
     * Runs the action on the first registered bridge extension that has it; an answer returned by
     * the method goes to the callback. Returns false when no extension has the action.
     */
    public static boolean call(String action, JSONObject params, App app, Page page, ApiContext apiContext,
                               BridgeCallback callback, String callId) throws Throwable {
        for (BridgeExtension extension : ExtensionManager.getInstance().getExtensions(BridgeExtension.class)) {
            for (Method method : extension.getClass().getMethods()) {
                if (!method.getName().equals(action) || !method.isAnnotationPresent(ActionFilter.class)) {
                    continue;
                }
                Annotation[][] annotations = method.getParameterAnnotations();
                Object[] args = new Object[annotations.length];
                for (int i = 0; i < args.length; i++) {
                    for (Annotation annotation : annotations[i]) {
                        if (annotation instanceof BindingApiContext) {
                            args[i] = apiContext;
                        } else if (annotation instanceof BindingRequest) {
                            args[i] = params;
                        } else if (annotation instanceof BindingCallback) {
                            args[i] = callback;
                        } else if (annotation instanceof BindingId) {
                            args[i] = callId;
                        } else if (annotation instanceof BindingNode) {
                            args[i] = ((BindingNode) annotation).value() == App.class ? app : page;
                        }
                    }
                }
                Object result;
                try {
                    result = method.invoke(extension, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof BridgeResponse && callback != null) {
                    callback.sendBridgeResponse((BridgeResponse) result);
                }
                return true;
            }
        }
        return false;
    }
}
