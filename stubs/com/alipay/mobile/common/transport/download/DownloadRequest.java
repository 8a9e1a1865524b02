// Stand-in for the container host: a file to download to a path.
package com.alipay.mobile.common.transport.download;

import com.alipay.mobile.common.transport.Request;
import com.alipay.mobile.common.transport.TransportCallback;

public class DownloadRequest extends Request {
    private final String url;
    private String path;
    private TransportCallback transportCallback;

    public DownloadRequest(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTransportCallback(TransportCallback callback) {
        this.transportCallback = callback;
    }

    /**
     * Host side: the url to download.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Host side: the file the download goes to.
     */
    public String getPath() {
        return path;
    }

    /**
     * Host side: who hears the download's steps.
     */
    public TransportCallback getTransportCallback() {
        return transportCallback;
    }
}
