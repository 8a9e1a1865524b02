/*
 * Keeps a local copy of the prefetch configuration file in step with an update key and a download
 * URL, both parsed from one ConfigCenter entry. handleData compares the key stored in
 * SharedPreferences with the current key on an urgent executor. When they match, the local
 * aompPrefetch.json is read and its text goes to the listener. Otherwise a download is queued.
 * When that download succeeds, the new key is stored and PreRpcManager.repairPrefetchData is
 * called, which runs handleData again and now reads the file. On failures the stored key is
 * cleared so that the next call downloads again.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.utils.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.wallet.aompnetwork.prefetch.util.AOMPPrefetchUtil;
import com.alipay.android.phone.wallet.aompnetwork.request.util.ConfigCenter;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.transport.Request;
import com.alipay.mobile.common.transport.Response;
import com.alipay.mobile.common.transport.TransportCallback;
import com.alipay.mobile.common.transport.download.DownloadRequest;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.pipeline.TaskControlManager;
import com.alipay.mobile.framework.service.common.DownloadService;
import com.alipay.mobile.framework.service.common.TaskScheduleService;

import java.io.File;
import java.io.FileInputStream;

public class AOMPPrefetchDataResolver {

    public interface AOMPPrefetchDataResolverListener {
        void onDataBack(String data);
    }

    /**
     * Returns at once; the listener is called on the executor thread and only on the read path. On
     * the download path it is not called, and data arrives later through the reload that the
     * download callback starts. If no TaskScheduleService is found, nothing runs and the listener
     * is never called.
     */
    public static void handleData(final AOMPPrefetchDataResolverListener listener) {
        TaskScheduleService scheduleService = (TaskScheduleService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(TaskScheduleService.class.getName());
        if (scheduleService != null) {
            TaskControlManager.getInstance().start();
            scheduleService.acquireExecutor(TaskScheduleService.ScheduleType.URGENT).execute(new Runnable() {

                @Override
                public void run() {
                    // An empty value means nothing has been stored yet or removeCacheKey has
                    // cleared it, so a download is needed.
                    String cacheUpdateKey = getConfigPreferences().getString("update_key", "");
                    LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "获取本地更新的updateKey为：" + cacheUpdateKey);
                    if (TextUtils.isEmpty(cacheUpdateKey)) {
                        try {
                            //本地更新key为空，需要重新下载并读取配置
                            downloadPrefetchFile();
                        } catch (Exception e) {
                            LoggerFactory.getTraceLogger().error("AOMPPrefetchDataResolver", "！！！！预加载URL下载出异常！！！");
                            // Clearing the key makes the next handleData take the download path
                            // again.
                            removeCacheKey();
                        }
                    } else {
                        String updateKey = getUpdateKey();
                        LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "获取到的更新key为："+updateKey);
                        // For example, stored "k3" and configured "k3" read the file, while stored
                        // "k3" and configured "k4" clear the directory and download. A missing
                        // configuration gives "", which never matches a non-empty stored key.
                        if (cacheUpdateKey.equals(updateKey)) {
                            //更新key相同，不需要下载，读取本地的配置
                            readLocalData(listener);
                        } else {
                            //更新key不同，需要下载配置并读取
                            AOMPPrefetchUtil.cleanAompprefetchFileDir();
                            try {
                                downloadPrefetchFile();
                            } catch (Exception e) {
                                LoggerFactory.getTraceLogger().error("AOMPPrefetchDataResolver", "！！！！预加载URL下载出异常！！！");
                                removeCacheKey();
                            }
                        }
                    }
                }
            });
            TaskControlManager.getInstance().end();
        } else {
            LoggerFactory.getTraceLogger().debug("AOMPPrefetchDataResolver", "preFetchNetwork get TaskScheduleService error, service = null");
        }
    }

    /**
     * Clears the stored key, so the next handleData downloads instead of reading the local file.
     */
    public static void removeCacheKey() {
        getConfigPreferences().edit().remove("update_key").apply();
    }

    /**
     * 读取本地CDN配置文件
     */
    private static void readLocalData(AOMPPrefetchDataResolverListener listener) {
        // If the directory is unavailable, the listener gets null but the stored key is kept. A
        // missing file or a read error also gives null, but clears the key so that the file is
        // downloaded again.
        String prefetchDir = AOMPPrefetchUtil.getAompprefetchFileDir();
        if (TextUtils.isEmpty(prefetchDir)) {
            listener.onDataBack(null);
            return;
        }
        String path = prefetchDir + File.separator + "aompPrefetch.json";
        File file = new File(path);
        if (file.exists()) {
            LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "CDN 预加载文件存在，处理文件");
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // The buffer is sized from available(), and the file is read with one read call.
                int length = fileInputStream.available();
                byte[] buffer = new byte[length];
                fileInputStream.read(buffer);
                String result = new String(buffer, "UTF-8");
                fileInputStream.close();
                listener.onDataBack(result);
            } catch (Exception e) {
                LoggerFactory.getTraceLogger().error("AOMPPrefetchDataResolver", "AOMPPrefetch，读取本地json文件出错，e = " + e);
                listener.onDataBack(null);
                getConfigPreferences().edit().remove("update_key").apply();
            }
        } else {
            LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "CDN AOMPPrefetch文件本地不存在，返回空");
            listener.onDataBack(null);
            getConfigPreferences().edit().remove("update_key").apply();
        }
    }

    /**
     * Only queues the download and returns. The callback below handles the result asynchronously,
     * so the caller's catch sees only exceptions thrown while building or queuing the request. One
     * example is a NullPointerException at addDownload if DownloadService is not found. With no
     * directory or an empty URL, the method returns without doing anything.
     */
    private static void downloadPrefetchFile() {
        //文件下载到本地
        String prefetchDir = AOMPPrefetchUtil.getAompprefetchFileDir();
        if (TextUtils.isEmpty(prefetchDir)) {
            return;
        }
        String path = prefetchDir + File.separator + "aompPrefetch.json";
        DownloadService downloadService = (DownloadService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(DownloadService.class.getName());
        String url = getUpdateUrl();
        LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "获取到的下载链接为："+url);
        if (!TextUtils.isEmpty(url)) {
            DownloadRequest downloadRequest = new DownloadRequest(url);
            // The target is the same path that readLocalData reads.
            downloadRequest.setPath(path);
            downloadRequest.setTransportCallback(new TransportCallback() {

                @Override
                public void onCancelled(Request request) {
                    LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "预加载文件拉取取消");
                }

                @Override
                public void onFailed(Request request, int code, String message) {
                    // The stored key is left as it was, so an empty key still causes a retry on
                    // the next handleData.
                    LoggerFactory.getTraceLogger().error("AOMPPrefetchDataResolver", "预加载文件准备失败，message = "+message);
                }

                @Override
                public void onPostExecute(Request request, Response response) {
                    LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "预加载文件拉取成功");
                    //更新更新key
                    String updateKey = getUpdateKey();
                    LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "文件下载成功，更新本地的key，updateKey = " + updateKey);
                    // The key is read again from ConfigCenter here, so it is the value current
                    // when the download finishes. It is stored before the reload, which reads
                    // the file only when the stored key matches.
                    getConfigPreferences().edit().putString("update_key", updateKey).apply();
                    // The reload goes through PreRpcManager's own listener, not the listener given
                    // to the handleData call that started this download.
                    PreRpcManager.getInstance().repairPrefetchData();
                }

                @Override
                public void onPreExecute(Request request) {
                    LoggerFactory.getTraceLogger().info("AOMPPrefetchDataResolver", "预加载文件准备拉取");
                }

                @Override
                public void onProgressUpdate(Request request, double progress) {
                    //下载百分比
                    LoggerFactory.getTraceLogger().error("AOMPPrefetchDataResolver", "预加载文件拉取");
                }
            });
            downloadService.addDownload(downloadRequest);
        }
    }

    /**
     * Parses the ConfigCenter value as a JSON object and takes its "updateKey" field. It returns
     * "" when the value is empty, when parsing yields null, or when the field is absent.
     */
    private static String getUpdateKey() {
        String updateMessage = ConfigCenter.getPrefetchUpdateKey();
        String updateKey = "";
        if (!TextUtils.isEmpty(updateMessage)) {
            JSONObject updateConfig = JSON.parseObject(updateMessage);
            if (updateConfig != null) {
                updateKey = JSONUtils.getString(updateConfig, "updateKey", "");
            }
        }
        return updateKey;
    }

    /**
     * Reads the same ConfigCenter entry as getUpdateKey, but takes the "updateUrl" field. It falls
     * back to "" in the same cases.
     */
    private static String getUpdateUrl() {
        String updateMessage = ConfigCenter.getPrefetchUpdateKey();
        String updateUrl = "";
        if (!TextUtils.isEmpty(updateMessage)) {
            JSONObject updateConfig = JSON.parseObject(updateMessage);
            if (updateConfig != null) {
                updateUrl = JSONUtils.getString(updateConfig, "updateUrl", "");
            }
        }
        return updateUrl;
    }

    /**
     * A private preferences file. In this code it holds only the "update_key" entry.
     */
    private static SharedPreferences getConfigPreferences() {
        return LauncherApplicationAgent.getInstance().getApplicationContext().getSharedPreferences("aompprefetch_data_config", Context.MODE_PRIVATE);
    }

}
