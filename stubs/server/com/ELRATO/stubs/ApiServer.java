/*
 * Stand-in for the app's API server, which can't be had here. A GET on /api/config answers 200 with
 * the config (config.json beside this file) only when "Authorization: Bearer <token>" holds the hex
 * SHA-256 of "<branchId>+mobileApps+<currencyId>" from that request's own branchId and currencyId
 * headers, else 401. It also serves the config's placeholder splash image and page URLs. The
 * config's "{server}" stands for this server's host and port.
 * Run from the project's root: java stubs/server/com/ELRATO/stubs/ApiServer.java [port]
 */
package com.ELRATO.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ApiServer {
    /** The port of the address that the native "api-keys" library is built with (api.url in pom.xml). */
    static final int DEFAULT_PORT = 18080;
    static final Path FILES = Path.of("stubs/server");

    public static HttpServer start(int port) throws IOException {
        String config = Files.readString(FILES.resolve("config.json")).replace("{server}", "127.0.0.1:" + port);
        byte[] image = Files.readAllBytes(FILES.resolve("splashscreen.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/config", exchange -> {
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "Method not allowed");
            } else if (!("Bearer " + token(exchange)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "Unauthorized");
            } else {
                send(exchange, 200, "application/json", config);
            }
        });
        server.createContext("/splashscreen.png", exchange -> send(exchange, 200, "image/png", image));
        server.createContext("/pages/", exchange -> send(exchange, 200, "text/html",
                "<html><body><h1>" + exchange.getRequestURI().getPath() + "</h1></body></html>"));
        server.start();
        return server;
    }

    /** The hex SHA-256 of "<branchId>+mobileApps+<currencyId>" from the request's own headers. */
    static String token(HttpExchange exchange) {
        String branchId = exchange.getRequestHeaders().getFirst("branchId");
        String currencyId = exchange.getRequestHeaders().getFirst("currencyId");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest((branchId + "+mobileApps+" + currencyId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("API server stand-in on http://127.0.0.1:" + port + "/api/config");
    }
}
