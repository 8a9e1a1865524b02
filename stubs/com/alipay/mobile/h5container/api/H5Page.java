// Stand-in for the container host: a page shown by the container.
package com.alipay.mobile.h5container.api;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public interface H5Page {
    String getUrl();

    Bundle getParams();

    H5PageData getPageData();

    WebView getWebView();

    Context getContext();

    boolean isNebulaX();
}
