/*
 * Runs a small HTTP server on the loopback address, but only when a store port is configured. The
 * root path renders a download page from the parsed targets metadata and the store role. Paths
 * under /tuf/ stream files from the store's tuf folder, and every other path gets a 404. start
 * reads the settings and installs one handler that hands each request to serve. That handler logs
 * any IO or runtime failure and answers it with a 500.
 */
package de.dn.synapse.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.update.tuf.Tuf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Der HTTP-Zugang des Stores auf 127.0.0.1: die Download-Seite auf {@code /} und die Dateien aus
 * {@code <heimatordner>/store/tuf/} unter {@code /tuf/...}.
 */
public final class StoreServer {

    private StoreServer() {
    }

    /** Startet den Zugang auf dem Port {@code store/port}; ohne diese Einstellung {@code null}. */
    public static HttpServer start(Kernel kernel) throws IOException {
        // A blank or missing port means no server, so callers must expect null.
        String port = kernel.registry().getString("store/port", "");
        if (port.isBlank()) {
            return null;
        }
        // The role defaults to the node name when store/role is not set.
        String role = kernel.registry().getString("store/role", kernel.nodeName());
        // Made absolute and normalized once, so serve can compare normalized request paths against
        // it with startsWith.
        Path tuf = kernel.home().resolve("store/tuf").toAbsolutePath().normalize();
        // A port that is not numeric throws NumberFormatException here, before anything is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.strip())), 0);
        server.createContext("/", exchange -> {
            // Closing the exchange in try-with-resources ends every request, including the failure
            // path.
            try (exchange) {
                try {
                    serve(exchange, tuf, role);
                } catch (IOException | RuntimeException e) {
                    kernel.log("Store: " + e);
                    exchange.sendResponseHeaders(500, -1);
                }
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path tuf, String role) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Strips the five characters of "/tuf/"; for example "/tuf/../x" normalizes to a sibling
        // of the tuf folder, which the startsWith check then rejects.
        Path file = path.startsWith("/tuf/") ? tuf.resolve(path.substring(5)).normalize() : null;
        if (path.equals("/")) {
            Path json = tuf.resolve("targets.json");
            // Without targets.json the page is rendered from null metadata.
            byte[] page = DownloadPage.render(Files.exists(json) ? Tuf.read(json) : null, role)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else if (file != null && file.startsWith(tuf) && Files.isRegularFile(file)) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
