// Stand-in for the container host: holds the Application the host gives it and the service context.
package com.alipay.mobile.framework;

import android.app.Application;
import android.content.Context;

public class LauncherApplicationAgent {
    private static final LauncherApplicationAgent INSTANCE = new LauncherApplicationAgent();

    private final MicroApplicationContext microApplicationContext = new MicroApplicationContext();
    private volatile Application application;

    public static LauncherApplicationAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the host with its Application.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public MicroApplicationContext getMicroApplicationContext() {
        return microApplicationContext;
    }

    public Context getApplicationContext() {
        return application;
    }

    public Context getBaseContext() {
        return application == null ? null : application.getBaseContext();
    }
}
