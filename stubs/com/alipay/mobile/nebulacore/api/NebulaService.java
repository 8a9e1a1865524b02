// Stand-in for the container host: the container service.
package com.alipay.mobile.nebulacore.api;

import com.alibaba.ariver.kernel.api.extension.ExtensionManager;

public interface NebulaService {
    ExtensionManager getExtensionManager();
}
