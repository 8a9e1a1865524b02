// Stand-in for the container host: app-id lists from the shared config store and version comparison.
package com.alipay.mobile.nebula.appcenter.util;

import com.alibaba.fastjson.JSONArray;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.nebula.util.H5Utils;

public class H5AppUtil {

    /**
     * Whether the app id is in the JSON array of config "h5_innerTinyAppList".
     */
    public static boolean isInnerTinyAppId(String appId) {
        JSONArray list = H5Utils.parseArray(ConfigService.read("h5_innerTinyAppList"));
        return list != null && list.contains(appId);
    }

    /**
     * Compares dotted versions part by part as numbers: -1 when version1 is older, 1 when newer,
     * 0 when equal. A missing or non-numeric part counts as 0.
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1 == null ? new String[0] : version1.split("\\.");
        String[] parts2 = version2 == null ? new String[0] : version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long part1 = i < parts1.length ? toNumber(parts1[i]) : 0;
            long part2 = i < parts2.length ? toNumber(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long toNumber(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
