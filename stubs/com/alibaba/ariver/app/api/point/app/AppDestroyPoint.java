// Stand-in for the container host: told when an app is destroyed.
package com.alibaba.ariver.app.api.point.app;

import com.alibaba.ariver.app.api.App;

public interface AppDestroyPoint {
    void onAppDestroy(App app);
}
