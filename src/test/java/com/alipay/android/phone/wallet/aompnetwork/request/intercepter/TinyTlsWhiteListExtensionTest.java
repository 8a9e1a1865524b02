package com.alipay.android.phone.wallet.aompnetwork.request.intercepter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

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
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TinyTlsWhiteListExtensionTest {
    private static final AtomicInteger IDS = new AtomicInteger(741000);
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        TestHost.start();
        TestHost.config("ta_forceSSLAppList", "[\"tlsTest.forced\"]");
        server = new LocalServer().on("/tls", (ex, r) -> LocalServer.reply(ex, 200, "ok"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static JSONObject request(String url, Bundle startParams) throws Throwable {
        return TestHost.call("request", "{\"url\":\"" + url + "\",\"requestTaskId\":" + IDS.incrementAndGet() + "}",
                TestHost.app("tlsTest.forced", startParams), null, null);
    }

    @Test
    public void httpIsRefusedForAnAppForcedToSsl() throws Throwable {
        JSONObject answer = request(server.url("/tls"), TestHost.bundle());
        assertEquals(20, answer.getIntValue("error"));
        assertEquals("N28020001", answer.getString("signature"));
        assertEquals(20, request(server.url("/tls").replace("http:", "HTTP:"), TestHost.bundle()).getIntValue("error"));
        assertNull(server.received.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unparsableUrlsAndDebugLaunches() throws Throwable {
        assertEquals(2, request("http://a b", TestHost.bundle()).getIntValue("error"));
        assertEquals(20, request(server.url("/tls"), TestHost.bundle("appInfoScene", "DEBUG")).getIntValue("error"));
        assertEquals(20, request(server.url("/tls"), TestHost.bundle("ignoreHttpReqPermission", "true")).getIntValue("error"));
        JSONObject debug = request(server.url("/tls"), TestHost.bundle("appInfoScene", "DEBUG", "ignoreHttpReqPermission", "true"));
        assertEquals("ok", debug.getString("data"));
    }
}
