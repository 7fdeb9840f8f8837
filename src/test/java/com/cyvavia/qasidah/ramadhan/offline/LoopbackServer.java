/*
 * HTTP server bound to the loopback address on a port the system picks. Every request adds to hits
 * and receives the current body with contentType. The body goes out in two writes, so a test can
 * hold a download after its first byte through hold and release it with countDown or close.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A small HTTP server on 127.0.0.1 that answers every path with one body. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Number of requests served; tests read it to see how often a URL was fetched.
     */
    final AtomicInteger hits = new AtomicInteger();
    volatile byte[] body = new byte[0];
    volatile String contentType = "text/html";
    /** Counted down to let a held answer go on after its first bytes. */
    volatile CountDownLatch hold;

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Reads body once, so a request sends one array even if a test replaces the field
            // meanwhile.
            byte[] data = body;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the whole body, so a client keeps waiting for the rest while
            // the answer is held.
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // First byte only; an empty body writes nothing here and nothing in the second
                // write.
                out.write(data, 0, Math.min(1, data.length));
                out.flush();
                if (hold != null) {
                    // Waits at most ten seconds, then sends the rest anyway.
                    hold.await(10, TimeUnit.SECONDS);
                }
                out.write(data, Math.min(1, data.length), data.length - Math.min(1, data.length));
            } catch (InterruptedException | IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releases a held answer so its handler can finish before the server stops.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }
}
