package com.alipay.android.phone.wallet.aompnetwork.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.android.phone.wallet.aompnetwork.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AOMPNetworkHandlersTest {
    private static final String URL = "http://handlers.test/";

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static boolean enabled(String... startParams) {
        return AOMPNetworkHandlers.enableHttpRequest(URL, TestHost.app("handlersSslApp", TestHost.bundle(startParams)));
    }

    @Test
    public void httpIsRefusedForForcedSslAppsUnlessDebugIgnoresIt() {
        assertTrue(enabled());
        assertFalse(AOMPNetworkHandlers.enableHttpRequest("", TestHost.app("handlersSslApp", TestHost.bundle())));
        assertFalse(AOMPNetworkHandlers.enableHttpRequest(URL, null));
        TestHost.config("ta_forceSSLAppList", "[\"handlersSslApp\"]");
        assertFalse(enabled());
        assertTrue(enabled("appInfoScene", "DEBUG", "ignoreHttpReqPermission", "true"));
        assertFalse(enabled("appInfoScene", "DEBUG"));
        assertFalse(enabled("appInfoScene", "TRIAL", "ignoreHttpReqPermission", "true"));
    }
}
