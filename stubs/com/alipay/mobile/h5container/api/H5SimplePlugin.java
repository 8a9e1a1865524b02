// Stand-in for the container host: a container plugin that takes no action unless it overrides these.
package com.alipay.mobile.h5container.api;

public class H5SimplePlugin {
    public void onPrepare(H5EventFilter filter) {
    }

    public boolean handleEvent(H5Event event, H5BridgeContext context) {
        return false;
    }

    public boolean interceptEvent(H5Event event, H5BridgeContext context) {
        return false;
    }
}
