// Stand-in for the container host: page logging; the host registers one when it tracks page starts.
package com.alipay.mobile.nebula.provider;

public interface H5LogProvider {
    boolean isPageStarted(String pageToken);
}
