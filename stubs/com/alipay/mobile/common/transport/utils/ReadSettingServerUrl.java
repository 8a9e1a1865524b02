// Stand-in for the container host: the RPC gateway URL, the setting "rpc_gateway_url" in the shared config store.
package com.alipay.mobile.common.transport.utils;

import android.content.Context;

import com.alipay.mobile.base.config.ConfigService;

public class ReadSettingServerUrl {
    private static final ReadSettingServerUrl INSTANCE = new ReadSettingServerUrl();

    public static ReadSettingServerUrl getInstance() {
        return INSTANCE;
    }

    public String getGWFURL(Context context) {
        return ConfigService.read("rpc_gateway_url");
    }
}
