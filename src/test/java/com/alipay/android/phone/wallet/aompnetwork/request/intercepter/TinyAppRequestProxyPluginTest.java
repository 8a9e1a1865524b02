package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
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
public class TinyAppRequestProxyPluginTest {
    private LocalServer server;
    private volatile String reply;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        server = new LocalServer().on("/gw", (exchange, request) -> LocalServer.reply(exchange, 200, reply));
        TestHost.config("rpc_gateway_url", server.url("/gw"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static boolean send(String action, String appId, String data, H5RpcPluginTest.Ctx ctx) {
        HostPage page = new HostPage(TestHost.app(appId, TestHost.bundle("appId", appId)), "https://h/proxy");
        JSONObject param = new JSONObject().fluentPut("url", "https://h/p").fluentPut("data", data);
        return H5PluginManager.getInstance().sendEvent(new H5Event(action, param, page), ctx);
    }

    @Test
    public void requestsOfProxiedAppsAreAnsweredFromTheGateway() throws Exception {
        TestHost.config("ta_requestProxyAppList", "[\"plugins-proxy\"]");
        H5RpcPluginTest.Ctx ctx = new H5RpcPluginTest.Ctx();
        reply = "{\"isSuccess\":true,\"statusCode\":200,\"data\":\"hello\"}";
        assertTrue(send("request", "plugins-proxy", "{\"k\":\"v\"}", ctx));
        assertEquals(JSON.parseObject("{status:200,data:'hello',headers:{'Content-Length':'5'}}"), ctx.next());
        LocalServer.Received got = server.received.poll();
        assertEquals("MiniappControlService.miniappProxy", got.header("Operation-Type"));
        assertEquals(JSON.parseArray("[{appId:'plugins-proxy',url:'https://h/p',data:{entries:[{key:'k',value:'v'}]}}]"),
                JSON.parseArray(got.text()));

        reply = "{\"isSuccess\":false,\"statusCode\":502,\"errorCode\":\"1234\"}";
        assertTrue(send("httpRequest", "plugins-proxy", "k=v&e=&t=a%3Db%26c&flag", ctx));
        JSONObject failed = ctx.next();
        assertEquals(JSON.parseObject("{entries:[{key:'k',value:'v'},{key:'e',value:''},{key:'t',value:'a=b&c'},{key:'flag',value:''}]}"),
                JSON.parseArray(server.received.poll().text()).getJSONObject(0).getJSONObject("data"));
        assertEquals(502, failed.getIntValue("status"));
        assertEquals(1234, failed.getIntValue("error"));
        assertEquals("N28023001", failed.getString("signature"));

        assertFalse(send("request", "plugins-other", null, ctx));
    }
}
