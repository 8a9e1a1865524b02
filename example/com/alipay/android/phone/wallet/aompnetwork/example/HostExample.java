/*
 * Plays the container for a scripted run of the bundle. It reads a JSON script from a file and
 * copies its "config" entries into the ConfigService. It then builds one HostApp and one HostPage
 * from its "app" object and walks its "steps" array in order. Each step is printed and dispatched
 * by run(step). Steps that expect an answer wait on the answers queue, which bridgeCallback and
 * h5Context fill when the bundle replies and which rpcProxy fills directly. app and page are set
 * before the first step, and an "rpcProxy" step relies on an earlier "load" step having installed
 * NXRpcImpl.
 */
package com.alipay.android.phone.wallet.aompnetwork.example;

import android.os.Bundle;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.ariver.engine.api.bridge.BridgeDispatcher;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeCallback;
import com.alibaba.ariver.engine.api.bridge.extension.BridgeResponse;
import com.alibaba.ariver.engine.api.bridge.model.ApiContext;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcResponse;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alipay.android.phone.wallet.aompnetwork.AOMPNetworkBundle;
import com.alipay.android.phone.wallet.aompnetwork.rpc.NXRpcImpl;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the container for one mini app, step by step, as the JSON file named by the system
 * property "example.file" says; prints each step and each answer as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Shared between the step loop, which polls it, and the callbacks, which add to it; a
     * LinkedBlockingQueue lets both sides use it from different threads.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private HostApp app;
    private HostPage page;

    @Test
    public void run() throws Throwable {
        // The empty default means no script was named, so the run prints usage and ends without
        // touching the container.
        String file = System.getProperty("example.file", "");
        if (file.isEmpty()) {
            System.out.println("usage: mvn test -Dtest=HostExample -Dexample.file=example/sample.json");
            return;
        }
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        // The agent needs the Robolectric Application before any service lookup below, including
        // the ConfigService one.
        LauncherApplicationAgent.getInstance().setApplication(RuntimeEnvironment.getApplication());
        ConfigService config = LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(ConfigService.class.getName());
        JSONObject values = script.getJSONObject("config");
        if (values != null) {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                Object text = value.getValue();
                // Non-string values are stored as their JSON text, so {"k":{"a":1}} stores
                // "{\"a\":1}" and {"k":5} stores "5"; a string value is stored unchanged.
                config.putConfig(value.getKey(), text instanceof String ? (String) text : JSON.toJSONString(text));
            }
        }
        JSONObject appInfo = script.getJSONObject("app");
        Bundle startParams = bundle(appInfo.getJSONObject("startParams"));
        // These puts come after bundle(), so they override any same-named key given in
        // "startParams"; a missing "isTinyApp" is stored as false.
        startParams.putString("appId", appInfo.getString("appId"));
        startParams.putString("appVersion", appInfo.getString("version"));
        startParams.putBoolean("isTinyApp", appInfo.getBooleanValue("isTinyApp"));
        app = new HostApp(appInfo.getString("appId"), appInfo.getString("version"), appInfo.getString("type"),
                startParams, bundle(appInfo.getJSONObject("sceneParams")));
        page = new HostPage(app, appInfo.getString("url"));
        for (Object item : script.getJSONArray("steps")) {
            JSONObject step = (JSONObject) item;
            System.out.println(new JSONObject().fluentPut("step", step).toJSONString());
            if (run(step)) {
                // A "wait" that is missing, zero or negative falls back to 10000 ms, and
                // "wait":500 waits 500 ms. Only the first answer is read, and poll returns null on
                // timeout, which prints "no answer".
                Object answer = answers.poll(step.getIntValue("wait") > 0 ? step.getIntValue("wait") : 10000, TimeUnit.MILLISECONDS);
                System.out.println(answer == null ? "no answer" : new JSONObject().fluentPut("answer", answer).toJSONString());
            }
            // Drops any extra or late answers of this step, including those caused by steps that
            // returned false, so they are never read as the next step's answer.
            answers.clear();
        }
    }

    /**
     * Runs one step; true when the step expects an answer.
     */
    private boolean run(JSONObject step) throws Throwable {
        // action and params are read for every step but used only by the "bridge" and "event"
        // cases.
        String action = step.getString("action");
        JSONObject params = step.getJSONObject("params");
        switch (step.getString("step")) {
            case "load":
                AOMPNetworkBundle.load();
                return false;
            case "launch":
                app.launch(step.getString("scene"), bundle(step.getJSONObject("prepareParams")));
                return false;
            case "bridge":
                // Missing params become an empty object for the bridge call, while the "event"
                // case passes params on as they are, possibly null.
                BridgeDispatcher.call(action, params == null ? new JSONObject() : params, app, page,
                        new ApiContext(step.getString("pluginId")), bridgeCallback, "1");
                return true;
            case "event":
                H5PluginManager.getInstance().sendEvent(new H5Event(action, params, page), h5Context);
                return true;
            case "rpcProxy":
                // rpcProxy runs synchronously and returns its result, so the answer is already
                // queued and the poll in the loop returns at once.
                answers.add(rpcProxy(step));
                return true;
            case "destroy":
                app.destroy();
                return false;
            case "pause":
                // The Robolectric main looper is advanced by "ms" so tasks posted there within
                // that time run; the sleep then gives real threads the same time.
                ShadowLooper.idleMainLooper(step.getLongValue("ms"), TimeUnit.MILLISECONDS);
                Thread.sleep(step.getLongValue("ms"));
                return false;
            default:
                // An unknown step name ends the whole run with this exception, and later steps are
                // not played.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Calls sendSimpleRpc on the host's RVRpcProxy: a JSON request, or with "pb" a base64 one, with
     * the extra headers of "extReq".
     */
    private Object rpcProxy(JSONObject step) {
        // The cast holds only after AOMPNetworkBundle.load() has set an NXRpcImpl as the
        // RVRpcProxy.
        NXRpcImpl proxy = (NXRpcImpl) RVProxy.get(RVRpcProxy.class);
        JSONObject extReq = step.getJSONObject("extReq");
        try {
            // "pb" defaults to false when absent. extReq is turned into a Map<String, String> by a
            // round trip through its JSON text, and a missing extReq is passed as null.
            RVRpcResponse response = proxy.sendSimpleRpc(page, step.getBooleanValue("pb"), step.getString("operationType"),
                    null, step.getString("requestData"),
                    extReq == null ? null : JSON.parseObject(extReq.toJSONString(), new TypeReference<Map<String, String>>() {}));
            return new JSONObject().fluentPut("headers", response.getHeaders()).fluentPut("response", response.getResponse());
        } catch (RuntimeException e) {
            // A RuntimeException becomes an {"exception": ...} answer, so the script keeps running
            // and the failure is printed like any other answer.
            return new JSONObject().fluentPut("exception", e.toString());
        }
    }

    /**
     * Bridge callback for "bridge" steps; both response forms end up as JSON in the answers queue.
     */
    private final BridgeCallback bridgeCallback = new BridgeCallback() {
        @Override
        public void sendBridgeResponse(BridgeResponse response) {
            answers.add(response.get());
        }

        @Override
        public void sendJSONResponse(JSONObject data) {
            answers.add(data);
        }
    };

    /**
     * H5 context for "event" steps. Results and both error forms are queued, and each method
     * returns the queue's add result.
     */
    private final H5BridgeContext h5Context = new H5BridgeContext() {
        @Override
        public boolean sendBridgeResult(JSONObject result) {
            return answers.add(result);
        }

        @Override
        public boolean sendError(H5Event event, H5Event.Error error) {
            // Only the error's enum name is kept, as {"error":"<name>"}.
            return answers.add(new JSONObject().fluentPut("error", error.name()));
        }

        @Override
        public boolean sendError(int error, String errorMessage) {
            return answers.add(new JSONObject().fluentPut("error", error).fluentPut("errorMessage", errorMessage));
        }
    };

    /**
     * Booleans stay booleans and every other value is stored through String.valueOf. For example
     * {"a":true,"b":3,"c":null} gives a=true, b="3" and c="null". A null object gives an empty
     * Bundle.
     */
    private static Bundle bundle(JSONObject values) {
        Bundle bundle = new Bundle();
        if (values != null) {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                if (value.getValue() instanceof Boolean) {
                    bundle.putBoolean(value.getKey(), (Boolean) value.getValue());
                } else {
                    bundle.putString(value.getKey(), String.valueOf(value.getValue()));
                }
            }
        }
        return bundle;
    }
}
