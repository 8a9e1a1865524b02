// Stand-in for the container host: the actions a plugin takes.
package com.alipay.mobile.h5container.api;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class H5EventFilter {
    private final Set<String> actions = new CopyOnWriteArraySet<>();

    public void addAction(String action) {
        actions.add(action);
    }

    /**
     * Host side: whether the plugin takes this action.
     */
    public boolean hasAction(String action) {
        return actions.contains(action);
    }
}
