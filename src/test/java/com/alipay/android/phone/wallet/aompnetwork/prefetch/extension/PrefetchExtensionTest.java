/*
 * Drives the prefetch path end to end against a local HTTP server. A service call or a launch with
 * a loaded config starts an RPC prefetch through the gateway, and its result is stored in
 * MemoryCache under a request id. The getBackgroundFetchData bridge call then answers from that
 * cache, waits for an in-flight prefetch, or fetches at once. Prefetches finish on background
 * threads, so the helpers poll for the cache, the manager and the received requests. The shared
 * latch "slow" holds gateway replies for "slow" operations until a test releases it, which keeps a
 * prefetch visibly in flight. The answers asserted here carry a status (0 answered, 1 still in
 * flight, 2 error) and a flag telling whether the data came from a prefetch.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.android.phone.wallet.aompnetwork.api.AOMPPreFetchService;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcPO;
import com.alipay.android.phone.wallet.aompnetwork.api.PreRpcThreadPool;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.AOMPPreFetchServiceImpl;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.PreRpcManager;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.cache.MemoryCache;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.task.TaskImpl;
import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.LBSLocationManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrefetchExtensionTest {
    /**
     * Has a single count, so one countDown releases every held request for the rest of the test;
     * tearDown counts it down so no handler thread is left waiting.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Written on the test thread by load and read on the server's handler thread for "/pf", hence
     * volatile.
     */
    private volatile String file;
    private LocalServer server;

    /**
     * The gateway echoes the operation type and the body; "slow" operations wait for the test,
     * "fail" ones get status 500.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // "/gw" acts as the RPC gateway and "/pf" serves the prefetch config file currently held
        // in file.
        server = new LocalServer().on("/gw", (exchange, request) -> {
            String op = request.header("Operation-Type");
            try {
                // A 0-second await returns at once, so only operations whose type contains "slow"
                // are held, and even those for at most 5 seconds if the latch is never released.
                slow.await(op.contains("slow") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            JSONObject echo = new JSONObject();
            echo.put("op", op);
            // The body is parsed rather than copied as text, so the echo nests the request data as
            // JSON and tests can read fields such as resData.op.
            echo.put("req", JSON.parse(request.text()));
            LocalServer.reply(exchange, op.contains("fail") ? 500 : 200, echo.toJSONString());
        }).on("/pf", (exchange, request) -> LocalServer.reply(exchange, 200, file));
        // Every RPC the host sends from here on reaches this local gateway.
        TestHost.config("rpc_gateway_url", server.url("/gw"));
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.close();
    }

    /**
     * Calls check every 20 ms until it returns non-null or 5 seconds pass, then returns the last
     * value, which may be null; callers assert non-null to fail on timeout, and boolean checks
     * return true or null because only null counts as not yet.
     */
    private static <T> T poll(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        T value;
        while ((value = check.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return value;
    }

    /**
     * Looks up the prefetch service registered in the host's micro application context.
     */
    private static AOMPPreFetchService service() {
        return LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(AOMPPreFetchService.class.getName());
    }

    /**
     * Used both to start a prefetch and to rebuild its cache id, so both sides get equal params
     * for the same op; requestData is always [{"k":"v"}].
     */
    private static JSONObject params(String op) {
        return JSON.parseObject("{\"operationType\":\"" + op + "\",\"requestData\":[{\"k\":\"v\"}]}");
    }

    /**
     * Takes the config as JSON text, e.g. {"bizType":"pfFetch"}, and passes null as the third
     * argument.
     */
    private static void prefetch(String config, String op) {
        service().preFetchNetwork(JSON.parseObject(config), params(op), null);
    }

    /**
     * The request id a prefetch task of these params has, as the service builds it.
     */
    private static String id(String op, JSONObject params, JSONObject checkParams) {
        // A cache lookup only matches when op, params and checkParams equal the ones the prefetch
        // used; the launch test passes null params with the substituted checkParams.
        return PreNetworkTaskBuilder.create().setOperationType(op).setOrignalParams(params)
                .setCheckParams(checkParams).build().getRequestId();
    }

    /**
     * Returns the cached entry, or null if none appears within the polling window.
     */
    private static PreRpcPO cachedAt(String id) throws Exception {
        return poll(() -> MemoryCache.getInstance().get(id));
    }

    /**
     * Assumes the prefetch used params(op) and no checkParams.
     */
    private static PreRpcPO cached(String op) throws Exception {
        return cachedAt(id(op, params(op), null));
    }

    /**
     * Calls the bridge API as the given app with an empty start bundle and returns the JSON it
     * answers.
     */
    private static JSONObject get(String appId, String data) throws Throwable {
        return TestHost.call("getBackgroundFetchData", data, TestHost.app(appId, TestHost.bundle()), null, null);
    }

    /**
     * For example data("op.fetch", false) gives {"type":"rpc","wait":false,"params":{...}}; wait
     * true makes the call hold its answer for an in-flight prefetch.
     */
    private static String data(String op, boolean wait) {
        return "{\"type\":\"rpc\",\"wait\":" + wait + ",\"params\":" + params(op) + "}";
    }

    /**
     * Asks as app "pfGet" even when the prefetch ran under another bizType; the hit test shows the
     * cached entry is still found.
     */
    private static JSONObject get(String op) throws Throwable {
        return get("pfGet", data(op, false));
    }

    /**
     * Returns the first received gateway request with this Operation-Type, or null after the
     * polling window; waiting for it lets a test know a prefetch is in flight.
     */
    private LocalServer.Received rpc(String op) throws Exception {
        return poll(() -> {
            for (LocalServer.Received request : server.received) {
                if (op.equals(request.header("Operation-Type"))) {
                    return request;
                }
            }
            return null;
        });
    }

    /**
     * Serves a config file with one entry for the app and loads it as the bundle's start does.
     */
    private void load(String appId, String params, String checkParams) throws Exception {
        // params and checkParams are spliced in as raw JSON text, so callers pass JSON such as
        // "{}" or the literal "null".
        file = "[{\"appId\":\"" + appId + "\",\"data\":{\"config\":{},\"params\":" + params + ",\"checkParams\":"
                + checkParams + "}}]";
        // Every call uses a new random updateKey, so no two loads in a run share a key.
        TestHost.config("ta_prefetch_update_config", "{\"updateKey\":\"" + UUID.randomUUID() + "\",\"updateUrl\":\""
                + server.url("/pf") + "\"}");
        // Creating the service loads the config from the update URL; the poll waits until the
        // manager has an entry for the app.
        new AOMPPreFetchServiceImpl();
        assertNotNull(poll(() -> PreRpcManager.getInstance().getPrefetchConfigWithAppId(appId)));
    }

    /**
     * Checks only status and the prefetch flag, leaving fetchedData to the caller.
     */
    private static void assertAnswer(JSONObject answer, int status, boolean prefetch) {
        assertEquals(status, answer.getIntValue("status"));
        assertEquals(prefetch, answer.getBooleanValue("prefetch"));
    }

    @Test
    public void launchPrefetchesTheAppsEntriesWithKeysFromTheUrlThenStartParams() throws Exception {
        // The URL query gives uid=7, which wins over the start param uid=9, while src comes from
        // the start params, so the body becomes [{"u":"7","s":"sp"}] and checkParams {"uid":"7"}.
        load("pfLaunch", "{\"operationType\":\"op.launch\",\"requestData\":[{\"u\":\"#uid#\",\"s\":\"#src#\"}]}",
                "{\"uid\":\"#uid#\"}");
        TestHost.app("pfLaunch", TestHost.bundle("launcherParamUrl", "https://m.test/p?uid=7", "uid", "9", "src", "sp"))
                .launch("scene", new Bundle());
        assertEquals(JSON.parseArray("[{\"u\":\"7\",\"s\":\"sp\"}]"), JSON.parseArray(rpc("op.launch").text()));
        // With checkParams present the id is built from {"uid":"7"} and null params.
        PreRpcPO po = cachedAt(id("op.launch", null, JSON.parseObject("{\"uid\":\"7\"}")));
        assertEquals("pfLaunch", po.getBizType());
        assertEquals("op.launch", po.getResponse().getJSONObject("resData").getString("op"));
        // An entry without checkParams is prefetched by its params.
        load("pfLaunchAll", params("op.launchAll").toJSONString(), "null");
        TestHost.app("pfLaunchAll", TestHost.bundle()).launch("scene", new Bundle());
        assertNotNull(cached("op.launchAll"));
    }

    @Test
    public void launchesFromOutsidePrefetchNothing() throws Throwable {
        load("pfExt", params("op.ext").toJSONString(), "{}");
        // The launch work is observed through the URGENT executor, since nothing else signals that
        // the launch handling is over.
        ThreadPoolExecutor pool = ExecutorUtils.pool(ExecutorType.URGENT.name());
        for (String flag : new String[]{"isOriginStartFromExternal", "isFromSchemeRouter", "isSecondStartFromExternal",
                "isSchemeExtPushDirect"}) {
            Bundle scene = new Bundle();
            scene.putBoolean(flag, true);
            // Waiting for an idle pool and then for its completed count to grow makes each
            // launch's work finish before the next flag and before the final get; without it the
            // final answer could race a late prefetch.
            assertNotNull(poll(() -> pool.getActiveCount() == 0 ? true : null));
            long done = pool.getCompletedTaskCount();
            // Built directly so the scene bundle can carry the outside-launch flag.
            new HostApp("pfExt", "1.0.0", "tiny", TestHost.bundle("launcherParamUrl", "https://m.test/"), scene)
                    .launch("scene", new Bundle());
            assertNotNull(poll(() -> pool.getCompletedTaskCount() > done ? true : null));
        }
        // Status 0 with prefetch false shows the answer came from a direct fetch, so none of the
        // four launches prefetched.
        assertAnswer(get("op.ext"), 0, false);
    }

    @Test
    public void backgroundFetchDataAnswersFromTheCacheElseFetchesAtOnce() throws Throwable {
        prefetch("{\"bizType\":\"pfFetch\"}", "op.fetch");
        assertNotNull(cached("op.fetch"));
        JSONObject hit = get("op.fetch");
        assertAnswer(hit, 0, true);
        assertEquals("rpc", hit.getString("type"));
        assertEquals("op.fetch", hit.getJSONObject("fetchedData").getString("op"));
        // A miss fetches at once: still status 0, but prefetch false, and the gateway echo is
        // returned.
        JSONObject miss = get("op.fetchMiss");
        assertAnswer(miss, 0, false);
        assertEquals("op.fetchMiss", miss.getJSONObject("fetchedData").getString("op"));
        // One request for the prefetch and one for the miss; the cache hit sent nothing.
        assertEquals(2, server.received.size());
    }

    @Test
    public void backgroundFetchDataNeedsTypeAndAppIdAndAnswersErrorsAndWholeResults() throws Throwable {
        // Data without "type" is refused as an invalid parameter.
        String params = "{\"params\":" + params("op.invalid") + "}";
        assertEquals(BridgeResponse.INVALID_PARAM.get(), get("pfInvalid", params));
        // An empty app id is refused even with valid data.
        assertEquals(BridgeResponse.INVALID_PARAM.get(), get("", data("op.invalid", false)));
        assertEquals(BridgeResponse.INVALID_PARAM.get(), get("pfInvalid", "{\"type\":\"rpc\"}"));
        // checkParams that match no prefetch give status 2.
        assertAnswer(get("pfInvalid", "{\"type\":\"rpc\",\"checkParams\":{\"k\":1}}"), 2, false);
        // The gateway answers 500 for "fail" operations, and that code is returned under
        // fetchedData.error with status 2.
        JSONObject error = get("op.fail");
        assertAnswer(error, 2, false);
        assertEquals(500, error.getJSONObject("fetchedData").getIntValue("error"));
        // With getResponse true the whole response comes back, header included, not only the
        // response data.
        JSONObject whole = get("pfWhole", "{\"type\":\"rpc\",\"params\":{\"operationType\":\"op.whole\",\"getResponse\":true,"
                + "\"requestData\":[{}]}}").getJSONObject("fetchedData");
        assertNotNull(whole.getJSONObject("header"));
        assertEquals("op.whole", whole.getJSONObject("resData").getString("op"));
    }

    @Test
    public void policyOneIsUsedOnceAndPolicyTwoExpiresAfterCacheTime() throws Throwable {
        // cachePolicy 1 lets the cached entry serve one answer.
        prefetch("{\"bizType\":\"pfPolicy\",\"cachePolicy\":1}", "op.policy1");
        assertNotNull(cached("op.policy1"));
        // The entry is gone by the time the page is answered.
        TestHost.Answers left = new TestHost.Answers() {
            @Override
            public void sendJSONResponse(JSONObject data) {
                super.sendJSONResponse(data.fluentPut("left", MemoryCache.getInstance().get(id("op.policy1", params("op.policy1"), null))));
            }
        };
        TestHost.call("getBackgroundFetchData", JSON.parseObject(data("op.policy1", false)),
                TestHost.app("pfGet", TestHost.bundle()), null, null, left);
        JSONObject once = left.next();
        assertAnswer(once, 0, true);
        // The entry was already removed when the answer went out.
        assertNull(once.get("left"));
        // A second request now misses.
        assertAnswer(get("op.policy1"), 0, false);
        // cachePolicy 2 keeps the entry for repeated answers until cacheTime has passed.
        prefetch("{\"bizType\":\"pfPolicy\",\"cachePolicy\":2,\"cacheTime\":1}", "op.policy2");
        assertNotNull(cached("op.policy2"));
        // Purges already-expired entries first; seen is taken afterwards so the wait is measured
        // from a point after the entry was stored.
        MemoryCache.getInstance().removeByExpireTime();
        long seen = System.currentTimeMillis();
        assertAnswer(get("op.policy2"), 0, true);
        assertAnswer(get("op.policy2"), 0, true);
        // Sleeps only what remains of 1100 ms after seen, e.g. 900 ms if 200 ms have already gone
        // by; after that the entry no longer answers.
        Thread.sleep(Math.max(0, seen + 1100 - System.currentTimeMillis()));
        assertAnswer(get("op.policy2"), 0, false);
    }

    @Test
    public void inFlightPrefetchAnswersStatusOneOrItsResultWhenWaitedFor() throws Throwable {
        // The gateway holds this operation until slow is released.
        prefetch("{\"bizType\":\"pfWait\"}", "op.slow");
        // Once the gateway has the request, the prefetch is in flight and not yet cached.
        assertNotNull(rpc("op.slow"));
        JSONObject now = get("op.slow");
        // Status 1 and prefetch true, with no data, while the prefetch is running.
        assertAnswer(now, 1, true);
        assertNull(now.get("fetchedData"));
        TestHost.Answers answers = new TestHost.Answers();
        TestHost.call("getBackgroundFetchData", JSON.parseObject(data("op.slow", true)),
                TestHost.app("pfWait", TestHost.bundle()), null, null, answers);
        // With wait true no answer arrives within 300 ms while the gateway still holds the reply.
        assertNull(answers.poll(300));
        slow.countDown();
        JSONObject waited = answers.next();
        assertAnswer(waited, 0, true);
        assertEquals("op.slow", waited.getJSONObject("fetchedData").getString("op"));
        // Only one gateway request: both calls were served by the single in-flight prefetch.
        assertEquals(1, server.received.size());
    }

    @Test
    public void aPrefetchThatEndsBeforeItIsRecordedIsStillForgotten() throws Exception {
        TaskImpl task = PreNetworkTaskBuilder.create().setOperationType("op.race").build();
        CountDownLatch ran = new CountDownLatch(1);
        // Only this thread is stalled by hashCode; the pool thread running call gets 1 at once.
        Thread submitter = Thread.currentThread();
        // Its hashCode holds the submitting thread inside submitRpcTask until the task has run.
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                ran.countDown();
                return null;
            }

            @Override
            public int hashCode() {
                if (Thread.currentThread() == submitter) {
                    try {
                        // Waits until call has run, then 100 ms more so the task can complete
                        // before submitRpcTask goes on.
                        ran.await(5, TimeUnit.SECONDS);
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return 1;
            }
        };
        PreRpcThreadPool<TaskImpl> pool = PreRpcManager.getInstance().getPreRpcThreadPool();
        assertNotNull(pool.submitRpcTask(task, callable));
        // Although the task ended before submitRpcTask returned, its future for the request id
        // must still be gone within the polling window.
        assertNotNull(poll(() -> pool.getRpcFuture(task.getRequestId()) == null ? true : null));
    }

    /**
     * Sends requestData as app "pfPlace" and returns the first element of the body the gateway
     * received, after placeholders were filled.
     */
    private JSONObject sent(String op, String requestData) throws Throwable {
        get("pfPlace", "{\"type\":\"rpc\",\"params\":{\"operationType\":\"" + op + "\",\"requestData\":" + requestData + "}}");
        return JSON.parseArray(rpc(op).text()).getJSONObject(0);
    }

    @Test
    public void placeholdersAreReplacedBeforeTheRpc() throws Throwable {
        String data = "[{\"id\":\"$uuid$\",\"wua\":\"$wua$\",\"ratio\":\"$deviceInfo.pixelRatio$\","
                + "\"font\":\"$deviceInfo.fontSizeSetting$\",\"lng\":\"$location.longitude$\",\"city\":\"$location.cityAdcode$\"}]";
        LBSLocationManagerService lbs = LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(LBSLocationManagerService.class.getName());
        // The location is reset in finally, so a failing send does not leave it for the
        // lost-location check or other tests.
        lbs.setLocation(new LBSLocation(120.5, 30.25, "330100", "330106"));
        JSONObject found;
        try {
            found = sent("op.placeFound", data);
        } finally {
            lbs.setLocation(null);
        }
        // $uuid$ becomes 32 lowercase hex digits, and $wua$ becomes "4:" followed by 64 hex
        // digits.
        assertTrue(found.getString("id").matches("[0-9a-f]{32}"));
        assertTrue(found.getString("wua").matches("4:[0-9a-f]{64}"));
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // $deviceInfo.pixelRatio$ equals the display density, and the font size setting resolves
        // to 16.
        assertEquals(density, found.getFloatValue("ratio"), 0f);
        assertEquals(16f, found.getFloatValue("font"), 0f);
        // The longitude is sent as a number, not as the quoted placeholder string.
        assertTrue(found.get("lng") instanceof Number);
        assertEquals(120.5, found.getDoubleValue("lng"), 0);
        assertEquals("330100", found.getString("city"));
        // Without a location, the location placeholders become empty strings.
        JSONObject lost = sent("op.placeLost", data);
        assertEquals("", lost.getString("lng"));
        assertEquals("", lost.getString("city"));
    }

    @Test
    public void closeSwitchAndBlackListSkipThePrefetch() throws Throwable {
        // With the close switch on, prefetch starts nothing and the later get fetches directly.
        TestHost.config("ta_close_prefetch_rpc", "true");
        prefetch("{\"bizType\":\"pfGate\"}", "op.closed");
        assertAnswer(get("op.closed"), 0, false);
        // Setting null clears the switch for the rest of the test.
        TestHost.config("ta_close_prefetch_rpc", null);
        // The blacklist is a comma-separated list of bizTypes; pfBlackB is listed and pfBlackC is
        // not.
        TestHost.config("ta_backgroundFetchData", "{\"blackList\":\"pfBlackA,pfBlackB\"}");
        prefetch("{\"bizType\":\"pfBlackB\"}", "op.black");
        assertAnswer(get("op.black"), 0, false);
        prefetch("{\"bizType\":\"pfBlackC\"}", "op.white");
        assertTrue(get("op.white").getBooleanValue("prefetch"));
    }

    @Test
    public void destroyRemovesTheAppsCachedResults() throws Exception {
        prefetch("{\"bizType\":\"pfDestroyA\"}", "op.destroyA");
        prefetch("{\"bizType\":\"pfDestroyB\"}", "op.destroyB");
        assertNotNull(cached("op.destroyA"));
        assertNotNull(cached("op.destroyB"));
        // A third prefetch for pfDestroyA is held in flight by the gateway.
        prefetch("{\"bizType\":\"pfDestroyA\"}", "op.destroySlow");
        assertNotNull(rpc("op.destroySlow"));
        // Destroying the app happens while op.destroySlow is still waiting for its reply.
        TestHost.app("pfDestroyA", TestHost.bundle()).destroy();
        // The prefetch still in flight at destroy is not cached when it ends.
        slow.countDown();
        String slowId = id("op.destroySlow", params("op.destroySlow"), null);
        // Waits until the released prefetch has finished and its future is gone before checking
        // the cache.
        assertNotNull(poll(() -> PreRpcManager.getInstance().getPreRpcThreadPool().getRpcFuture(slowId) == null ? true : null));
        assertNull(MemoryCache.getInstance().get(slowId));
        // The destroyed app's earlier result is removed, while the other app's entry stays.
        assertNull(MemoryCache.getInstance().get(id("op.destroyA", params("op.destroyA"), null)));
        assertNotNull(MemoryCache.getInstance().get(id("op.destroyB", params("op.destroyB"), null)));
    }
}
