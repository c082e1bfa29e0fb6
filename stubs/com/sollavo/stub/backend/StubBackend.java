package com.sollavo.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend and its ad service, which can't be had here. It answers each
 * route the app calls from the JSON files of a data folder (ROUTE.json, or ROUTE-SOURCE.json for a
 * source; preroll.json is the ad service's answer to on-play, none means no preroll), prints every
 * request it gets with its parameters (so the on-play, on-end, event and play-log reports show on
 * stdout), and serves the folder's media/ files so streams play from this machine.
 * Usage: StubBackend [dataFolder [port]] (defaults: stubs/backend-data, 8089).
 */
public final class StubBackend {

    private static final List<String> LOADS = Arrays.asList(
            "client-features", "stations", "current-show", "playing-songs", "shows", "posts");
    private static final List<String> REPORTS = Arrays.asList("on-play", "on-end", "event", "play-log");

    private StubBackend() {
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/backend-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(dataDir, port);
        System.out.println("StubBackend: serving " + dataDir.getAbsolutePath() + " at http://localhost:" + port + "/");
    }

    /**
     * Starts serving dataDir on the loopback port; stop it with stop(0).
     */
    public static HttpServer start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubBackend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dataDir) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        File file = null;
        String contentType = "application/json";
        if (route.startsWith("media/") && !route.contains("..")) {
            file = new File(dataDir, route);
            contentType = mediaType(route);
        } else if (LOADS.contains(route)) {
            file = new File(dataDir, route + "-" + params.get("source") + ".json");
            if (!file.isFile()) {
                file = new File(dataDir, route + ".json");
            }
        } else if (route.equals("on-play")) {
            file = new File(dataDir, "preroll.json");
        }
        boolean found = file != null && file.isFile();
        int status = found ? 200 : (REPORTS.contains(route) ? 204 : 404);
        System.out.println("StubBackend: " + exchange.getRequestMethod() + " /" + route + " " + params + " -> " + status
                + (found ? " " + file.getName() : ""));
        try {
            if (found) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(status, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String mediaType(String name) {
        return name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }
}
