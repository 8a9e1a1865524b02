// Stand-in for the container host: the running application that owns a page.
package com.alipay.mobile.framework;

public class MicroApplication {
    public MicroApplicationContext getMicroApplicationContext() {
        return LauncherApplicationAgent.getInstance().getMicroApplicationContext();
    }
}
