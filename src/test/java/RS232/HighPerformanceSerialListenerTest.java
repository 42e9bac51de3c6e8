/*
 * Checks end to end that HighPerformanceSerialListener.main, given a device path and 9600, prints
 * each line written to that device. socat links two pseudo-terminals in a temporary directory.
 * main reads one of them, the test writes to the other, and standard output is captured in a
 * buffer so the test can watch for the expected text. The test is skipped when /usr/bin/socat is
 * absent.
 */
package RS232;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The listener's main is given one end of a socat pseudo-terminal pair; the test writes a line to
 * the other end.
 */
class HighPerformanceSerialListenerTest {

    @Test
    void mainPrintsEachLineReceivedOnThePortItIsGiven() throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat is needed");
        Path dir = Files.createTempDirectory("hpsl");
        Path port = dir.resolve("port");
        Path peer = dir.resolve("peer");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // socat creates the links asynchronously, so main must not start before both exist.
            waitFor(() -> Files.exists(port) && Files.exists(peer));
            Thread main = new Thread(() -> HighPerformanceSerialListener.main(new String[] {port.toString(), "9600"}));
            // As a daemon, the listener thread, which is never stopped, does not keep the JVM
            // alive.
            main.setDaemon(true);
            main.start();
            // Waiting for the listening message ensures the port is open before the test writes
            // the line.
            waitFor(() -> printed.toString(StandardCharsets.UTF_8).contains("Listening on " + port));
            Files.writeString(peer, "WBC;7.5;10^9/L\n");
            waitFor(() -> printed.toString(StandardCharsets.UTF_8).contains("Received: WBC;7.5;10^9/L"));
        } finally {
            System.setOut(stdout);
            socat.destroy();
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Received: WBC;7.5;10^9/L"), out);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 10 seconds, so a timeout is reported only by the final
        // assertion.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }
}
