package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TinyAppRequestProxyExtensionTest {
    private LocalServer gateway;

    @Before
    public void setUp() throws IOException {
        TestHost.start();
        // The gateway answers by the end of the proxied url.
        gateway = new LocalServer().on("/gw", (ex, r) -> {
            String url = JSON.parseArray(r.text()).getJSONObject(0).getString("url");
            if (url.endsWith("down")) {
                LocalServer.reply(ex, 500, "down");
            } else {
                LocalServer.reply(ex, 200, url.endsWith("ok") ? "{\"isSuccess\":true,\"statusCode\":201,\"data\":\"hello\"}"
                        : url.endsWith("num") ? "{\"isSuccess\":false,\"statusCode\":500,\"errorCode\":\"1001\"}"
                        : url.endsWith("text") ? "{\"isSuccess\":false,\"errorCode\":\"E1\"}" : "null");
            }
        });
        TestHost.config("rpc_gateway_url", gateway.url("/gw"));
        TestHost.config("ta_requestProxyAppList", "[\"proxyTest.app\"]");
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /** A request without a task id: the proxy answers before that check. */
    private static JSONObject request(String url, String data) throws Throwable {
        JSONObject params = new JSONObject().fluentPut("url", url).fluentPut("data", data);
        return TestHost.call("request", params.toJSONString(), TestHost.app("proxyTest.app", TestHost.bundle()), null, null);
    }

    @Test
    public void requestsOfListedAppsGoThroughTheGateway() throws Throwable {
        JSONObject answer = request("https://proxied.test/ok", "a=1&e=&b=x%20y%3Dz%26w&flag");
        assertEquals(201, answer.getIntValue("status"));
        assertEquals("hello", answer.getString("data"));
        assertEquals("5", answer.getJSONObject("headers").getString("Content-Length"));
        assertFalse(answer.containsKey("error"));
        LocalServer.Received got = gateway.received.poll(5, TimeUnit.SECONDS);
        assertEquals("MiniappControlService.miniappProxy", got.header("Operation-Type"));
        JSONObject sent = JSON.parseArray(got.text()).getJSONObject(0);
        assertEquals("proxyTest.app", sent.getString("appId"));
        assertEquals("https://proxied.test/ok", sent.getString("url"));
        JSONArray entries = sent.getJSONObject("data").getJSONArray("entries");
        assertEquals(4, entries.size());
        assertEquals("", entries.getJSONObject(1).getString("value"));
        assertEquals("b", entries.getJSONObject(2).getString("key"));
        assertEquals("x y=z&w", entries.getJSONObject(2).getString("value"));
        assertEquals("flag", entries.getJSONObject(3).getString("key"));
        assertEquals("", entries.getJSONObject(3).getString("value"));
    }

    @Test
    public void gatewayFailuresBecomeErrors() throws Throwable {
        JSONObject numeric = request("https://proxied.test/num", "{\"k\":\"v\"}");
        assertEquals(1001, numeric.getIntValue("error"));
        assertEquals(500, numeric.getIntValue("status"));
        assertEquals("N28023001", numeric.getString("signature"));
        assertEquals(23, request("https://proxied.test/text", null).getIntValue("error"));
        JSONObject down = request("https://proxied.test/down", null);
        assertEquals(22, down.getIntValue("error"));
        assertEquals("N28022001", down.getString("signature"));
        assertEquals(22, request("https://proxied.test/null", null).getIntValue("error"));
    }
}
