package com.jalrenor.storage.sonic;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * In-process HTTP server on 127.0.0.1 that serves one byte array at any path and answers
 * "Range: bytes=a-b" requests with 206.
 */
final class RangeServer implements AutoCloseable {

    final byte[] data;
    /** Headers of every request received, in arrival order. */
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    /** Statuses answered to the next requests, one each, before {@link #status} applies again. */
    final Queue<Integer> nextStatuses = new ConcurrentLinkedQueue<>();
    /** 206 serves the range, 200 the whole body as if Range were ignored, anything else no body. */
    volatile int status = 206;
    /** When set, every request waits for it before answering. */
    volatile CountDownLatch gate;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    RangeServer(byte[] data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    URI uri(String name) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestHeaders());
        try (exchange) {
            CountDownLatch waitFor = gate;
            if (waitFor != null) {
                waitFor.await();
            }
            Integer next = nextStatuses.poll();
            int answer = next != null ? next : status;
            int from = 0;
            int to = data.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (answer == 206 && range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                to = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            } else if (answer != 200 && answer != 206) {
                exchange.sendResponseHeaders(answer, -1);
                return;
            }
            exchange.sendResponseHeaders(answer, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, to - from + 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
