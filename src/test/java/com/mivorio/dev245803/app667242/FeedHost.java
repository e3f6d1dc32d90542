package com.mivorio.dev245803.app667242;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The stand-in feed host (stubs/feedhost) served on 127.0.0.1, on the port the track arrays name. */
public final class FeedHost {

    static final int PORT = 8645;

    private FeedHost() {
    }

    /**
     * Serves stubs/feedhost until the server is stopped; a missing file is a 404. Waits up to a
     * minute for the port, which another run on this machine may hold.
     */
    public static HttpServer start() throws IOException {
        HttpServer server = null;
        // Trace: attempts 0 to 599 each sleep 100 ms after a BindException, so attempt 600, about
        // 60 s in, rethrows it; an interrupt during a sleep also gives up with the bind error.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", exchange -> {
            File file = new File("stubs/feedhost" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no response body, so a missing file and an existing empty file
            // both send headers only, with 404 and 200 respectively.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Answers the request with the body. */
    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // For an empty body this passes 0, which the server treats as a chunked body of any
        // length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
