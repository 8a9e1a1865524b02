// Stand-in for the container host: the answer to one HTTP request; the body is read from its stream.
package com.alipay.mobile.common.transport.h5;

import org.apache.http.StatusLine;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class H5HttpUrlResponse {

    public static class Headers {
        private final Map<String, List<String>> values;

        Headers(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * The first value of the header, whatever the case of its name; null when absent.
         */
        public String getHead(String name) {
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        public Map<String, List<String>> toMultimap() {
            return values;
        }
    }

    private final Headers header;
    private final StatusLine statusLine;
    private final InputStream inputStream;

    H5HttpUrlResponse(Map<String, List<String>> headers, StatusLine statusLine, InputStream inputStream) {
        this.header = new Headers(headers);
        this.statusLine = statusLine;
        this.inputStream = inputStream;
    }

    public Headers getHeader() {
        return header;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public int getCode() {
        return statusLine.getStatusCode();
    }
}
