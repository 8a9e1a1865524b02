// Stand-in for the container host: downloads a url to the request's path with an HTTP GET, telling the callback each step.
package com.alipay.mobile.framework.service.common;

import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alipay.mobile.common.transport.Response;
import com.alipay.mobile.common.transport.TransportCallback;
import com.alipay.mobile.common.transport.download.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService {

    public void addDownload(final DownloadRequest request) {
        ExecutorUtils.pool("download").execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
    }

    private void download(DownloadRequest request) {
        TransportCallback callback = request.getTransportCallback();
        if (callback != null) {
            callback.onPreExecute(request);
        }
        File target = new File(request.getPath());
        File partial = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                if (callback != null) {
                    callback.onFailed(request, code, "HTTP " + code);
                }
                return;
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (callback != null && length > 0) {
                        callback.onProgressUpdate(request, 100.0 * done / length);
                    }
                }
            }
            if (!partial.renameTo(target)) {
                throw new java.io.IOException("cannot write " + target);
            }
            if (callback != null) {
                callback.onPostExecute(request, new Response());
            }
        } catch (Exception e) {
            partial.delete();
            if (callback != null) {
                callback.onFailed(request, 0, e.toString());
            }
        }
    }
}
