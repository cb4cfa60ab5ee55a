package com.velvevia.laguyelse.fulloffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' local HTTP server on 127.0.0.1: every path serves AUDIO as audio/mpeg, but a path
 * ending in missing.mp3 answers 404, one ending in .html is served as text/html, and one ending
 * in slow.mp3 holds its second half back until slow is counted down.
 */
final class AudioServer implements AutoCloseable {

    static final byte[] AUDIO = new byte[20000];

    static {
        new Random(1).nextBytes(AUDIO);
    }

    final AtomicInteger fetches = new AtomicInteger();
    final CountDownLatch slow = new CountDownLatch(1);
    final String url;
    private final HttpServer server;

    AudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                out.flush();
                if (path.endsWith("slow.mp3")) {
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 10000, 10000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        slow.countDown();
        server.stop(0);
    }
}
