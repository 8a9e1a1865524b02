/*
 * Runs NXRpcImpl, the RVRpcProxy the host hands out, against a LocalServer that echoes each
 * request. Each send either returns an RVRpcResponse or throws an RVRpcException with a code. The
 * server queues what it received, so the test can check method, URI, headers and body.
 * rpc_gateway_url points at the server's /gw unless a test or an RVRpcConfig picks another path.
 * Because received() takes requests in arrival order, a test must poll once for every request sent
 * before the one it checks.
 */
package com.alipay.android.phone.wallet.aompnetwork.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcConfig;
import com.alibaba.ariver.kernel.common.rpc.RVRpcException;
import com.alibaba.ariver.kernel.common.rpc.RVRpcProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcResponse;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.framework.service.ext.SimpleRpcService;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NXRpcImplTest {
    private LocalServer server;
    private NXRpcImpl rpc;

    @Before
    public void setUp() throws IOException {
        TestHost.start();
        // The cast fails if the host registers another class for RVRpcProxy.
        rpc = (NXRpcImpl) RVProxy.get(RVRpcProxy.class);
        // Answers "ok:" + the request body, with the path in header Rpc-test; /err fails, /slow is late.
        server = new LocalServer().on("/", (exchange, request) -> {
            if (request.uri.startsWith("/slow")) {
                // The 2-second sleep outlasts the 300 ms timeout used later, and an interrupt ends
                // the handler with no reply.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The path echoed in Rpc-test lets a test see which gateway URL was used.
            LocalServer.reply(exchange, request.uri.startsWith("/err") ? 503 : 200, ok(request.body), "Rpc-test", request.uri);
        });
        TestHost.config("rpc_gateway_url", server.url("/gw"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static byte[] ok(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ok:".getBytes("UTF-8"));
        out.write(body);
        return out.toByteArray();
    }

    private LocalServer.Received received() throws InterruptedException {
        // Returns null if nothing has been received after 5 seconds.
        return server.received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void hostProxySendsJsonThroughTheGateway() throws Exception {
        // A JSON request body is sent unchanged, so the answer is ok: plus that text.
        RVRpcResponse response = rpc.sendSimpleRpc(null, false, "rpcTest.json", null, "[{\"a\":1}]", null);
        assertEquals("ok:[{\"a\":1}]", response.getResponse());
        assertEquals("/gw", response.getHeaders().get("Rpc-test"));
        LocalServer.Received got = received();
        assertEquals("POST", got.method);
        assertEquals("rpcTest.json", got.header("Operation-Type"));
    }

    @Test
    public void emptyJsonAndPbRequests() throws Exception {
        // Null JSON params are sent as [{}].
        assertEquals("ok:[{}]", rpc.sendSimpleRpcJsapi(null, false, "rpcTest.empty", null, null, null).getResponse());
        byte[] bytes = {0, 1, (byte) 0xff};
        // A byte[] PB request returns the raw byte[] answer.
        assertArrayEquals(ok(bytes), (byte[]) rpc.sendSimpleRpc(null, true, "rpcTest.pb", null, bytes, null).getResponse());
        // Drains the rpcTest.empty request so that the next poll gets the PB one.
        received();
        assertArrayEquals(bytes, received().body);
        // A String PB request is Base64-decoded before sending, and the answer comes back
        // Base64-encoded with DEFAULT flags, as the next assert expects.
        Object base64 = rpc.sendSimpleRpc(null, true, "rpcTest.pb64", null, Base64.encodeToString(bytes, Base64.NO_WRAP), null).getResponse();
        assertArrayEquals(bytes, received().body);
        assertEquals(Base64.encodeToString(ok(bytes), Base64.DEFAULT), base64);
        // Text that is not Base64 fails with no RPC code and is not sent.
        assertEquals(-1, assertThrows(RVRpcException.class,
                () -> rpc.sendSimpleRpc(null, true, "rpcTest.bad64", null, "*not base64*", null)).getCode());
        // An empty queue also proves every earlier request was drained.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void failuresBecomeRvRpcExceptionsWithTheirCode() throws Exception {
        // The /err path answers 503, which becomes the exception code.
        TestHost.config("rpc_gateway_url", server.url("/err"));
        assertEquals(503, assertThrows(RVRpcException.class,
                () -> rpc.sendSimpleRpc(null, false, "rpcTest.err", null, "[]", null)).getCode());
        LocalServer closed = new LocalServer();
        TestHost.config("rpc_gateway_url", closed.url("/gw"));
        // Closing the server before the send makes the connection fail, giving code 2 with an
        // IOException cause.
        closed.close();
        RVRpcException down = assertThrows(RVRpcException.class,
                () -> rpc.sendSimpleRpc(null, false, "rpcTest.down", null, "[]", null));
        assertEquals(2, down.getCode());
        assertTrue(down.getCause() instanceof IOException);
        // A null PB request fails before sending, with no RPC code.
        assertEquals(-1, assertThrows(RVRpcException.class,
                () -> rpc.sendSimpleRpc(null, true, "rpcTest.null", null, null, null)).getCode());
    }

    @Test
    public void configReachesTheGateway() throws Exception {
        HostPage page = new HostPage(TestHost.app("rpcCfgApp", TestHost.bundle()), "https://rpc.test/index");
        RVRpcConfig config = new RVRpcConfig().setGwUrl(server.url("/cfg"))
                .setRequestHeader(Collections.singletonMap("X-rpc-cfg", "v1"));
        // The config's gateway wins over rpc_gateway_url, and its headers go out together with the
        // extra headers.
        rpc.sendSimpleRpc(page, false, "rpcTest.cfg", config, "[]", Collections.singletonMap("X-Ext", "e1"));
        LocalServer.Received got = received();
        assertEquals("/cfg", got.uri);
        assertEquals("v1", got.header("X-rpc-cfg"));
        assertEquals("e1", got.header("X-Ext"));

        RVRpcException late = assertThrows(RVRpcException.class, () -> rpc.sendSimpleRpc(page, false, "rpcTest.slow",
                new RVRpcConfig().setGwUrl(server.url("/slow")).setTimeout(300L), "[]", null));
        assertEquals(2, late.getCode());
        assertTrue(late.getCause() instanceof SocketTimeoutException);
        // The slow request still reaches the server, so it must be drained.
        received();

        SimpleRpcService json = rpc.getRpcProxy(SimpleRpcService.class, new RVRpcConfig().setGwUrl(server.url("/plain")));
        // A JSON proxy returns the answer text.
        assertEquals("ok:[]", json.executeRPC("rpcTest.proxy", "[]", null));
        assertEquals("/plain", received().uri);
        // The config, now pointing at /pb, still carries its X-rpc-cfg header into the PB proxy's
        // request.
        SimpleRpcService pb = rpc.getPBRpcProxy(SimpleRpcService.class, config.setGwUrl(server.url("/pb")));
        pb.executeRPC("rpcTest.pbProxy", new byte[]{7}, null);
        got = received();
        assertEquals("/pb", got.uri);
        assertEquals("v1", got.header("X-rpc-cfg"));
    }
}
