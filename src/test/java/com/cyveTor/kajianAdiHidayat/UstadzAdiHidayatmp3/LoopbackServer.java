/*
 * Runs a JDK HttpServer on the loopback address for a test. Handlers are registered by path, url
 * builds the address that reaches them, and close stops the server.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A test's own HTTP server on the loopback address, on a free port. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default, so url
        // reads the real port from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    LoopbackServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    LoopbackServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // body.length becomes the Content-Length; for an empty body, HttpServer would take 0
            // as a chunked reply instead.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
