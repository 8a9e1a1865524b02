// Stand-in for the container host: a proxy that asks every extension registered for a point.
package com.alibaba.ariver.kernel.api.extension;

import com.alibaba.ariver.kernel.api.extension.resolver.ResultResolver;
import com.alibaba.ariver.kernel.api.node.Node;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ExtensionPoint<T> {
    private final Class<T> extensionClass;
    private ExtensionManager manager = ExtensionManager.getInstance();
    private ResultResolver resolver;

    private ExtensionPoint(Class<T> extensionClass) {
        this.extensionClass = extensionClass;
    }

    public static <T> ExtensionPoint<T> as(Class<T> extensionClass) {
        return new ExtensionPoint<>(extensionClass);
    }

    /**
     * Extensions are registered for the whole bundle here, so every node sees the same ones.
     */
    public ExtensionPoint<T> node(Node node) {
        return this;
    }

    public ExtensionPoint<T> extensionManager(ExtensionManager manager) {
        if (manager != null) {
            this.manager = manager;
        }
        return this;
    }

    public ExtensionPoint<T> resolve(ResultResolver resolver) {
        this.resolver = resolver;
        return this;
    }

    /**
     * Each call asks every extension in registration order; the list of results goes to the
     * resolver when one is given, else the first result is returned.
     */
    public T create() {
        final List<T> extensions = manager.getExtensions(extensionClass);
        final ResultResolver resultResolver = resolver;
        return extensionClass.cast(Proxy.newProxyInstance(extensionClass.getClassLoader(), new Class<?>[]{extensionClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        List<Object> results = new ArrayList<>();
                        for (T extension : extensions) {
                            try {
                                results.add(method.invoke(extension, args));
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                        if (resultResolver != null) {
                            return resultResolver.resolve(results);
                        }
                        return results.isEmpty() ? null : results.get(0);
                    }
                }));
    }
}
