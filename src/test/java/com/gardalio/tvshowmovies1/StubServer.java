/*
 * An HTTP server on loopback that serves files under stubs/www for the app's tests. It rewrites a
 * fixed origin in JSON bodies to its own address and can fail chosen paths on request. It starts
 * once per JVM, and its first start sets the system properties that point the app at it.
 */
package com.gardalio.tvshowmovies1;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves stubs/www as static files on loopback in place of the IPTV API and the remote ad config,
 * and points the app's two address settings at it. Surefire starts it before any test (see the
 * listener in pom.xml), outside Robolectric's sandbox. In the JSON files, http://stub.local stands
 * for this server's own address, whose port is only known once it runs.
 */
public class StubServer extends RunListener {
    static final String PLACEHOLDER_ORIGIN = "http://stub.local";
    /**
     * Resolved against the working directory, so the test run must start from the module root.
     */
    private static final Path ROOT = Path.of("stubs", "www").toAbsolutePath();

    /**
     * Static and created once, so every test class in the JVM shares one server and one port.
     */
    private static HttpServer server;

    @Override
    public void testRunStarted(Description description) throws IOException {
        start();
    }

    /**
     * Synchronized and idempotent: later calls only return the origin of the running server.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String origin = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                // Drops the leading slash so the path resolves under ROOT, and normalize folds any
                // "..".
                Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                byte[] body;
                // A test sets stub.fail to a path prefix to make those requests fail.
                String failing = System.getProperty("stub.fail");
                // This is a raw prefix match, so /ads.json fails /ads.json and any path that
                // begins with it.
                if (failing != null && exchange.getRequestURI().getPath().startsWith(failing)) {
                    body = "failure".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(500, body.length);
                } else if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(404, body.length);
                } else {
                    body = Files.readAllBytes(file);
                    String name = file.getFileName().toString();
                    if (name.endsWith(".json")) {
                        // The rewrite applies only to JSON; other files are sent as stored, and
                        // only PNG gets a content type.
                        body = new String(body, StandardCharsets.UTF_8).replace(PLACEHOLDER_ORIGIN, origin)
                                .getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "application/json");
                    } else if (name.endsWith(".png")) {
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                    }
                    // The length is fixed before the body is written, so the rewrite must happen
                    // first.
                    exchange.sendResponseHeaders(200, body.length);
                }
                // Closing the body stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            // Set only on the first start, after the server accepts requests.
            System.setProperty("iptv.base.url", origin + "/api/");
            System.setProperty("ads.config.url", origin + "/ads.json");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
