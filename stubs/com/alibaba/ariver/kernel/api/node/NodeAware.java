// Stand-in for the container host: an extension that is handed the node it serves.
package com.alibaba.ariver.kernel.api.node;

import java.lang.ref.WeakReference;

public interface NodeAware<T> {
    void setNode(WeakReference<T> node);

    Class<T> getNodeType();
}
