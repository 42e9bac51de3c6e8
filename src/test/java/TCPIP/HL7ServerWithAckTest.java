/*
 * Starts HL7ServerWithAck once on a free loopback port in a daemon thread and waits until it
 * accepts connections. Each test then sends an unframed ORU^R01 message on a new connection and
 * checks the MSA segment of the reply. The port field is written only by startServer, so exchange
 * depends on it having run first.
 */
package TCPIP;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server is started as its main starts it; the test plays the sender over loopback.
 */
class HL7ServerWithAckTest {

    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 asks the system for a free port; the socket is closed so the server can
        // bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                new HL7ServerWithAck(port, "MyHL7Server").start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, the server thread cannot keep the JVM running once the tests end.
        server.setDaemon(true);
        server.start();
        // Polls every 50 ms for up to 10 s; the first successful connect means the server is
        // listening, and the method returns.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
        }
    }

    private static String message(String controlId, String version) {
        return "MSH|^~\\&|ANALYZER|LAB|LIS|HOSP|20250101120000||ORU^R01|" + controlId + "|P|" + version + "\r"
                + "PID|1||12345\rOBR|1||S1|CBC\rOBX|1|NM|WBC||7.5|10^9/L|||||F\r";
    }

    /** Sends one message on a new connection and reads the reply up to the CR that ends its MSA segment. */
    private static String exchange(String message) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(message.getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder reply = new StringBuilder();
            int c;
            // Stops at the CR that ends the MSA segment, without waiting for the server to close:
            // for "...\rMSA|AA|MSG00001\r" it stops after the last CR. End of stream also stops
            // it.
            while (!(reply.indexOf("MSA|") >= 0 && reply.toString().endsWith("\r")) && (c = in.read()) != -1) {
                reply.append((char) c);
            }
            return reply.toString();
        }
    }

    @Test
    void answersAMessageWithAnAcceptAck() throws Exception {
        String ack = exchange(message("MSG00001", "2.5"));
        // The reply's MSH names the server as sender and the message's ANALYZER|LAB as receiver.
        assertTrue(ack.startsWith("MSH|^~\\&|MyHL7Server|MyHL7Server|ANALYZER|LAB|"), ack);
        assertTrue(ack.endsWith("\rMSA|AA|MSG00001\r"), ack);
    }

    @Test
    void keepsAnsweringAfterTenClientsHaveComeAndGone() throws Exception {
        // Twelve clients, one after another, each expecting its own control id echoed.
        for (int i = 1; i <= 12; i++) {
            String ack = exchange(message("SEQ" + i, "2.5"));
            assertTrue(ack.contains("MSA|AA|SEQ" + i + "\r"), "client " + i + ": " + ack);
        }
    }

    @Test
    void negativeAckEndsItsMsaSegmentWithACarriageReturn() throws Exception {
        // Version 9.9 makes the server answer AE with its parsing-error text.
        String ack = exchange(message("BADVER", "9.9"));
        assertTrue(ack.endsWith("\rMSA|AE|BADVER|Message parsing error\r"), ack);
    }
}
