/*
 * Checks the isUseSecurityCloudRequest bridge answer for an app and for its plugins. For the app
 * itself the start param securityCloud must be exactly "YES". A plugin's launchParams only count
 * once the app model's paramMap holds securityCloudAuthTrustTag "true", and only for a plugin
 * present in the app's PluginStore.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import static org.junit.Assert.assertEquals;

import com.alibaba.ariver.app.HostApp;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.ariver.resource.api.models.AppInfoModel;
import com.alibaba.ariver.resource.api.models.AppModel;
import com.alibaba.ariver.resource.api.models.PluginModel;
import com.alibaba.ariver.resource.api.storage.PluginStore;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AOMPSecurityCloudJudgementExtensionTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Sends empty data and passes the plugin id as the last argument; null asks about the app
     * itself.
     */
    private static boolean answer(HostApp app, String pluginId) throws Throwable {
        return TestHost.call("isUseSecurityCloudRequest", "{}", app, null, pluginId).getBooleanValue("isUseSecurityCloudRequest");
    }

    @Test
    public void startParamSecurityCloudYesUsesTheSecureProxy() throws Throwable {
        assertEquals(true, answer(TestHost.app("2021", TestHost.bundle("securityCloud", "YES")), null));
        // The match is case-sensitive, so "yes" fails, and an app without a start bundle answers
        // false.
        assertEquals(false, answer(TestHost.app("2021", TestHost.bundle("securityCloud", "yes")), null));
        assertEquals(false, answer(TestHost.app("2021", null), null));
    }

    @Test
    public void pluginLaunchParamsNeedTheAppTrustTag() throws Throwable {
        HostApp app = TestHost.app("2021", TestHost.bundle());
        // The plugin's lowercase "yes" is accepted once the app carries the trust tag, unlike the
        // app's own start param.
        app.getData(PluginStore.class, true).getAllPlugins()
                .put("plugin1", new PluginModel(JSONObject.parseObject("{\"launchParams\":{\"securityCloud\":\"yes\"}}")));
        assertEquals(false, answer(app, "plugin1"));
        // Adds the trust tag through the app model's paramMap.
        app.putData(AppModel.class, new AppModel(new AppInfoModel("2021"),
                JSONObject.parseObject("{\"paramMap\":{\"securityCloudAuthTrustTag\":\"true\"}}")));
        assertEquals(true, answer(app, "plugin1"));
        // Ids not stored in the PluginStore answer false even with the trust tag.
        assertEquals(false, answer(app, "appx"));
        assertEquals(false, answer(app, "unknown"));
    }
}
