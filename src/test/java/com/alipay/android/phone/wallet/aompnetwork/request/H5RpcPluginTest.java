/*
 * Checks H5RpcPlugin's rpc event and its optional SPM query before sending. An rpc event forwards
 * requestData as the body and headers as HTTP headers to a local gateway that echoes the operation
 * type. When the page URL matches the "h5_querySpmBeforeRpc" config, the plugin asks the web view
 * for the SPM through evaluateJavascript and sends once, either when a non-empty value arrives
 * within the allowed time or when a timer on the main looper fires. Web keeps the script callback
 * so a test decides when and what to answer, the Robolectric looper shadow lets it inspect and
 * advance that timer, and Ctx collects the answers in order.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebula.provider.H5LogProvider;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5AppRpcUpdate;
import com.alipay.mobile.nebulaappproxy.api.rpc.H5AppWholeNetworkUtil;
import com.alipay.mobile.nebulacore.Nebula;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class H5RpcPluginTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = startWithGateway();
    }

    /**
     * Starts the host with a gateway on 127.0.0.1 that answers {"op": the operation type}.
     */
    static LocalServer startWithGateway() throws Exception {
        TestHost.start();
        LocalServer gateway = new LocalServer().on("/gw", (exchange, request) ->
                LocalServer.reply(exchange, 200, "{\"op\":\"" + request.header("Operation-Type") + "\"}"));
        TestHost.config("rpc_gateway_url", gateway.url("/gw"));
        return gateway;
    }

    @After
    public void tearDown() {
        // Clears the log provider that spmPage installs, so it does not carry over into other
        // tests.
        Nebula.setProvider(H5LogProvider.class.getName(), null);
        server.close();
    }

    @Test
    public void rpcEventIsSentThroughTheGateway() throws Exception {
        Ctx ctx = new Ctx();
        // Uses fastjson's lenient syntax with unquoted keys and single quotes.
        JSONObject param = JSON.parseObject("{operationType:'plugins.rpc',requestData:[{a:1}],headers:{'X-Plugins':'h'}}");
        assertTrue(H5PluginManager.getInstance().sendEvent(new H5Event("rpc", param, null), ctx));
        assertEquals("plugins.rpc", ctx.next().getString("op"));
        LocalServer.Received got = server.received.poll();
        assertEquals("[{\"a\":1}]", got.text());
        // The entries of headers are sent as HTTP request headers.
        assertEquals("h", got.header("X-Plugins"));
    }

    @Test
    public void prepareResetsTheUpdateFlags() {
        // Both flags are set first, so the assertion shows onPrepare cleared them.
        H5AppRpcUpdate.hasShowDialog = true;
        H5AppWholeNetworkUtil.hasAsyncUpdate = true;
        H5EventFilter filter = new H5EventFilter();
        new H5RpcPlugin().onPrepare(filter);
        assertTrue(filter.hasAction("rpc"));
        assertFalse(H5AppRpcUpdate.hasShowDialog || H5AppWholeNetworkUtil.hasAsyncUpdate);
    }

    @Test
    public void spmInTimeSendsOnceWithoutTheTimer() throws Exception {
        Ctx ctx = new Ctx();
        // 200 ms is accepted as the limit and the value arrives at once, so the send happens
        // without waiting.
        spmPage("200", ctx).callback.onReceiveValue("\"a.b\"");
        assertEquals("plugins.rpc.spm", ctx.next().getString("op"));
        // A zero next-task time means no timer is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void lateOrEmptySpmLeavesTheSendToTheTimer() throws Exception {
        Ctx ctx = new Ctx();
        // 500 ms is out of range and falls back to 50 ms, so a value after 80 ms is late.
        Web web = spmPage("500", ctx);
        // The value arrives after the 50 ms limit, so it does not send by itself.
        Thread.sleep(80);
        web.callback.onReceiveValue("\"a.b\"");
        // The timer is still queued 50 ms ahead; advancing the looper by 50 ms fires it and sends.
        assertEquals(50, timerDelay());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("plugins.rpc.spm", ctx.next().getString("op"));

        // An empty SPM string also leaves the send to the 200 ms timer.
        spmPage("200", ctx).callback.onReceiveValue("\"\"");
        assertEquals(200, timerDelay());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("plugins.rpc.spm", ctx.next().getString("op"));
        // No second answer within 300 ms, so each rpc is sent only once.
        assertNull(ctx.poll(300));
    }

    private static long timerDelay() {
        // Time from now to the next queued main-looper task in uptime milliseconds, e.g. 50 for a
        // 50 ms timer posted just before; with nothing queued the zero task time gives a negative
        // value.
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Sends an rpc event from a page that has not started, whose url matches the SPM config.
     */
    private static Web spmPage(String time, Ctx ctx) {
        // Installs a log provider that answers false for every token for this page's rpc; tearDown
        // removes it.
        Nebula.setProvider(H5LogProvider.class.getName(), (H5LogProvider) token -> false);
        // The config url "plugins-spm" appears in the page URL, which triggers the SPM query.
        TestHost.config("h5_querySpmBeforeRpc", "{\"url\":\"plugins-spm\",\"time\":" + time + "}");
        HostPage page = new HostPage(TestHost.app("plugins-spm", TestHost.bundle()), "https://h/plugins-spm.html");
        Web web = new Web();
        page.setWebView(web);
        JSONObject param = JSON.parseObject("{operationType:'plugins.rpc.spm'}");
        assertTrue(H5PluginManager.getInstance().sendEvent(new H5Event("rpc", param, page), ctx));
        // A stored callback shows the plugin asked the page for its SPM instead of sending at
        // once.
        assertNotNull(web.callback);
        return web;
    }

    /**
     * A web view that keeps the script callback, for the test to answer when it chooses.
     */
    static class Web extends WebView {
        /**
         * Holds the callback of the last evaluateJavascript call; the script itself is never run.
         */
        ValueCallback<String> callback;

        Web() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            callback = resultCallback;
        }
    }

    /**
     * Keeps the answers of the plugins; an error sent apart is kept as {sendError}.
     */
    public static class Ctx extends TestHost.Answers implements H5BridgeContext {
        @Override
        public boolean sendBridgeResult(JSONObject result) {
            sendJSONResponse(result);
            return true;
        }

        @Override
        public boolean sendError(H5Event event, H5Event.Error error) {
            // The error is kept by its enum name, e.g. "INVALID_PARAM".
            return sendBridgeResult(new JSONObject().fluentPut("sendError", error.name()));
        }

        @Override
        public boolean sendError(int error, String errorMessage) {
            // A numeric error code is kept together with its message.
            return sendBridgeResult(new JSONObject().fluentPut("sendError", error).fluentPut("errorMessage", errorMessage));
        }
    }
}
