/*
 * Checks the getSecurityBodyWua bridge action. It answers with generalWua prefixed by a level,
 * which is 4 by default or 8 when flag is mini. A failing security component gives an error object
 * instead: 1001 when there is no application context, and 3 for the other failure tested. The
 * shared LauncherApplicationAgent is swapped for these cases and restored in finally, so later
 * tests keep the Robolectric application.
 */
package com.alipay.android.phone.wallet.aompnetwork.securitybodywua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.framework.LauncherApplicationAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityBodyWuaBridgeExtensionTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static JSONObject wua(String params) throws Throwable {
        // Only the params text is given; the other call arguments are null.
        return TestHost.call("getSecurityBodyWua", params, null, null, null);
    }

    @Test
    public void wuaComesFromTheSecurityBodyAtLevel4() throws Throwable {
        // The value after the level is 64 lowercase hex characters.
        assertTrue(wua("{}").getString("generalWua").matches("4:[0-9a-f]{64}"));
    }

    @Test
    public void flagMiniSelectsLevel8AndFailuresAreReported() throws Throwable {
        assertTrue(wua("{\"flag\":\"mini\"}").getString("generalWua").startsWith("8:"));
        // The flag is matched by case, so MINI gets level 4.
        assertTrue(wua("{\"flag\":\"MINI\"}").getString("generalWua").startsWith("4:"));
        LauncherApplicationAgent agent = LauncherApplicationAgent.getInstance();
        try {
            agent.setApplication(null);
            assertEquals(JSONObject.parseObject("{\"error\":1001,\"errorMessage\":\"security component has no context\"}"),
                    wua("{\"flag\":\"mini\"}"));
            // Any other failure of the component is an unknown error.
            agent.setApplication(new Application() {
                {
                    // A context whose getPackageName throws makes the component fail in a way
                    // other than a missing context.
                    attachBaseContext(new ContextWrapper(null) {
                        @Override
                        public String getPackageName() {
                            throw new IllegalStateException("no package");
                        }
                    });
                }
            });
            assertEquals(JSONObject.parseObject("{\"error\":3,\"errorMessage\":\"unknown error!\"}"), wua("{}"));
        } finally {
            agent.setApplication(RuntimeEnvironment.getApplication());
        }
    }
}
