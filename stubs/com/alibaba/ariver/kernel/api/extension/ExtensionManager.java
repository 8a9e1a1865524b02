// Stand-in for the container host: the registry of the bundle's extensions, in registration order.
package com.alibaba.ariver.kernel.api.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionManager {
    private static final ExtensionManager INSTANCE = new ExtensionManager();

    private final List<Object> extensions = new CopyOnWriteArrayList<>();

    public static ExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Host side: registers an extension for every point and bridge action it implements.
     */
    public void register(Object extension) {
        extensions.add(extension);
    }

    /**
     * Host side: the registered extensions of a type, in registration order.
     */
    public <T> List<T> getExtensions(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object extension : extensions) {
            if (type.isInstance(extension)) {
                found.add(type.cast(extension));
            }
        }
        return found;
    }
}
