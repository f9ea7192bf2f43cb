package com.mivorio.dev614087.app1006430;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The media server that res/values/media_server.xml points at: serves src/test/resources/media on
 * this machine, port 8093.
 */
public final class MediaServer implements AutoCloseable {
    private final HttpServer server;

    public MediaServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("localhost", 8093), 0);
        this.server.createContext("/", exchange -> {
            byte[] body = null;
            try (InputStream in = MediaServer.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath())) {
                if (in != null) {
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        this.server.start();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
