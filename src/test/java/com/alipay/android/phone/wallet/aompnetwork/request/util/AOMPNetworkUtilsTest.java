/*
 * Checks AOMPNetworkUtils helpers that read an H5Event. The auto-login and trust-tag flags come
 * from the AppModel stored as appInfo in the scene params of the event's app. The plugin id and
 * model come from the event's __appxDomain, looked up in that app's PluginStore. The last part
 * shows that an AppModel kept only as app data is read by the HostApp overload but not by the
 * event one.
 */
package com.alipay.android.phone.wallet.aompnetwork.request.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.ariver.resource.api.models.AppInfoModel;
import com.alibaba.ariver.resource.api.models.AppModel;
import com.alibaba.ariver.resource.api.models.PluginModel;
import com.alibaba.ariver.resource.api.storage.PluginStore;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.nebulax.integration.base.api.HostPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AOMPNetworkUtilsTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static H5Event event(HostApp app, String domain) {
        // The event params hold only __appxDomain, the field the plugin helpers read.
        return new H5Event("request", JSONObject.parseObject("{\"__appxDomain\":\"" + domain + "\"}"), new HostPage(app, "https://utils.test/"));
    }

    @Test
    public void eventHelpersReadTheSceneAppInfoAndThePluginStore() {
        AppModel model = new AppModel(new AppInfoModel("utilsApp"),
                JSONObject.parseObject("{\"paramMap\":{\"havanaAutoLogin\":\"true\",\"securityCloudAuthTrustTag\":\"true\"}}"));
        Bundle scene = new Bundle();
        scene.putParcelable("appInfo", model);
        HostApp app = new HostApp("utilsApp", "1.0", "tiny", new Bundle(), scene);
        PluginModel plugin = new PluginModel(new JSONObject());
        // With createIfAbsent true, the stub HostApp builds and keeps an empty PluginStore, so the
        // plugin lands in the store the helpers read.
        app.getData(PluginStore.class, true).getAllPlugins().put("utilsPlugin", plugin);
        H5Event event = event(app, "utilsPlugin");
        assertTrue(AOMPNetworkUtils.enableAutoLogin(event));
        assertTrue(AOMPNetworkUtils.getSecurityCloudAuthTrustTag(event));
        assertEquals("utilsPlugin", AOMPNetworkUtils.getPluginId(event));
        assertSame(plugin, AOMPNetworkUtils.getTargetPluginModel(event));
        // APPX has no entry in the store, so no model is found.
        assertNull(AOMPNetworkUtils.getTargetPluginModel(event(app, "APPX")));

        // An AppModel kept only as app data is not read for an event.
        HostApp other = TestHost.app("utilsApp2", new Bundle());
        other.putData(AppModel.class, model);
        // The App overload does find the model in app data.
        assertTrue(AOMPNetworkUtils.enableAutoLogin(other));
        assertFalse(AOMPNetworkUtils.enableAutoLogin(event(other, "utilsPlugin")));
        assertFalse(AOMPNetworkUtils.getSecurityCloudAuthTrustTag(event(other, "utilsPlugin")));
    }
}
