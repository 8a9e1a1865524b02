// Stand-in for the container host: the referer a mini app's request carries; switches come from the shared config store.
package com.alipay.mobile.nebula.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.h5container.api.H5Page;

import java.util.Map;

public class H5HttpUtils {

    /**
     * Puts the mini app's referer, built from the page's app id and version, into the headers.
     */
    public static void addTinyappRefererToRequest(H5Page page, Map<String, String> headers) {
        if (page == null || headers == null) {
            return;
        }
        Bundle params = page.getParams();
        String appId = H5Utils.getString(params, "appId");
        String appVersion = H5Utils.getString(params, "appVersion");
        String templateId = getTemplateId(H5Utils.getString(params, "templateAppId"));
        headers.put("referer", getTinyAppRequestReferer(templateId, page.getUrl(), appId, appVersion));
    }

    public static boolean canGetReferWithAppId() {
        return "true".equalsIgnoreCase(ConfigService.read("h5_canGetReferWithAppId"));
    }

    public static String getTemplateId(String templateId) {
        return templateId == null ? "" : templateId;
    }

    public static String getAlipayMiniMark(String appId, String appVersion) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appVersion)) {
            return "";
        }
        return appId + "_" + appVersion;
    }

    /**
     * https://{appId}/{appVersion}/index.html, with the template app's id in place of the app id
     * when there is one; the page url when the app id is unknown.
     */
    public static String getTinyAppRequestReferer(String templateId, String url, String appId, String appVersion) {
        String id = TextUtils.isEmpty(templateId) ? appId : templateId;
        if (TextUtils.isEmpty(id)) {
            return url;
        }
        return "https://" + id + "/" + (TextUtils.isEmpty(appVersion) ? "0" : appVersion) + "/index.html";
    }

    public static boolean shouldTinyappOverrideAllReferer(String appId) {
        return "true".equalsIgnoreCase(ConfigService.read("h5_tinyappOverrideAllReferer"));
    }

    public static boolean isAlipayMiniMark() {
        return "true".equalsIgnoreCase(ConfigService.read("h5_addMiniMark"));
    }
}
