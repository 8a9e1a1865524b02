package com.alipay.android.phone.wallet.aompnetwork.prefetch.util;

import android.content.Context;

import com.alipay.mobile.framework.LauncherApplicationAgent;

import java.io.File;

/**
 * The folder that holds the downloaded prefetch config file.
 */
public class AOMPPrefetchUtil {

    private static final String DIR_NAME = "aompprefetch";

    /**
     * The folder under the application's files dir, made when missing; "" when it can't be had.
     */
    public static String getAompprefetchFileDir() {
        Context context = LauncherApplicationAgent.getInstance().getApplicationContext();
        // Returns "" before the application context is ready.
        if (context == null || context.getFilesDir() == null) {
            return "";
        }
        File dir = new File(context.getFilesDir(), DIR_NAME);
        // An existing folder is reused. If it cannot be made, the result is "".
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static void cleanAompprefetchFileDir() {
        String path = getAompprefetchFileDir();
        // No folder, or listFiles returning null, means there is nothing to delete. Only direct
        // entries are deleted, and delete results are ignored.
        File[] files = path.isEmpty() ? null : new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
