package com.alipay.android.phone.wallet.aompnetwork;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An HTTP server on 127.0.0.1 for tests: handlers by path, and every request it got.
 */
public final class LocalServer implements AutoCloseable {

    /**
     * Called after the request body has been fully read into the Received, so a handler must not
     * read the request stream again.
     */
    public interface Handler {
        void handle(HttpExchange exchange, Received request) throws IOException;
    }

    /**
     * One request as the server got it.
     */
    public static final class Received {
        public String method;
        public String uri;
        public Headers headers;
        public byte[] body;

        public String header(String name) {
            // Returns the first value of that header, or null when it is absent; the JDK's Headers
            // matches names without regard to case.
            return headers.getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Filled from the server's handler threads and read by the test thread; a request is recorded
     * even if its handler later throws.
     */
    public final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow handler run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * JDK contexts match by path prefix, so on("/pf", ...) also receives /pf1 and /pf2, as
     * PreRpcManagerTest relies on.
     */
    public LocalServer on(String path, final Handler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Received request = new Received();
                request.method = exchange.getRequestMethod();
                request.uri = exchange.getRequestURI().toString();
                request.headers = exchange.getRequestHeaders();
                request.body = readAll(exchange.getRequestBody());
                received.add(request);
                try {
                    handler.handle(exchange, request);
                } finally {
                    // Closing in finally ends the exchange even when the handler throws, so the
                    // client is not left waiting.
                    exchange.close();
                }
            }
        });
        return this;
    }

    /**
     * Answers with a status, a body and header name-value pairs.
     */
    public static void reply(HttpExchange exchange, int status, byte[] body, String... headers) throws IOException {
        // Headers come as name-value pairs, as in reply(ex, 200, "ok", "Content-Type",
        // "text/plain"); an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // HttpExchange takes -1 to mean no body, so an empty body sends only headers; otherwise
        // the exact length is declared before writing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void reply(HttpExchange exchange, int status, String body, String... headers) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }
}
