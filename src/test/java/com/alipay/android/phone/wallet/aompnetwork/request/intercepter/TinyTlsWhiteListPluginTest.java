/*
 * Checks that http traffic from a tiny app listed in ta_forceSSLAppList is refused, by sending H5
 * events from a page of app plugins-tls through the plugin manager. A send that returns true means
 * a plugin took the event and queued an answer in ctx, and false means none did. Answers are read
 * in order from the shared ctx, and tearDown requires the queue to be empty, so every test must
 * read each answer its sends cause.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.android.phone.wallet.aompnetwork.request.H5RpcPluginTest;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TinyTlsWhiteListPluginTest {
    private final H5RpcPluginTest.Ctx ctx = new H5RpcPluginTest.Ctx();

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.config("ta_forceSSLAppList", "[\"plugins-tls\"]");
    }

    @After
    public void tearDown() throws InterruptedException {
        assertNull(ctx.poll(50));
    }

    /**
     * Sends an event from a tiny-app page of app plugins-tls; more start params may follow.
     */
    private boolean send(String action, String url, String... params) {
        HostPage page = new HostPage(TestHost.app("plugins-tls", TestHost.bundle("appId", "plugins-tls", "isTinyApp", "true")), "https://h/tls");
        // Params are key/value pairs put on the page itself. A later case shows that passing
        // isTinyApp false here lifts the block, although the app bundle says true.
        page.getParams().putAll(TestHost.bundle(params));
        return H5PluginManager.getInstance().sendEvent(new H5Event(action, new JSONObject().fluentPut("url", url), page), ctx);
    }

    private void assertBlocked(String action, String... params) throws InterruptedException {
        assertTrue(action, send(action, "http://h/a", params));
        JSONObject answer = ctx.next();
        assertEquals(20, answer.getIntValue("error"));
        assertEquals("N28020001", answer.getString("signature"));
    }

    @Test
    public void httpIsBlockedForAppsForcedToSsl() throws Exception {
        for (String action : new String[]{"request", "httpRequest", "downloadFile", "uploadFile"}) {
            assertBlocked(action);
            // The same URL over https is passed on, and no answer is queued.
            assertFalse(send(action, "https://h/a"));
        }
        // The scheme test ignores case, so Http is still blocked.
        assertTrue(send("downloadFile", "Http://h/a"));
        assertEquals(20, ctx.next().getIntValue("error"));
        // With the page marked as not tiny, the event is not taken.
        assertFalse(send("request", "http://h/a", "isTinyApp", "false"));
        // The forced-https check answers before the request proxy.
        TestHost.config("ta_requestProxyAppList", "[\"plugins-tls\"]");
        assertBlocked("request");
        TestHost.config("ta_requestProxyAppList", null);
        // Moving the list to another app frees plugins-tls.
        TestHost.config("ta_forceSSLAppList", "[\"plugins-other\"]");
        assertFalse(send("request", "http://h/a"));
    }

    @Test
    public void debugExemptionCoversRequestActionsOnly() throws Exception {
        // The exemption needs both params at once; the last two cases show that either one alone
        // still blocks.
        String[] exempt = {"appInfoScene", "DEBUG", "ignoreHttpReqPermission", "true"};
        assertFalse(send("request", "http://h/a", exempt));
        assertFalse(send("httpRequest", "http://h/a", exempt));
        // Upload and download stay blocked even with the exemption.
        assertBlocked("downloadFile", exempt);
        assertBlocked("uploadFile", exempt);
        assertBlocked("request", "ignoreHttpReqPermission", "true");
        assertBlocked("request", "appInfoScene", "DEBUG");
    }

    @Test
    public void wsIsRefusedOnConnectSocket() throws Exception {
        assertTrue(send("connectSocket", "ws://h/s"));
        // A ws URL on connectSocket is answered with sendError rather than error, plus a fixed
        // message.
        assertEquals(JSONObject.parseObject("{sendError:20,errorMessage:'请求url不支持ws,请使用wss'}"), ctx.next());
        // Scheme case is ignored here too.
        assertTrue(send("connectSocket", "WS://h/s"));
        assertEquals(20, ctx.next().getIntValue("sendError"));
        assertFalse(send("connectSocket", "wss://h/s"));
        // Only connectSocket checks for ws, so a request to a ws URL is not blocked.
        assertFalse(send("request", "ws://h/s"));
    }
}
