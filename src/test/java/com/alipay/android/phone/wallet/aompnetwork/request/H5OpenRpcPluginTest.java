/*
 * Checks the openRpc event, which reaches the gateway only when its operationType equals an entry
 * of "h5_openRpcWhiteList". Other types are answered with the denial object, and a missing
 * operationType is sent as an INVALID_PARAM error. Gateway setup and the answer-collecting context
 * come from H5RpcPluginTest.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5OpenRpcPluginTest {
    /**
     * The answer is compared by equality, so a denial with any extra or different key fails the
     * check.
     */
    private static final JSONObject DENIED = new JSONObject().fluentPut("error", 4).fluentPut("errorMessage", "接口无权限");
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = H5RpcPluginTest.startWithGateway();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * sendEvent returning true shows a plugin handled the event; next waits for the answer it
     * sends.
     */
    private static JSONObject openRpc(JSONObject param) throws InterruptedException {
        H5RpcPluginTest.Ctx ctx = new H5RpcPluginTest.Ctx();
        assertTrue(H5PluginManager.getInstance().sendEvent(new H5Event("openRpc", param, null), ctx));
        return ctx.next();
    }

    private static JSONObject openRpc(String operationType) throws InterruptedException {
        return openRpc(new JSONObject().fluentPut("operationType", operationType));
    }

    @Test
    public void listedOperationTypeIsSentThroughTheGateway() throws Exception {
        TestHost.config("h5_openRpcWhiteList", "[\"plugins.open.other\",\"plugins.open\"]");
        // The list order does not matter, only an exact entry.
        assertEquals("plugins.open", openRpc("plugins.open").getString("op"));
        assertEquals("plugins.open", server.received.poll().header("Operation-Type"));
    }

    @Test
    public void otherOperationTypesAreDenied() throws Exception {
        assertEquals("INVALID_PARAM", openRpc(new JSONObject()).getString("sendError"));
        // With no list configured, every operation type is denied.
        assertEquals(DENIED, openRpc("plugins.open"));
        TestHost.config("h5_openRpcWhiteList", "[\"plugins.open\"]");
        // A longer type or a shorter prefix of a listed one is denied too.
        assertEquals(DENIED, openRpc("plugins.open.x"));
        assertEquals(DENIED, openRpc("plugins"));
        TestHost.config("h5_openRpcWhiteList", "[]");
        assertEquals(DENIED, openRpc("plugins.open"));
        // Denied calls never reach the gateway.
        assertTrue(server.received.isEmpty());
    }
}
