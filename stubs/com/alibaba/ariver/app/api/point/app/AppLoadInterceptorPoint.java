// Stand-in for the container host: told when an app loads.
package com.alibaba.ariver.app.api.point.app;

import android.os.Bundle;

import com.alibaba.ariver.app.api.AppLoadResult;

public interface AppLoadInterceptorPoint {
    void intercept(String scene, Bundle startParams, Bundle prepareParams, AppLoadResult appLoadResult);
}
