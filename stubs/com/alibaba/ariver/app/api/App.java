// Stand-in for the container host: a running mini app.
package com.alibaba.ariver.app.api;

import android.os.Bundle;

import com.alibaba.ariver.kernel.api.node.Node;

public interface App extends Node {
    String getAppId();

    String getAppType();

    String getAppVersion();

    Bundle getStartParams();

    Bundle getSceneParams();

    <T> T getData(Class<T> clazz);

    <T> T getData(Class<T> clazz, boolean createIfAbsent);
}
