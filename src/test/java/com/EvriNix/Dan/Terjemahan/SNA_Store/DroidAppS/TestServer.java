package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on this machine's loopback for the tests; port 0 takes any free port. */
final class TestServer implements AutoCloseable {

    final HttpServer server;

    TestServer(int port) throws IOException {
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        // The port is read back from the bound address, so this works when the constructor was
        // given port 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> send(exchange, 200, contentType, body));
    }

    /** Serves part twice: sends the first, counts sent down and waits for release to send the second. */
    TestServer serveHalting(String path, String contentType, byte[] part, CountDownLatch sent, CountDownLatch release) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length covers both copies, so the client sees one fixed-length body of
            // which only the first half arrives before release. If the 10-second wait times out,
            // its result is ignored and the second half is sent anyway.
            exchange.sendResponseHeaders(200, 2L * part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(part);
                out.flush();
                sent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(part);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so an interruption during the
                // wait is wrapped in one.
                throw new IOException(e);
            }
        });
    }

    TestServer handle(String path, HttpHandler handler) {
        // HttpServer.createContext throws IllegalArgumentException if a handler is already
        // registered for the same path.
        server.createContext(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of 0 makes HttpServer use chunked encoding, so an empty body is sent chunked
        // rather than with a zero Content-Length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
