/*
 * Fills placeholder tokens in a JSON request-parameter object and hands back a new object with
 * real values. The parameters are turned into one JSON string. If any location token appears, the
 * location service is asked for a fix, either through a callback or by blocking on a latch, and
 * those tokens are replaced. `processAfterLBSHandled` then substitutes device metrics and the uuid
 * and security tokens, parses the string back, and drops the `$location$` config key. The location
 * callbacks use one lazily started background handler.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.securitybody.ISecurityBodyComponent;
import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.common.lbs.LBSLocationRequest;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.LBSLocationManagerService;
import com.alipay.mobile.framework.service.OnLBSLocationListener;
import com.alipay.mobile.framework.service.textsize.TextSizeService;
import com.alipay.mobile.nebula.R;
import com.alipay.mobile.nebula.provider.H5ConfigProvider;
import com.alipay.mobile.nebula.util.H5DimensionUtil;
import com.alipay.mobile.nebula.util.H5Log;
import com.alipay.mobile.nebula.util.H5Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * 通配符处理
 */
public class WildcardUtils {
    /**
     * 定位相关需要被替换的字符，无占位符引号""
     */
    public static String[] LOCATION_ITEMS = {"$location.longitude$", "$location.latitude$", "$location.cityAdcode$", "$location.districtAdcode$"};

    /**
     * 设备信息相关的可能被替换的字符串，无占位符引号""
     */
    public static String[] DEVICE_INFO_ITEMS = {"$deviceInfo.pixelRatio$", "$deviceInfo.windowHeight$", "$deviceInfo.windowWidth$", "$deviceInfo.fontSizeSetting$"};
    /**
     * 通用的可能被替换的字符串
     */
    public static String[] OTHER_ITEMS = {"$uuid$", "$miniWua$", "$wua$"};

    /**
     * Receives the final parameter object, or null when the string could not be produced or the
     * substituted string failed to parse.
     */
    public interface HandleWildcardsCallback {
        void complete(JSONObject params);
    }

    /**
     * Receives the parameter string after location tokens are replaced with values, or with empty
     * text on failure.
     */
    public interface HandleLBSCallback {
        void complete(String param);
    }

    /**
     * Volatile so that double-checked locking in getHandler publishes the fully built Handler to
     * other threads.
     */
    private static volatile Handler handler = null;

    /**
     * Passes the base size 16 through the text size service so the result follows the user's font
     * setting; without that service the plain base of 16 is returned.
     */
    private static float getTransformedFontSize() {
        TextSizeService textSizeService = (TextSizeService) H5Utils.findServiceByInterface(TextSizeService.class.getName());
        if (textSizeService != null) {
            return textSizeService.transformSize(16.0F);
        }
        return 16f;
    }

    /**
     * 获取底部虚拟按键高
     * @param context
     * @return
     */
    private static int getNavigationBarHeight(Context context) {
        int height = 0;
        if (context != null) {
            Resources resources = context.getResources();
            // Looks up the platform's own dimension by name, so the height is 0 when the context
            // is null or the resource id is not found.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            //获取NavigationBar的高度
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * 计算考虑正负码屏的屏幕高度
     * @param outMetrics
     * @param context
     * @return
     */
    private static int getAdjustedScreenHeight(DisplayMetrics outMetrics, Activity context) {
        // Starts from the metrics passed in, which are returned unchanged when the activity is
        // null, the config provider is absent, the config is "false", or the API level is below
        // 17.
        int heightPixels = outMetrics.heightPixels;
        if (context != null) {
            H5ConfigProvider h5ConfService = H5Utils.getProvider(H5ConfigProvider.class.getName());
            // Any config value other than the literal "false", including null, turns the
            // adaptation on.
            if (h5ConfService != null && !TextUtils.equals(h5ConfService.getConfig("ta_height_adaptation"), "false")) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && windowManager != null) {
                    windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
                    // The real display height includes the navigation bar area, so the bar's
                    // height is taken off only while it is shown; for example 2340 real pixels
                    // with a 130 px bar gives 2210.
                    if (!isNavigationBarShown(context)) {
                        heightPixels = realMetrics.heightPixels;
                    } else {
                        heightPixels = realMetrics.heightPixels - getNavigationBarHeight(context);
                    }
                }
            }
        }
        return heightPixels;
    }

    /**
     * 判断底部导航栏当前是否显示
     * @param activity
     * @return
     */
    private static boolean isNavigationBarShown(Activity activity) {
        // Returns false unless the platform or system property reports a navigation bar. Below API
        // 17, it also returns false before any vendor check.
        boolean shown = false;
        if (isNavigationBarConfigured(activity)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return shown;
            }
            // Each vendor branch reads its own settings key and treats a value of 0, which is also
            // the default when the key is absent, as the bar being visible.
            if (LoggerFactory.getDeviceProperty().isHuaweiDevice()) {
                int magicNavigationBarStatus = Settings.Global.getInt(activity.getContentResolver(), "navigationbar_is_min", 0);
                shown = magicNavigationBarStatus == 0;
            } else if (LoggerFactory.getDeviceProperty().isXiaomiDevice()) {
                int navigationBarStatus = Settings.Global.getInt(activity.getContentResolver(), "force_fsg_nav_bar", 0);
                shown = navigationBarStatus == 0;
            } else if (LoggerFactory.getDeviceProperty().isVivoDevice()) {
                int navigationBarStatus = Settings.Global.getInt(activity.getContentResolver(), "navigation_gesture_on", 0);
                shown = navigationBarStatus == 0;
            } else if (LoggerFactory.getDeviceProperty().isOppoDevice()) {
                int navigationBarStatus = Settings.Secure.getInt(activity.getContentResolver(), "manual_hide_navigationbar", 0);
                shown = navigationBarStatus == 0;
            } else {
                // Other devices fall back to searching the window's view tree for the navigation
                // bar background view.
                shown = hasNavigationBarView(activity);
            }

            H5Log.d("WildcardUtils", "navigationBar isShown:" + shown);

        }

        return shown;
    }

    /**
     * Scans only the direct children of the decor view, and logs and returns false if any step
     * throws.
     */
    private static boolean hasNavigationBarView(Activity activity) {
        try {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            if (decorView != null) {
                int childCount = decorView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    int id = decorView.getChildAt(i).getId();
                    // A view without an id has no name to look up, and asking for one would throw.
                    if (id != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(id))) {
                        return true;
                    }
                }
            }

        } catch (Throwable e) {
            H5Log.e("WildcardUtils", e);
        }
        return false;
    }

    /**
     * Reads the platform's boolean resource first; the system property is consulted only when that
     * resource is missing or false.
     */
    private static boolean isNavigationBarConfigured(Context context) {
        boolean hasConfig = false;
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasConfig = resources.getBoolean(id);
        }

        if (!hasConfig) {
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getProp = systemPropertiesClass.getMethod("get", String.class);
                // The property is read through reflection on a hidden platform class. "0" turns
                // the result true, while "1", any other value, or a failed call leaves it false.
                String navBarOverride = (String)getProp.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasConfig = false;
                } else if ("0".equals(navBarOverride)) {
                    hasConfig = true;
                }
            } catch (Exception e) {
                // 反射失败时沿用资源中的配置
            }
        }

        return hasConfig;
    }

    /**
     * 获取状态栏高度
     * @param context
     * @return
     */
    private static float getStatusBarHeight(Context context) {
        // Yields 0 for a null context or when the platform dimension is not found; otherwise the
        // pixel size is returned as a float.
        float statusBarHeight = 0.0F;
        if (context == null) {
            return statusBarHeight;
        } else {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }

            return statusBarHeight;
        }
    }

    /**
     * Adds the status bar height to the title bar dimension, both in pixels.
     */
    private static int getTitleAndStatusBarHeight(Activity activity) {
        try {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The top of the visible display frame is the status bar inset; when it reads 0, the
            // platform's status bar dimension is used instead.
            int statusBarHeight = frame.top;
            if (statusBarHeight == 0) {
                statusBarHeight = (int)getStatusBarHeight(activity);
            }

            int titleBarHeight = (int)activity.getResources().getDimension(R.dimen.h5_title_height);
            return statusBarHeight + titleBarHeight;
        } catch (Throwable e) {
            H5Log.e("WildcardUtils", "getTitleAndStatusBarHeight...e=" + e);
            // A null activity, possible because the top-activity reference is weak, makes the try
            // block throw. The fallback is then 73 dp converted to pixels, for example 219 at a
            // density of 3.
            return 73 * H5DimensionUtil.dip2px(H5Utils.getContext(), 1.0F);
        }
    }

    /**
     * 获取设备相关信息
     * @return
     */
    public static float getDeviceInfoDensity() {
        // Returns 0 only if the application's display metrics are null; otherwise it returns the
        // screen density, such as 3.0, which fills the pixelRatio token.
        float density = 0.0F;
        DisplayMetrics dm = LauncherApplicationAgent.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        if (dm != null) {
            density = dm.density;
        }
        return density;
    }

    /**
     * 获取子线程handler
     * @return
     */
    public static Handler getHandler() {
        // Double-checked locking creates the thread and handler once per process; the shown code
        // never quits that thread.
        if (handler == null) {
            synchronized (WildcardUtils.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("AompPrefetch");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }

        return handler;
    }

    /**
     * 获取窗口宽度
     * @return
     */
    public static int getWindowWidth() {
        // The width comes only from the application's display metrics, in dp, so the top activity
        // looked up here does not affect the result.
        WeakReference<Activity> activityWeakReference = LauncherApplicationAgent.getInstance().getMicroApplicationContext().getTopActivity();

        Activity activity = activityWeakReference.get();
        int windowWidth = 0;
        DisplayMetrics dm = LauncherApplicationAgent.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        if (dm != null) {
            // Pixels are divided by density and rounded, for example 1080 / 3.0 = 360.
            windowWidth = Math.round((float) dm.widthPixels / dm.density);
        }

        return windowWidth;
    }

    /**
     * 获取可用窗口高度，考虑正负码屏情况下
     * @return
     */
    public static int getWindowsHeight() {
        WeakReference<Activity> activityWeakReference = LauncherApplicationAgent.getInstance().getMicroApplicationContext().getTopActivity();
        Activity activity = activityWeakReference.get();
        int windowHeight = 0;

        // This is computed before the metrics check, so a missing activity yields the 73 dp
        // fallback rather than an error.
        int titleAndStatusbarHeight = getTitleAndStatusBarHeight(activity);

        DisplayMetrics dm = LauncherApplicationAgent.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        if (dm != null) {
            int adjustedHeight = getAdjustedScreenHeight(dm, activity);
            // The usable height in dp is the adjusted screen height minus the title and status
            // bars, divided by density. For example, (2210 − 224) / 3.0 rounds to 662.
            windowHeight = Math.round((float) (adjustedHeight - titleAndStatusbarHeight) / dm.density);

        }

        return windowHeight;
    }

    /**
     *
     * 处理LBS信息
     * @param paramsString
     * @param paramsJson
     * @param callback
     */
    public static void handleLBSCallback (String[] paramsString, JSONObject paramsJson, HandleLBSCallback callback) {
        // 处理lbs
        JSONObject location = JSONUtils.getJSONObject(paramsJson, "$location$", null);

        // Options come from the `$location$` object inside the params: bizType defaults to
        // "aompnetwork", requestType to 1, and cacheTimeout to 600 seconds.
        String bizType = JSONUtils.getString(location, "bizType", "aompnetwork");
        int requestType = JSONUtils.getInt(location, "requestType", 1);
        int cacheTimeout = JSONUtils.getInt(location, "cacheTimeout", 600);

        LBSLocationManagerService lbsLocationManagerService = (LBSLocationManagerService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(LBSLocationManagerService.class.getName());
        LBSLocationRequest request = new LBSLocationRequest();
        request.setBizType(bizType); // bizType默认为aompnetwork
        // Seconds are converted to milliseconds, so the default 600 becomes 600000.
        request.setCacheTimeInterval(cacheTimeout * 1000); // 默认10分钟
        // 子线程handler
        request.setmCallBackHandler(getHandler());
        // Request types 1, 2 and 3 ask for an address at reverse-geocode levels 5, 7 and 8; any
        // other value leaves the address off.
        switch (requestType) {
            case 1: {
                request.setNeedAddress(true);
                request.setReGeoLevel(5);
                break;
            }
            case 2: {
                request.setNeedAddress(true);
                request.setReGeoLevel(7);
                break;
            }
            case 3: {
                request.setNeedAddress(true);
                request.setReGeoLevel(8);
                break;
            }
            default:
                break;
        }

        RVLogger.d("WildcardUtils", "prefetch 开始获取lbs定位信息，type = handleLBSCallback");
        // Returns at once; the result reaches the callback through one of the two listener
        // methods.
        lbsLocationManagerService.locationWithRequest(request, new OnLBSLocationListener() {
            @Override
            public void onLocationUpdate(LBSLocation lbsLocation) {
                // The longitude and latitude tokens are matched with their surrounding quotes, so
                // they become bare JSON numbers. The adcode tokens are matched without quotes and
                // stay inside their strings.
                String paramsRes = paramsString[0].replace("\"$location.longitude$\"", String.valueOf(lbsLocation.getLongitude())).replace("\"$location.latitude$\"",
                        String.valueOf(lbsLocation.getLatitude())).replace("$location.cityAdcode$", String.valueOf(lbsLocation.getCityAdcode())).replace("$location.districtAdcode$",
                        String.valueOf(lbsLocation.getDistrictAdcode()));

                if (callback != null) {
                    callback.complete(paramsRes);
                }

                RVLogger.d("WildcardUtils", "handleLBSCallback 定位获取成功，替换字符串 = " + paramsRes);
            }

            @Override
            public void onLocationFailed(int retCode) {
                // On failure every location token, quoted or not, is replaced by empty text, which
                // leaves empty JSON strings where the coordinates were.
                String paramsRes = paramsString[0].replace("$location.longitude$", "").replace("$location.latitude$",
                        "").replace("$location.cityAdcode$", "").replace("$location.districtAdcode$",
                        "");

                if (callback != null) {
                    callback.complete(paramsRes);
                }

                RVLogger.d("WildcardUtils", "handleLBSCallback 定位获取失败code = " + retCode + "，替换字符串 = "
                        + paramsRes);
            }
        });
    }

    /**
     * 处理lbs信息 同步
     * @param paramsString
     * @param paramsJson
     * @return
     */
    public static String handleLBSCountDown (String[] paramsString, JSONObject paramsJson) {
        // One count is enough because exactly one of the two listener methods is expected to run
        // per request.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // 处理lbs
        JSONObject location = JSONUtils.getJSONObject(paramsJson, "$location$", null);
        String bizType = JSONUtils.getString(location, "bizType", "aompnetwork");
        int requestType = JSONUtils.getInt(location, "requestType", 1);
        int cacheTimeout = JSONUtils.getInt(location, "cacheTimeout", 600);
        // The location request timeout is read in seconds with a default of 5; the callback
        // version does not set one.
        int timeout = JSONUtils.getInt(location, "timeOut", 5);

        LBSLocationManagerService lbsLocationManagerService = (LBSLocationManagerService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(LBSLocationManagerService.class.getName());
        LBSLocationRequest request = new LBSLocationRequest();
        request.setBizType(bizType); // bizType默认为aompnetwork
        request.setCacheTimeInterval(cacheTimeout * 1000); // 默认10分钟
        // For example, the default 5 becomes 5000 ms.
        request.setTimeOut(timeout * 1000); // 默认5s
        // 子线程handler
        request.setmCallBackHandler(getHandler());
        switch (requestType) {
            case 1: {
                request.setNeedAddress(true);
                request.setReGeoLevel(5);
                break;
            }
            case 2: {
                request.setNeedAddress(true);
                request.setReGeoLevel(7);
                break;
            }
            case 3: {
                request.setNeedAddress(true);
                request.setReGeoLevel(8);
                break;
            }
            default:
                break;
        }

        lbsLocationManagerService.locationWithRequest(request, new OnLBSLocationListener() {

            @Override
            public void onLocationUpdate(LBSLocation lbsLocation) {
                String paramsRes = paramsString[0].replace("\"$location.longitude$\"", String.valueOf(lbsLocation.getLongitude())).replace("\"$location.latitude$\"",
                        String.valueOf(lbsLocation.getLatitude())).replace("$location.cityAdcode$", String.valueOf(lbsLocation.getCityAdcode())).replace("$location.districtAdcode$",
                        String.valueOf(lbsLocation.getDistrictAdcode()));
                // The result is written back into the shared one-element array so the blocked
                // caller can read it after await returns; the latch orders this write before that
                // read.
                paramsString[0] = paramsRes;

                RVLogger.d("WildcardUtils", "定位获取成功，替换字符串 = " + paramsRes);
                countDownLatch.countDown();
            }

            @Override
            public void onLocationFailed(int retCode) {
                String paramsRes = paramsString[0].replace("$location.longitude$", "").replace("$location.latitude$",
                        "").replace("$location.cityAdcode$", "").replace("$location.districtAdcode$",
                        "");
                paramsString[0] = paramsRes;

                RVLogger.d("WildcardUtils", "定位获取失败code = " + retCode + "，替换字符串 = " + paramsRes);
                countDownLatch.countDown();
            }
        });

        try {
            // The wait has no time limit, so the caller stays blocked until a listener counts
            // down.
            countDownLatch.await();
        } catch (InterruptedException e) {
            RVLogger.d("处理LBS信息数据，await异常，exception = " + e);
        }

        // If the wait was interrupted, this may still be the unreplaced string with its location
        // tokens.
        return paramsString[0];
    }

    /**
     * 处理占位符
     * @param paramsJson
     * @param callback
     */
    public static void handleWildcardsCallback (JSONObject paramsJson, HandleWildcardsCallback callback) {
        // The one-element array lets the location step pass its rewritten string back through a
        // shared reference.
        String[] paramsString = new String[] { paramsJson.toJSONString() };
        if (paramsString[0] != null) {
            boolean containLocation = false;
            // Any one of the four location tokens is enough to trigger a location request.
            for (String key: LOCATION_ITEMS) {
                if (paramsString[0].contains(key)) {
                    containLocation = true;
                    break;
                }
            }

            // The remaining substitution and the callback then run on whichever thread delivers
            // the location result.
            if (containLocation) {
                // 包含后先处理lbs
                handleLBSCallback(paramsString, paramsJson, new HandleLBSCallback() {
                    @Override
                    public void complete(String param) {
                        RVLogger.d("WildcardUtils", "handleLBSCallback 处理结束");
                        processAfterLBSHandled(param, callback);
                    }
                });
            } else {
                // Without location tokens, everything runs synchronously on the caller's thread.
                processAfterLBSHandled(paramsString[0], callback);
            }
        } else {
            // The callback still fires with null, so callers never wait forever on this branch.
            RVLogger.d("WildcardUtils", "处理通配符，转string错误");
            if (callback != null) {
                callback.complete(null);
            }
        }
    }

    /**
     * 占位符处理 同步
     * @param paramsJson
     * @return
     */
    public static JSONObject handleWildcardsCountDown (JSONObject paramsJson) {
        // Stays null if the string is null or the final parse fails.
        JSONObject jsonObject = null;
        String[] paramsString = new String[] { paramsJson.toJSONString() };

        if (paramsString[0] != null) {
            boolean containLocation = false;
            for (String key: LOCATION_ITEMS) {
                if (paramsString[0].contains(key)) {
                    containLocation = true;
                    break;
                }
            }

            // handleLBSCountDown blocks this thread until the location result or failure is
            // written back.
            if (containLocation) {
                // 包含后先处理lbs
                jsonObject = processAfterLBSHandled(handleLBSCountDown(paramsString, paramsJson), null);
            } else {
                jsonObject = processAfterLBSHandled(paramsString[0], null);
            }
        }

        return jsonObject;
    }

    /**
     * 处理lbs数据之后的操作，包括其他占位符的替换
     * @param paramsString
     * @param callback
     * @return
     */
    public static JSONObject processAfterLBSHandled (String paramsString, HandleWildcardsCallback callback) {
        // Device metrics are gathered only if at least one device-info token appears. Once one
        // does, all four values are computed, whichever tokens are present.
        boolean containDeviceInfo = false;
        for (String key: DEVICE_INFO_ITEMS) {
            if (paramsString.contains(key)) {
                containDeviceInfo = true;
                break;
            }
        }

        if (containDeviceInfo) {
            for (String placeHolder: DEVICE_INFO_ITEMS) {
                switch (placeHolder) {
                    case "$deviceInfo.pixelRatio$": {
                        // Only the quoted form is replaced, so the token becomes a bare JSON
                        // number, for example "$deviceInfo.pixelRatio$" becomes 3.0.
                        paramsString = paramsString.replace("\"$deviceInfo.pixelRatio$\"", String.valueOf(getDeviceInfoDensity()));
                        break;
                    }
                    case "$deviceInfo.windowHeight$": {
                        paramsString = paramsString.replace("\"$deviceInfo.windowHeight$\"", String.valueOf(getWindowsHeight()));
                        break;
                    }
                    case "$deviceInfo.windowWidth$": {
                        paramsString = paramsString.replace("\"$deviceInfo.windowWidth$\"", String.valueOf(getWindowWidth()));
                        break;
                    }
                    case "$deviceInfo.fontSizeSetting$": {
                        paramsString = paramsString.replace("\"$deviceInfo.fontSizeSetting$\"", String.valueOf(getTransformedFontSize()));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Each of these tokens is computed on every call, whether or not it appears. The
        // replacement starts empty, so a failed security lookup simply removes the token.
        for (String placeHolder: OTHER_ITEMS) {
            String replacement = "";
            switch (placeHolder) {
                case "$uuid$": {
                    // Dashes are stripped from the random UUID, leaving 32 hex characters.
                    replacement = UUID.randomUUID().toString().replace("-", "");
                    break;
                }
                case "$miniWua$": {
                    Context context = LauncherApplicationAgent.getInstance().getBaseContext();
                    try {
                        ISecurityBodyComponent component = (ISecurityBodyComponent) SecurityGuardManager.getInstance(context).getInterface(
                                ISecurityBodyComponent.class);
                        // The two security tokens differ only in the integer flag passed here, 8
                        // for miniWua and 4 for wua.
                        replacement = component.getSecurityBodyDataEx(null, null, "", null, 8, 0);
                    } catch (SecException e) {
                        LoggerFactory.getTraceLogger().error("WildcardUtils", "获取minwua失败，e = " + e);
                    }
                    break;
                }
                case "$wua$": {
                    Context context = LauncherApplicationAgent.getInstance().getBaseContext();
                    try {
                        ISecurityBodyComponent component = (ISecurityBodyComponent) SecurityGuardManager.getInstance(context).getInterface(
                                ISecurityBodyComponent.class);
                        replacement = component.getSecurityBodyDataEx(null, null, "", null, 4, 0);
                    } catch (SecException e) {
                        LoggerFactory.getTraceLogger().error("WildcardUtils", "获取wua失败，e = " + e);
                    }
                    break;
                }
                default:
                    break;
            }

            // These tokens are replaced without quotes, so they are substituted inside their JSON
            // strings.
            paramsString = paramsString.replace(placeHolder, replacement);
        }

        JSONObject paramsResultJson = null;
        try {
            // The string is parsed back into a new object, and the `$location$` request options
            // are removed so they are not sent on.
            paramsResultJson = JSON.parseObject(paramsString);
            // 删除该字段
            paramsResultJson.remove("$location$");

            if (callback != null) {
                callback.complete(paramsResultJson);
            }
        } catch (Exception e) {
            // Any parse or later failure inside the try block is logged, and the callback receives
            // null instead of an object.
            RVLogger.d("WildcardUtils", "序列化 占位符替换后的string异常，e = " + e);
            if (callback != null) {
                callback.complete(null);
            }
            paramsResultJson = null;
        }

        // The same object passed to the callback is returned, which lets the blocking version use
        // it directly.
        return paramsResultJson;
    }
}
