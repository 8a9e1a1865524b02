// Stand-in for the container host: finds the host's services by interface name.
package com.alipay.mobile.framework;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.service.LBSLocationManagerService;
import com.alipay.mobile.framework.service.common.DownloadService;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.framework.service.common.TaskScheduleService;
import com.alipay.mobile.framework.service.textsize.TextSizeService;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MicroApplicationContext {
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private volatile WeakReference<Activity> topActivity = new WeakReference<>(null);

    MicroApplicationContext() {
        registerService(ConfigService.class.getName(), new ConfigService());
        registerService(TaskScheduleService.class.getName(), new TaskScheduleService());
        registerService(DownloadService.class.getName(), new DownloadService());
        registerService(RpcService.class.getName(), new RpcService());
        registerService(LBSLocationManagerService.class.getName(), new LBSLocationManagerService());
        registerService(TextSizeService.class.getName(), new TextSizeService());
    }

    public <T> T findServiceByInterface(String className) {
        return className == null ? null : (T) services.get(className);
    }

    /**
     * Host side: registers a service under its interface name.
     */
    public void registerService(String className, Object service) {
        services.put(className, service);
    }

    /**
     * Nothing in this stub ever sets the reference, so it always holds no Activity; the host's
     * context gives the Activity currently on top.
     */
    public WeakReference<Activity> getTopActivity() {
        return topActivity;
    }

    public Object getAppExtInfoStack() {
        return new JSONArray();
    }
}
