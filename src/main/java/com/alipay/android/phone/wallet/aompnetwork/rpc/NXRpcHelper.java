/*
 * Helpers shared by the RPC layer copy an RVRpcConfig onto an RpcInvokeContext, add app identity
 * headers to outgoing requests, and read the x-nb-app-resp response header to decide whether an
 * app update may stay asynchronous. Both header methods first check enablePkgWholeNetwork, which
 * reads a process-cached config switch. Setting that switch to "no" stops the x-nb-appid header
 * and makes handleResponseHeader return true. setRpcConfig ends by attaching a business log string
 * built from the page's app id, version, type and URLs.
 */
package com.alipay.android.phone.wallet.aompnetwork.rpc;

import android.text.TextUtils;

import com.alibaba.ariver.app.api.Page;
import com.alibaba.ariver.kernel.api.node.Node;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.rpc.RVRpcConfig;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alibaba.ariver.kernel.common.service.RVEnvironmentService;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.ariver.resource.api.models.AppInfoModel;
import com.alibaba.ariver.resource.api.models.AppModel;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.common.transport.utils.ReadSettingServerUrl;
import com.alipay.mobile.nebula.appcenter.util.H5AppUtil;
import com.alipay.mobile.nebula.util.H5Utils;

import java.util.Map;

public class NXRpcHelper {

    public static boolean hasAsyncUpdate = false;
    private static final String logTag = RVLogger.makeLogTag("NXRpcHelper");

    /**
     * Joins app id, version, type and cleaned current URL with pipes, and appends the original URL
     * only when it differs. For example, "a", "1", "t" and "u" with an identical original give
     * "a|1|t|u|", while original "o" gives "a|1|t|u|o". A null page leaves every part empty and
     * yields "||||".
     */
    private static String buildBizLog(Page page) {
        String appId = "";
        String appVersion = "";
        String appType = "";
        String currentUrl = "";
        String originalUrl = "";

        if (page != null) {
            appId = page.getApp().getAppId();
            appVersion = page.getApp().getAppVersion();
            appType = page.getApp().getAppType();

            currentUrl = H5Utils.getCleanUrl(page.getPageURI());
            originalUrl = H5Utils.getCleanUrl(page.getOriginalURI());
        }

        return TextUtils.equals(currentUrl, originalUrl) ? appId + "|" + appVersion + "|"
                + appType + "|" + currentUrl + "|" : appId + "|" + appVersion +
                "|" + appType + "|" + currentUrl + "|" + originalUrl;
    }

    /**
     * The switch defaults to on: a missing (null) value or anything other than "no", in any letter
     * case, returns true.
     */
    public static boolean enablePkgWholeNetwork() {
        RVConfigService configService = RVProxy.get(RVConfigService.class);

        String switchValue = configService.getConfigWithProcessCache("h5_nbPkgWholeNetwork", null);
        return !"no".equalsIgnoreCase(switchValue);
    }

    /**
     * Fills identity headers without overwriting keys the caller already set, and returns the app
     * version on every path. The nbappid, nbversion and package_nick headers are added only when
     * both app id and version are non-empty, and package_nick also needs a non-empty start
     * parameter.
     */
    public static String addExtraRequestHeader(Page context, Map<String, String> headerParams) {
        String appId = context.getApp().getAppId();
        String appVersion = context.getApp().getAppVersion();
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appVersion)) {
            if (!TextUtils.isEmpty(appId) && !headerParams.containsKey("nbappid")) {
                headerParams.put("nbappid", appId);
            }
            if (!headerParams.containsKey("nbversion")) {
                headerParams.put("nbversion", appVersion);
            }
            String packageNick = H5Utils.getString(context.getStartParams(), "package_nick");
            if (!TextUtils.isEmpty(packageNick) && !headerParams.containsKey("package_nick")) {
                headerParams.put("package_nick", packageNick);
            }
            RVLogger.debug("H5AppRpcUpdate", "appId:" + appId + " version:" + appVersion);
        }
        // The x-nb-appid header is added only when the switch is on, the app carries an AppModel,
        // and its AppInfoModel has a non-empty app id. Its value is that id with "_android"
        // appended.
        if (enablePkgWholeNetwork()) {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appVersion)) {
                RVLogger.d(logTag, "appId : " + appId + " version : " + appVersion + " == null");
                return appVersion;
            }
            AppModel appModel = context.getApp().getData(AppModel.class);
            if (appModel != null) {
                AppInfoModel appInfo = appModel.getAppInfoModel();
                if (appInfo == null || TextUtils.isEmpty(appInfo.getAppId())) {
                    RVLogger.d(logTag, "appInfo == null");
                    return appVersion;
                }
                if (headerParams != null && !headerParams.containsKey("x-nb-appid")) {
                    headerParams.put("x-nb-appid", appInfo.getAppId() + "_android");
                }
            }
        }
        return appVersion;
    }

    /**
     * Returns false only when a matching config entry asks for a blocking update; every other
     * path, including the switch being off, a missing page, activity or header, or a malformed
     * value, returns true so the update stays asynchronous.
     */
    public static boolean handleResponseHeader(Node context, Map<String, String> responseHeaders) {
        if (enablePkgWholeNetwork()) {
            if (context == null || !(context instanceof Page)) {
                RVLogger.w(logTag, "page is null");
                return true;
            }
            Page page = (Page) context;
            if (page != null && page.getPageContext() != null && page.getPageContext().getActivity() != null) {
                if (responseHeaders == null || !responseHeaders.containsKey("x-nb-app-resp")) {
                    return true;
                }
                String appResp = responseHeaders.get("x-nb-app-resp");
                RVLogger.d(logTag, "x-nb-app-resp : " + appResp);
                // The header must start with "1@" followed by entries separated by "|", each entry
                // holding five comma-separated fields: app id, app version, min client version,
                // max client version and update flag.
                if (TextUtils.isEmpty(appResp) || !appResp.startsWith("1@")) {
                    RVLogger.d(logTag, "x-nb-app-resp config error : " + appResp);
                    return true;
                }
                // replace strips every "1@" in the value, not just the leading marker.
                String newResp = appResp.replace("1@", "");
                String[] configList = newResp.split("\\|");
                if (configList == null) {
                    return true;
                }
                if (configList.length == 0) {
                    return true;
                }
                // Starts true and turns false only on a "2" flag. updateType only feeds the log
                // below.
                boolean asyncUpdate = true;
                String updateType = null;
                String appId = page.getApp().getAppId();
                if (appId == null) {
                    return true;
                }
                for (int i = 0; i < configList.length; i++) {
                    String[] item = configList[i].split(",");
                    // Entries with a field count other than five, or with any empty field, are
                    // skipped silently.
                    if (item.length == 5 && !hasEmptyElement(item)) {
                        String configAppId = item[0];
                        if (!appId.equals(configAppId)) {
                            RVLogger.d(logTag, "configAppId: '" + configAppId + "' not equals current appId: " + appId);
                        } else {
                            String appVersion = item[1];
                            String minClientVersion = item[2];
                            String maxClientVersion = item[3];
                            String appUpdateFlag = item[4];
                            String currentClientVersion = H5Utils.getVersion();
                            RVLogger.d(logTag, "appId : " + configAppId + " appVersion : " + appVersion + " minClientVersion : " + minClientVersion + " maxClientVersion : " + maxClientVersion + " currentClientVersion : " + currentClientVersion);
                            // The client version range is inclusive at both ends, so a client
                            // equal to min or max still qualifies.
                            if (!isVersionInRange(currentClientVersion, minClientVersion, maxClientVersion)) {
                                RVLogger.d(logTag, "clientVersion not enable");
                            } else {
                                String currentAppVersion = page.getApp().getAppVersion();
                                int compareResult = H5AppUtil.compareVersion(currentAppVersion, appVersion);
                                RVLogger.d(logTag, "compareVersion: " + currentAppVersion + " " + appVersion + " result: " + compareResult);
                                // compareVersion returns -1 when the current app version is older
                                // than the version in the entry, so only an older app reacts to
                                // the flag. Example: app "appA" at 1.0, client 10.2, entry
                                // "appA,2.0,10.0,10.5,2" gives -1 and flag "2", so the method
                                // returns false.
                                if (-1 == compareResult) {
                                    // Flag "1" records the type but keeps scanning, so a later "2"
                                    // entry for the same app can still force a false result.
                                    if ("1".equals(appUpdateFlag)) {
                                        updateType = "1";
                                    } else if ("2".equals(appUpdateFlag)) {
                                        updateType = "2";
                                        asyncUpdate = false;
                                        // Flag "2" ends the scan at once, since nothing later can
                                        // change the false result.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                RVLogger.d(logTag, "already process config, updateType: " + updateType);
                return asyncUpdate;
            }
            RVLogger.e(logTag, "getContext() == null");
            return true;
        }
        return true;
    }

    /**
     * True when minStr <= clientVersion <= maxStr under H5AppUtil.compareVersion ordering.
     */
    private static boolean isVersionInRange(String clientVersion, String minStr, String maxStr) {
        return H5AppUtil.compareVersion(clientVersion, minStr) != -1 && H5AppUtil.compareVersion(clientVersion, maxStr) != 1;
    }

    /**
     * Treats a null or zero-length array as empty, as well as any array holding a null or empty
     * string.
     */
    private static boolean hasEmptyElement(String[] configItemList) {
        if (configItemList == null || configItemList.length == 0) {
            return true;
        }
        for (int i = 0; i < configItemList.length; i++) {
            if (TextUtils.isEmpty(configItemList[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies only the fields the config actually sets (non-null), leaving the context's own values
     * for the rest. A null context or config returns before anything is set, including the
     * business log.
     */
    public static void setRpcConfig(Page page, RpcInvokeContext rpcInvokeContext, RVRpcConfig rpcConfig) {
        if (rpcInvokeContext == null || rpcConfig == null) {
            return;
        }
        // A zero timeout counts as unset and keeps the context's timeout.
        if (rpcConfig.getTimeout() != null && rpcConfig.getTimeout() != 0) {
            rpcInvokeContext.setTimeout(rpcConfig.getTimeout());
        }
        if (rpcConfig.getAppId() != null) {
            rpcInvokeContext.setAppId(rpcConfig.getAppId());
        }
        if (!TextUtils.isEmpty(rpcConfig.getGwUrl())) {
            rpcInvokeContext.setGwUrl(rpcConfig.getGwUrl());
        } else {
            RVEnvironmentService environmentService = RVProxy.get(RVEnvironmentService.class);
            String gwUrl = ReadSettingServerUrl.getInstance().getGWFURL(environmentService.getApplicationContext());
            rpcInvokeContext.setGwUrl(gwUrl);
        }
        if (rpcConfig.getRequestHeader() != null) {
            rpcInvokeContext.setRequestHeaders(rpcConfig.getRequestHeader());
        }
        if (rpcConfig.isCompress() != null) {
            rpcInvokeContext.setCompress(rpcConfig.isCompress());
        }
        if (rpcConfig.getAppKey() != null) {
            rpcInvokeContext.setAppKey(rpcConfig.getAppKey());
        }
        if (rpcConfig.isResetCookie() != null) {
            rpcInvokeContext.setResetCookie(rpcConfig.isResetCookie());
        }
        if (rpcConfig.isBgRpc() != null) {
            rpcInvokeContext.setBgRpc(rpcConfig.isBgRpc());
        }
        if (rpcConfig.isAllowRetry() != null) {
            rpcInvokeContext.setAllowRetry(rpcConfig.isAllowRetry());
        }
        if (rpcConfig.isUrgent() != null) {
            rpcInvokeContext.setUrgent(rpcConfig.isUrgent());
        }
        if (rpcConfig.isRpcV2() != null) {
            rpcInvokeContext.setRpcV2(rpcConfig.isRpcV2());
        }
        if (rpcConfig.isAllowBgLogin() != null) {
            rpcInvokeContext.setAllowBgLogin(rpcConfig.isAllowBgLogin());
        }
        if (rpcConfig.isAllowNonNet() != null) {
            rpcInvokeContext.setAllowNonNet(rpcConfig.isAllowNonNet());
        }
        if (rpcConfig.isSwitchUserLoginRpc() != null) {
            rpcInvokeContext.setSwitchUserLoginRpc(rpcConfig.isSwitchUserLoginRpc());
        }
        if (rpcConfig.isGetMethod() != null) {
            rpcInvokeContext.setGetMethod(rpcConfig.isGetMethod());
        }
        // Both encryption flags write the same setting; disableEncrypt is applied second, so when
        // both are set it wins. For example, enableEncrypt true and disableEncrypt true leave
        // encryption disabled.
        if (rpcConfig.isEnableEncrypt() != null) {
            rpcInvokeContext.setDisableEncrypt(!rpcConfig.isEnableEncrypt());
        }
        if (rpcConfig.isDisableEncrypt() != null) {
            rpcInvokeContext.setDisableEncrypt(rpcConfig.isDisableEncrypt());
        }
        // Always set once the nulls above pass; with a null page the log is "||||".
        rpcInvokeContext.setBizLog(buildBizLog(page));
    }
}
