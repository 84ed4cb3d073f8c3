/*
 * Serves fixed bodies over HTTP on a free loopback port and counts the requests. An optional latch
 * holds a response back, so a test can act while a transfer is in flight.
 */
package com.quaritec.djremixindia2020;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 for the download tests. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; serve reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held response wait without blocking requests to other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the body at the path, once the gate (if any) opens; returns the path's URL. */
    String serve(String path, String contentType, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            // Counted before the gate wait, so a test can see that a held request has arrived.
            requests.incrementAndGet();
            try {
                if (gate != null)
                    gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A known length makes this a fixed-length response with the body's exact size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
