// Stand-in for the container host: the application that owns a page's context.
package com.alipay.mobile.nebulacore.wallet;

import android.content.Context;

import com.alipay.mobile.framework.MicroApplication;

public class H5WalletWrapper {
    public static MicroApplication getMicroApplication(Context context) {
        return new MicroApplication();
    }
}
