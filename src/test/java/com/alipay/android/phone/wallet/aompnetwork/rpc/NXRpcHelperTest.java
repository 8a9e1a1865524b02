/*
 * Checks three NXRpcHelper calls. setRpcConfig copies an RVRpcConfig onto an RpcInvokeContext,
 * addExtraRequestHeader adds app headers to a request map, and handleResponseHeader reads the
 * x-nb-app-resp header of an answer. The context is a dynamic proxy that records each call as
 * name=argument, so the test sees which setters ran and in what order. Config keys set through
 * TestHost, such as h5_nbPkgWholeNetwork and rpc_gateway_url, change what the helpers do.
 */
package com.alipay.android.phone.wallet.aompnetwork.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.ariver.kernel.common.rpc.RVRpcConfig;
import com.alibaba.ariver.resource.api.models.AppInfoModel;
import com.alibaba.ariver.resource.api.models.AppModel;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NXRpcHelperTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void setRpcConfigAppliesSetFieldsAndDisableEncryptLast() {
        List<String> calls = new ArrayList<>();
        // The recorder reads args[0], so it assumes every method called on the context takes one
        // argument, and it returns null for all of them.
        RpcInvokeContext context = (RpcInvokeContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RpcInvokeContext.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + "=" + args[0]);
                    return null;
                });
        HostPage page = new HostPage(new HostApp("bizLogApp", "3.1", "tiny", new Bundle(), new Bundle()), "https://biz.test/a?x=1");
        NXRpcHelper.setRpcConfig(page, context, new RVRpcConfig().setTimeout(5L).setAppId("a").setGwUrl("http://g.test/gw")
                .setRequestHeader(Collections.singletonMap("k", "v")).setCompress(true).setAppKey("ak").setResetCookie(true)
                .setBgRpc(false).setAllowRetry(true).setUrgent(false).setRpcV2(true).setAllowBgLogin(false).setAllowNonNet(true)
                .setSwitchUserLoginRpc(false).setGetMethod(true).setEnableEncrypt(true).setDisableEncrypt(true));
        // The eighteen calls are fifteen plain setters, setBizLog, and setDisableEncrypt twice:
        // once from enableEncrypt and once from disableEncrypt. Note that setRequestHeader arrives
        // as setRequestHeaders.
        assertEquals(18, calls.size());
        assertTrue(calls.containsAll(Arrays.asList("setTimeout=5", "setAppId=a", "setGwUrl=http://g.test/gw",
                "setRequestHeaders={k=v}", "setCompress=true", "setAppKey=ak", "setResetCookie=true", "setBgRpc=false",
                "setAllowRetry=true", "setUrgent=false", "setRpcV2=true", "setAllowBgLogin=false", "setAllowNonNet=true",
                "setSwitchUserLoginRpc=false", "setGetMethod=true", "setBizLog=bizLogApp|3.1|tiny|https://biz.test/a|")));
        calls.removeIf(call -> !call.startsWith("setDisableEncrypt"));
        // enableEncrypt true is written as setDisableEncrypt=false before disableEncrypt writes
        // true, so disable wins when both are set.
        assertEquals(Arrays.asList("setDisableEncrypt=false", "setDisableEncrypt=true"), calls);

        // A zero timeout is unset, and a missing gateway URL takes the configured default.
        calls.clear();
        TestHost.config("rpc_gateway_url", "http://default.test/gw");
        // A null page gives four empty bizLog fields, a zero timeout gives no setTimeout call, and
        // the missing gateway is filled from rpc_gateway_url.
        NXRpcHelper.setRpcConfig(null, context, new RVRpcConfig().setTimeout(0L));
        // The calls are sorted because only which calls ran matters here, not their order.
        Collections.sort(calls);
        assertEquals(Arrays.asList("setBizLog=||||", "setGwUrl=http://default.test/gw"), calls);
    }

    @Test
    public void addExtraRequestHeaderFillsOnlyMissingHeaders() {
        // package_nick in the start params is copied to a header of the same name.
        HostApp app = new HostApp("hdrApp", "2.0", "tiny", TestHost.bundle("package_nick", "nick"), new Bundle());
        // The appInfo id 123 in the AppModel kept as app data gives x-nb-appid 123_android.
        app.putData(AppModel.class, new AppModel(new AppInfoModel("123"), null));
        HostPage page = new HostPage(app, "https://hdr.test/");
        Map<String, String> headers = new HashMap<>();
        headers.put("nbversion", "keep");
        // The app version comes back, and the nbversion already in the map is kept rather than
        // overwritten.
        assertEquals("2.0", NXRpcHelper.addExtraRequestHeader(page, headers));
        Map<String, String> expected = new HashMap<>();
        expected.put("nbappid", "hdrApp");
        expected.put("nbversion", "keep");
        expected.put("package_nick", "nick");
        expected.put("x-nb-appid", "123_android");
        assertEquals(expected, headers);

        // With the key set to NO, x-nb-appid is left out and the other three headers remain.
        TestHost.config("h5_nbPkgWholeNetwork", "NO");
        headers.clear();
        NXRpcHelper.addExtraRequestHeader(page, headers);
        assertEquals(3, headers.size());
        assertFalse(headers.containsKey("x-nb-appid"));
    }

    private static boolean sync(HostPage page, String appResp) {
        // A null value sends an empty header map, not a null one.
        return NXRpcHelper.handleResponseHeader(page, appResp == null ? new HashMap<String, String>()
                : Collections.singletonMap("x-nb-app-resp", appResp));
    }

    @Test
    public void handleResponseHeaderFalseOnlyForNewerFlag2InClientRange() {
        Application application = RuntimeEnvironment.getApplication();
        // Client version 10.3 is the value compared with each entry's range.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "10.3";
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HostPage page = new HostPage(new HostApp("updApp", "2.0", "tiny", new Bundle(), new Bundle()), "https://upd.test/");
        // The page needs a context with an activity; once the context is null, the call returns
        // true.
        page.setPageContext(() -> activity);
        assertTrue(sync(page, null));
        // The App overload returns true for the very header that makes the Page overload return
        // false.
        assertTrue(NXRpcHelper.handleResponseHeader(page.getApp(), Collections.singletonMap("x-nb-app-resp", "1@updApp,2.1,10.3,10.3,2")));
        // Entries read prefix 1@ then appId,version,min,max,flag. Here version 2.1 is newer than
        // the app's 2.0, 10.3 lies in 10.3..10.3 (so both bounds are inclusive), and flag is 2, so
        // the result is false.
        assertFalse(sync(page, "1@updApp,2.1,10.3,10.3,2"));
        // This and the next three cases each break one condition: flag 1, same version 2.0,
        // minimum 10.4 above the client, and maximum 10.2 below it.
        assertTrue(sync(page, "1@updApp,2.1,10.1,10.5,1"));
        assertTrue(sync(page, "1@updApp,2.0,10.1,10.5,2"));
        assertTrue(sync(page, "1@updApp,2.1,10.4,10.5,2"));
        assertTrue(sync(page, "1@updApp,2.1,10.1,10.2,2"));
        // Entries are split on |, and none counts here: one is another app, one has no flag, and
        // one has an empty minimum.
        assertTrue(sync(page, "1@other,2.1,10.1,10.5,2|updApp,2.1,10.1,10.5|updApp,2.1,,10.5,2"));
        // Prefix 2@ is not read.
        assertTrue(sync(page, "2@updApp,2.1,10.1,10.5,2"));
        // One qualifying entry among several is enough; here the third one, version 3.0,
        // qualifies.
        assertFalse(sync(page, "1@updApp,2.1,10.1,10.5,1|other,2.1,10.1,10.5,2|updApp,3.0,10.1,10.5,2"));

        TestHost.config("h5_nbPkgWholeNetwork", "no");
        // Lowercase no also turns the check off.
        assertTrue(sync(page, "1@updApp,2.1,10.1,10.5,2"));
        TestHost.config("h5_nbPkgWholeNetwork", null);
        page.setPageContext(null);
        assertTrue(sync(page, "1@updApp,2.1,10.1,10.5,2"));
    }
}
