// Stand-in for the container host: scales a text size by the user's font scale.
package com.alipay.mobile.framework.service.textsize;

import android.content.Context;

import com.alipay.mobile.framework.LauncherApplicationAgent;

public class TextSizeService {
    public float transformSize(float size) {
        Context context = LauncherApplicationAgent.getInstance().getApplicationContext();
        return context == null ? size : size * context.getResources().getConfiguration().fontScale;
    }
}
