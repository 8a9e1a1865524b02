// Stand-in for the container host: the secure proxy. It makes the HTTP call it is asked to forward:
// params go in the query for GET and DELETE, else in the body (JSON when the Content-Type says so,
// else a form). Timeouts report error code 109040004 (connect) or 109040005 (read); any other
// failure reports 109040001.
package com.alipay.mfrontgw.biz.gateway.model;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.transport.utils.ZURLEncodedUtil;
import com.alipay.mobile.nebula.util.H5Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ProxyRequest {

    public MiniappHttpProxyResponsePB delegateRequest(String appId, String method, String url, int timeout, JSONObject params,
                                                      Map<String, String> headers, boolean useSpdy) {
        MiniappHttpProxyResponsePB response = new MiniappHttpProxyResponsePB();
        boolean connected = false;
        try {
            String contentType = "";
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("content-type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                    contentType = header.getValue();
                }
            }
            boolean inQuery = "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method);
            String data = params == null ? null
                    : !inQuery && contentType.contains("json") ? params.toJSONString() : form(params);
            String target = inQuery && data != null && !data.isEmpty() ? url + (url.contains("?") ? "&" : "?") + data : url;
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method.toUpperCase());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), ZURLEncodedUtil.urlEncode(header.getValue()));
            }
            connection.setDoOutput(!inQuery && data != null);
            connection.connect();
            connected = true;
            if (!inQuery && data != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            JSONObject responseHeaders = new JSONObject();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.body = in == null ? "" : new String(H5Utils.readBytes(in), "UTF-8");
            response.statusCode = status;
            response.headers = responseHeaders;
            response.success = true;
        } catch (SocketTimeoutException e) {
            response.success = false;
            response.errorCode = connected ? "109040005" : "109040004";
        } catch (IOException | RuntimeException e) {
            response.success = false;
            response.errorCode = "109040001";
        }
        return response;
    }

    private static String form(JSONObject params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
