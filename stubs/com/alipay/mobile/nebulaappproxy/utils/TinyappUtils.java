// Stand-in for the container host: whether a page runs a debug version of its app.
package com.alipay.mobile.nebulaappproxy.utils;

import com.alibaba.ariver.resource.api.models.AppInfoScene;
import com.alipay.mobile.h5container.api.H5Page;

public class TinyappUtils {
    public static boolean isDebugVersion(H5Page page) {
        return page != null && AppInfoScene.extractScene(page.getParams()) == AppInfoScene.DEBUG;
    }
}
