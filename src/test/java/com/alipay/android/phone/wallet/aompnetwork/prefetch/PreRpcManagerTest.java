/*
 * Tests how PreRpcManager loads the prefetch config file. Each test points the
 * "ta_prefetch_update_config" value at LocalServer with an updateKey and updateUrl, then builds a
 * new AOMPPreFetchServiceImpl so its constructor starts a load. Results are polled through
 * getPrefetchConfigWithAppId. The tests check the saved copy of the file, the update key kept in
 * shared preferences, the request method, and that only an empty config value empties the map.
 * Bodies are served from the files map by a single "/pf" handler.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alipay.android.phone.wallet.aompnetwork.LocalServer;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.util.AOMPPrefetchUtil;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.common.TaskScheduleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class PreRpcManagerTest {
    private static final String KEY = "ta_prefetch_update_config";
    private LocalServer server;
    /**
     * Written by the test thread and read from server handler threads, hence the concurrent map.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // The bundle's first load reads the update config on the scheduler's pool: let it end
        // before a test sets the config, or it loads the file a second time.
        ThreadPoolExecutor pool = LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .<TaskScheduleService>findServiceByInterface(TaskScheduleService.class.getName())
                .acquireExecutor(TaskScheduleService.ScheduleType.URGENT);
        // Waits up to 5 s until the URGENT pool has finished at least one task and has none
        // active; while a load is still running, getActiveCount() stays above 0 and the loop keeps
        // sleeping.
        long end = System.currentTimeMillis() + 5000;
        while ((pool.getCompletedTaskCount() == 0 || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Each request is answered with the body stored under its full URI, so /pf1 and /pf2 can
        // serve different files through the one prefix handler.
        server = new LocalServer().on("/pf", (exchange, request) -> LocalServer.reply(exchange, 200, files.get(request.uri)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Serves the config file of one app at its own path.
     */
    private String file(String path, String appId, String op) {
        // For ("/pf1", "pfSync1", "op.sync1") this gives
        // [{"appId":"pfSync1","data":{"config":{},"params":{"operationType":"op.sync1"},"checkParams":{}}}].
        String file = "[{\"appId\":\"" + appId + "\",\"data\":{\"config\":{},\"params\":{\"operationType\":\"" + op
                + "\"},\"checkParams\":{}}}]";
        files.put(path, file);
        return file;
    }

    /**
     * Sets the update config and starts a load as the bundle's start does.
     */
    private void sync(String updateKey, String path) {
        TestHost.config(KEY, "{\"updateKey\":\"" + updateKey + "\",\"updateUrl\":\"" + server.url(path) + "\"}");
        // The instance is discarded; only its constructor's call to PreRpcManager.onCreate matters
        // here.
        new AOMPPreFetchServiceImpl();
    }

    private static JSONArray entries(String appId) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and returns null on timeout, so a load that never lands
        // fails the assertions instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        JSONArray entries;
        while ((entries = PreRpcManager.getInstance().getPrefetchConfigWithAppId(appId)) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return entries;
    }

    /**
     * Returns the first recorded request with exactly this URI, or null.
     */
    private LocalServer.Received received(String uri) {
        for (LocalServer.Received request : server.received) {
            if (request.uri.equals(uri)) {
                return request;
            }
        }
        return null;
    }

    private static String local() throws Exception {
        File file = new File(AOMPPrefetchUtil.getAompprefetchFileDir(), "aompPrefetch.json");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String storedKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aompprefetch_data_config", Context.MODE_PRIVATE)
                .getString("update_key", null);
    }

    @Test
    public void updateConfigDownloadsTheFileAndFillsTheMapAgainForANewKey() throws Exception {
        String file = file("/pf1", "pfSync1", "op.sync1");
        sync("sync-k1", "/pf1");
        JSONArray entries = entries("pfSync1");
        // The single entry holds the params of the file's data item, so its operationType matches
        // the one written by file().
        assertEquals(1, entries.size());
        assertEquals("op.sync1", entries.getJSONObject(0).getJSONObject("params").getString("operationType"));
        assertEquals(file, local());
        assertEquals("sync-k1", storedKey());

        // A new updateKey with a new URL makes the manager download again, replacing both the
        // saved file and the stored key.
        file = file("/pf2", "pfSync2", "op.sync2");
        sync("sync-k2", "/pf2");
        assertNotNull(entries("pfSync2"));
        assertEquals(file, local());
        assertEquals("sync-k2", storedKey());
        assertEquals("GET", received("/pf2").method);
    }

    @Test
    public void onlyAnEmptyUpdateConfigClearsTheMap() throws Exception {
        file("/pf", "pfClear", "op.clear");
        sync("clear-k1", "/pf");
        assertNotNull(entries("pfClear"));
        // A config without updateUrl is applied and then checked at once, so the map must still
        // hold the old entries when putConfig returns.
        TestHost.config(KEY, "{\"updateKey\":\"clear-k2\"}");
        assertNotNull(PreRpcManager.getInstance().getPrefetchConfigWithAppId("pfClear"));
        // The empty value is also checked with no polling, so the map must already be cleared when
        // putConfig returns.
        TestHost.config(KEY, "");
        assertNull(PreRpcManager.getInstance().getPrefetchConfigWithAppId("pfClear"));
    }
}
