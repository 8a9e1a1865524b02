// Stand-in for the container host: an HTTP client over HttpURLConnection on a thread pool; redirects are not followed.
package com.alipay.mobile.common.transport.h5;

import android.content.Context;

import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alipay.mobile.common.transport.http.HttpException;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

public class H5NetworkManager {
    /**
     * Connect and read timeout of every request, in milliseconds.
     */
    public static final int TIMEOUT = 30000;

    public H5NetworkManager(Context context) {
    }

    /**
     * A failure reaches the Future as an ExecutionException whose cause is an HttpException.
     */
    public Future<H5HttpUrlResponse> enqueue(final H5HttpUrlRequest request) {
        return ExecutorUtils.pool("H5Network").submit(new Callable<H5HttpUrlResponse>() {
            @Override
            public H5HttpUrlResponse call() throws HttpException {
                return execute(request);
            }
        });
    }

    private H5HttpUrlResponse execute(H5HttpUrlRequest request) throws HttpException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            request.setConnection(connection);
            if (request.isCancelled()) {
                throw new HttpException(HttpException.CANCELED, "cancelled");
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(request.getRequestMethod().toUpperCase());
            for (Header header : request.getHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            byte[] body = request.getReqData();
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    // HttpURLConnection lists a repeated header's values last first.
                    List<String> values = new ArrayList<>(entry.getValue());
                    Collections.reverse(values);
                    headers.put(entry.getKey(), values);
                }
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new H5HttpUrlResponse(headers,
                    new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()),
                    in == null ? new ByteArrayInputStream(new byte[0]) : in);
        } catch (IOException e) {
            int code = HttpException.CONNECTION_FAILED;
            if (request.isCancelled()) {
                code = HttpException.CANCELED;
            } else if (e instanceof SocketTimeoutException) {
                code = HttpException.TIMEOUT;
            } else if (e instanceof SSLException) {
                code = HttpException.SSL_FAILED;
            }
            throw new HttpException(code, e.toString());
        }
    }
}
