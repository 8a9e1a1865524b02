// Stand-in for the container host: an extension whose @ActionFilter methods are bridge actions.
package com.alibaba.ariver.kernel.api.extension.bridge;

import com.alibaba.ariver.kernel.api.security.Permission;

public interface BridgeExtension {
    void onInitialized();

    void onFinalized();

    Permission permit();
}
