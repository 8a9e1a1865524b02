// Stand-in for the container host: told when an app is created.
package com.alibaba.ariver.app.api.point.app;

import com.alibaba.ariver.app.api.App;

public interface AppCreatePoint {
    void onAppCreate(App app);
}
