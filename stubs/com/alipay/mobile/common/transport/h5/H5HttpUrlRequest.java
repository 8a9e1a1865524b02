// Stand-in for the container host: one HTTP request of a page; cancel closes its connection.
package com.alipay.mobile.common.transport.h5;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class H5HttpUrlRequest {
    public int linkType;

    private final String url;
    private String requestMethod = "GET";
    private ArrayList<Header> headers = new ArrayList<>();
    private byte[] reqData;
    private boolean useSystemH2;
    private boolean capture;
    private Map<String, String> tags = new HashMap<>();
    private boolean asyncMonitorLog;
    private String bizLog;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public H5HttpUrlRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void cancel() {
        cancel("cancel");
    }

    public void cancel(String reason) {
        cancelled = true;
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    public byte[] getReqData() {
        return reqData;
    }

    public void setReqData(byte[] data) {
        this.reqData = data;
    }

    public boolean isUseSystemH2() {
        return useSystemH2;
    }

    public void setUseSystemH2(boolean useSystemH2) {
        this.useSystemH2 = useSystemH2;
    }

    public boolean isCapture() {
        return capture;
    }

    public void setCapture(boolean capture) {
        this.capture = capture;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public void addTags(String key, String value) {
        tags.put(key, value);
    }

    public void setAsyncMonitorLog(boolean asyncMonitorLog) {
        this.asyncMonitorLog = asyncMonitorLog;
    }

    public void setBizLog(String bizLog) {
        this.bizLog = bizLog;
    }
}
