/*
 * One handler on the root context answers every path. /slow.mp3 goes to the slow writer. Any other
 * path is read as a classpath resource under /media and sent with 200 and its bytes, or with 404
 * and no body when it is absent. The server starts in the constructor and stops in close, so a
 * try-with-resources block or an @After bounds each use. A second instance cannot bind the same
 * port while one is open.
 */
package com.mivorio.dev614087.app1006430;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The media server that res/values/media_server.xml points at: serves src/test/resources/media on
 * this machine, port 8093. /slow.mp3 is 3 MB of silence sent slowly, so that a download can be
 * cancelled while it runs.
 */
public final class MediaServer implements AutoCloseable {
    private final HttpServer server;

    public MediaServer() throws IOException {
        // A backlog of 0 lets the JDK pick its default queue length.
        this.server = HttpServer.create(new InetSocketAddress("localhost", 8093), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.mp3")) {
                slow(exchange);
                return;
            }
            byte[] body = null;
            // A missing resource yields a null stream and leaves body null, which selects the 404
            // below.
            try (InputStream in = MediaServer.class.getResourceAsStream("/media" + path)) {
                if (in != null) {
                    body = in.readAllBytes();
                }
            }
            // Only .html gets an explicit type; other files go out with no Content-Type header.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        this.server.start();
    }

    private static void slow(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            // The headers promise 48 × 65536 = 3,145,728 bytes up front. The loop then writes one
            // 64 KiB zero chunk per step with a 10 ms pause, so a full transfer takes at least 480
            // ms.
            exchange.sendResponseHeaders(200, 48 * 65536);
            for (int i = 0; i < 48; i++) {
                out.write(new byte[65536]);
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // The client hung up: the download was cancelled.
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        this.server.stop(0);
    }
}
