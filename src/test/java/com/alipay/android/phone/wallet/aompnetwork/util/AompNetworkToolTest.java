/*
 * Checks AompNetworkTool.enableLdcLevel against the h5_ldcLevelConfig JSON. A URL qualifies when
 * enableHttpRequest is true and its host matches a non-blank domainList regex. The config's group
 * field is what getmLdUserGroup returns.
 */
package com.alipay.android.phone.wallet.aompnetwork.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alipay.android.phone.wallet.aompnetwork.TestHost;
import com.alipay.mobile.base.config.ConfigService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AompNetworkToolTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static void ldc(String value) {
        TestHost.config("h5_ldcLevelConfig", value);
    }

    @Test
    public void ldcLevelFollowsTheConfiguredDomains() {
        assertFalse(AompNetworkTool.enableLdcLevel("https://api.ldc.test/x"));
        // Without config, the group is empty rather than null.
        assertEquals("", AompNetworkTool.getmLdUserGroup());
        // The blank pattern would match any host and must be skipped.
        ldc("{\"enableHttpRequest\":true,\"domainList\":[\"\",\"^api\\\\.ldc\\\\.test$\"],\"group\":\"g1\"}");
        // The anchored pattern matches, so it is tested against the host alone.
        assertTrue(AompNetworkTool.enableLdcLevel("https://api.ldc.test/x"));
        assertFalse(AompNetworkTool.enableLdcLevel("https://other.test/x"));
        // A URL containing a space does not qualify.
        assertFalse(AompNetworkTool.enableLdcLevel("http://api.ldc.test /x"));
        assertEquals("g1", AompNetworkTool.getmLdUserGroup());
        ldc("{\"enableHttpRequest\":false,\"domainList\":[\"ldc\"]}");
        assertFalse(AompNetworkTool.enableLdcLevel("https://api.ldc.test/x"));
        ldc("{\"enableHttpRequest\":true}");
        // With no domainList, nothing qualifies.
        assertFalse(AompNetworkTool.enableLdcLevel("https://api.ldc.test/x"));
        // Services are looked up by interface name, and the lookup returns the same ConfigService
        // the tests configure.
        assertSame(TestHost.configService(), AompNetworkTool.findServiceByInterface(ConfigService.class.getName()));
    }
}
