/*
 * Runs an HTTP server on a free loopback port that answers one path with a fixed body and a
 * changeable status, and records each request body. The constructor stores the server's address as
 * the ALIS_IP setting and close restores the previous value, so tests open it in
 * try-with-resources.
 */
package utilities;

import com.sun.net.httpserver.HttpServer;

import dbConnection.H2Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The LIS for the tests, on 127.0.0.1: answers one path with the status and body given, keeps each
 * request body, and is the ALIS_IP setting until it is closed.
 */
public final class FakeLis implements AutoCloseable {

    public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The status is read on every request, so a test can change it between calls.
     */
    public final AtomicInteger status = new AtomicInteger(200);
    public final String address;
    private final HttpServer server;
    private final String previousAddress;

    public FakeLis(String path, String response) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The whole request body is read before the reply is sent, and tests inspect it
            // through received.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that there is no body, so the write after it sends
            // nothing. Otherwise the exact byte length is sent.
            exchange.sendResponseHeaders(status.get(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is read after start because port 0 let the system choose it.
        address = "127.0.0.1:" + server.getAddress().getPort();
        H2Connection h2 = new H2Connection();
        // The old address is remembered before being overwritten so that close can restore it.
        previousAddress = h2.returnALISiP();
        h2.saveSetting("ALIS_IP", "http://" + address);
    }

    @Override
    public void close() {
        // The setting is restored before the server stops, and stop(0) waits for no open exchange.
        new H2Connection().saveSetting("ALIS_IP", previousAddress);
        server.stop(0);
    }
}
