// Stand-in for the container host: a page of a running app.
package com.alibaba.ariver.app.api;

import android.os.Bundle;

import com.alibaba.ariver.kernel.api.node.Node;

public interface Page extends Node {
    App getApp();

    Bundle getStartParams();

    Bundle getSceneParams();

    String getPageURI();

    String getOriginalURI();

    PageContext getPageContext();
}
