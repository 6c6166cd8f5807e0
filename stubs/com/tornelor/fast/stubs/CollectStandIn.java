package com.tornelor.fast.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics collection endpoints (www.google-analytics.com /collect and
 * /mp/collect), for the tests and the example only: a small HTTP server on 127.0.0.1 that records
 * each request and answers 200. It makes the JVM send https addresses on www.google-analytics.com
 * to itself and refuses any other https address, so nothing leaves the machine.
 */
public class CollectStandIn {

    /** One request as the stand-in received it. */
    public static class Hit {
        public final String path;
        public final String query;
        public final String body;

        Hit(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + (query != null ? "?" + query : "") + "\n  " + body;
        }
    }

    private static final List<Hit> hits = new ArrayList<>();
    private static HttpServer server;

    /** Starts the server and the https redirect once per JVM. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (hits) {
                    hits.add(new Hit(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"www.google-analytics.com".equals(url.getHost()))
                    throw new IOException("not served by the stand-in: " + url);
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    /** The requests received so far, oldest first. */
    public static List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public static void clear() {
        synchronized (hits) {
            hits.clear();
        }
    }
}
