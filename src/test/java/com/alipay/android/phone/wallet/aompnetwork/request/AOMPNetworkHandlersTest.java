/*
 * Checks how AOMPNetworkHandlers treats plain http for apps named in the "ta_forceSSLAppList"
 * config. enableHttpRequest refuses such apps unless a DEBUG scene sets ignoreHttpReqPermission,
 * and handleRedirectRequest does not follow a redirect for them. The host is started before each
 * test, and config set during a test changes the calls that follow it.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.common.transport.h5.H5HttpUrlRequest;
import com.alipay.mobile.common.transport.h5.H5HttpUrlResponse;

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

    /**
     * Start params come in key and value pairs, e.g. enabled("appInfoScene", "DEBUG") gives one
     * entry.
     */
    private static boolean enabled(String... startParams) {
        return AOMPNetworkHandlers.enableHttpRequest(URL, TestHost.app("handlersSslApp", TestHost.bundle(startParams)));
    }

    @Test
    public void httpIsRefusedForForcedSslAppsUnlessDebugIgnoresIt() {
        // Before the app is listed, http is allowed; an empty URL or a null app is refused
        // regardless.
        assertTrue(enabled());
        assertFalse(AOMPNetworkHandlers.enableHttpRequest("", TestHost.app("handlersSslApp", TestHost.bundle())));
        assertFalse(AOMPNetworkHandlers.enableHttpRequest(URL, null));
        TestHost.config("ta_forceSSLAppList", "[\"handlersSslApp\"]");
        assertFalse(enabled());
        // Only a DEBUG scene together with ignoreHttpReqPermission "true" bypasses the list; DEBUG
        // alone or TRIAL with the flag does not.
        assertTrue(enabled("appInfoScene", "DEBUG", "ignoreHttpReqPermission", "true"));
        assertFalse(enabled("appInfoScene", "DEBUG"));
        assertFalse(enabled("appInfoScene", "TRIAL", "ignoreHttpReqPermission", "true"));
    }

    @Test
    public void aPlainHttpRedirectIsNotFollowedForAnAppForcedToSsl() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Any path other than "/moved" gets a 302 whose Location points to "/moved" on the
            // same http server.
            server.on("/", (ex, r) -> LocalServer.reply(ex, r.uri.equals("/moved") ? 200 : 302, "", "Location", server.url("/moved")));
            H5HttpUrlRequest request = new H5HttpUrlRequest(server.url("/start"));
            request.setRequestMethod("GET");
            // The first response is the 302 itself, which is later passed to
            // handleRedirectRequest.
            H5HttpUrlResponse redirect = AOMPNetworkHandlers.doRequest(request, 5000);
            TestHost.config("ta_forceSSLAppList", "[\"handlersSslApp\"]");
            // For the listed app the same response object is returned unfollowed, and the server
            // saw only the first request.
            assertSame(redirect, AOMPNetworkHandlers.handleRedirectRequest(redirect, request, 5000,
                    TestHost.app("handlersSslApp", TestHost.bundle()), 0));
            assertEquals(1, server.received.size());
            // For an unlisted app the redirect is followed to "/moved", which answers 200.
            assertEquals(200, AOMPNetworkHandlers.handleRedirectRequest(redirect, request, 5000,
                    TestHost.app("handlersOtherApp", TestHost.bundle()), 0).getCode());
        }
    }
}
