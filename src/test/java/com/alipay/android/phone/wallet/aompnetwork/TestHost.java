/*
 * Plays the container for tests through static state. start() gives the launcher agent the current
 * Robolectric Application and loads the bundle only on the first call. It then clears, to null,
 * every config key set through config() since the previous start(). call() dispatches a bridge
 * action through BridgeDispatcher. The short overload returns the first answer, waiting up to 10
 * seconds, and null if none comes.
 */
package com.alipay.android.phone.wallet.aompnetwork;

import android.os.Bundle;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.engine.api.bridge.BridgeDispatcher;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the container in tests: gives the bundle the test's Application, loads it once through its
 * start class, and sets config values that are cleared again by reset().
 */
public final class TestHost {
    /**
     * Static, so it stays true while this class stays loaded, and later start() calls skip load().
     */
    private static boolean loaded;
    /**
     * Keys set through config() since the last start(), so start() can clear them.
     */
    private static final List<String> KEYS = new ArrayList<>();

    private TestHost() {
    }

    public static synchronized void start() {
        // Runs on every start(), so each test's Application is in place before the load or any
        // config lookup.
        LauncherApplicationAgent.getInstance().setApplication(RuntimeEnvironment.getApplication());
        if (!loaded) {
            AOMPNetworkBundle.load();
            loaded = true;
        }
        for (String key : KEYS) {
            // A null value clears each key a test set, so one test's config does not reach the
            // next.
            configService().putConfig(key, null);
        }
        KEYS.clear();
    }

    public static ConfigService configService() {
        return LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(ConfigService.class.getName());
    }

    public static synchronized void config(String key, String value) {
        // A key set twice is recorded twice, and start() then just clears it twice.
        KEYS.add(key);
        configService().putConfig(key, value);
    }

    /**
     * Takes key-value pairs, as in bundle("a", "1"); an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Bundle bundle(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    public static HostApp app(String appId, Bundle startParams) {
        // Fixed version "1.0.0", type "tiny" and empty scene params; only the app id and start
        // params vary.
        return new HostApp(appId, "1.0.0", "tiny", startParams, new Bundle());
    }

    /**
     * Calls a bridge action as the container does and waits for its answer.
     */
    public static JSONObject call(String action, String params, App app, Page page, String pluginId) throws Throwable {
        // Unlike HostExample, null params are passed on as null. next() returns null if no answer
        // arrives within 10 seconds.
        return call(action, params == null ? null : JSON.parseObject(params), app, page, pluginId, new Answers()).next();
    }

    /**
     * Calls a bridge action as the container does; its answers go to the given callback, which is
     * returned.
     */
    public static <T extends BridgeCallback> T call(String action, JSONObject params, App app, Page page, String pluginId,
                                                    T answers) throws Throwable {
        BridgeDispatcher.call(action, params, app, page, new ApiContext(pluginId), answers, "1");
        return answers;
    }

    /**
     * A bridge callback that keeps every answer as JSON.
     */
    public static class Answers implements BridgeCallback {
        /**
         * Unbounded, so answers that come before next() or poll() are kept rather than lost.
         */
        private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

        @Override
        public void sendBridgeResponse(BridgeResponse response) {
            queue.add(response.get());
        }

        @Override
        public void sendJSONResponse(JSONObject data) {
            queue.add(data);
        }

        public JSONObject next() throws InterruptedException {
            return queue.poll(10, TimeUnit.SECONDS);
        }

        public JSONObject poll(long millis) throws InterruptedException {
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        }
    }
}
