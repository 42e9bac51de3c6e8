/*
 * Drives MultiPortStringServer over loopback sockets. Each test picks a free port, runs
 * startServers on a daemon thread and retries connecting until the port listens. The tests share
 * the real H2 database and the static OutQueue, so unique ids and cleanup in finally keep runs
 * apart.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dbConnection.H2Connection;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The server listens as its main starts it; the test plays a SYSMEX XS-1000i on the port, and the
 * result is read back from H2 under the machine saved with that name.
 */
class MultiPortStringServerTest {

    @Test
    void resultSentToAListeningPortIsSavedForTheSysmexXs1000i() throws Exception {
        H2Connection h2 = new H2Connection();
        // A supplier rather than a value, because the id exists only after saveMachine below and
        // is read again in the assertion.
        Supplier<String> machineId = () -> h2.returnMachinesList().stream().filter(m -> m.getMachineName()
                .equalsIgnoreCase("SYSMEX XS-1000i")).map(Machines::getMachineId).findFirst().orElse("");
        if (machineId.get().isEmpty()) {
            // Saved only when missing, so repeated runs do not add more machines with the same
            // name.
            h2.saveMachine(new Machines("", "SYSMEX XS-1000i", "", "", "", "127.0.0.1", "", "SOCKET", "", "", "", "", ""));
        }
        int port;
        // Port 0 lets the system choose a free port, which is released here before startServers
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> new MultiPortStringServer().startServers(List.of(port), "127.0.0.1"));
        server.setDaemon(true);
        server.start();

        // nanoTime makes the specimen unique, so rows from earlier runs in the shared database
        // cannot satisfy the check.
        String specimen = "MPS-" + System.nanoTime();
        // Records are separated by CR; the R record carries WBC, 7.5 and 10^9/L, the values the
        // check looks for.
        String message = "H|\\^&|||XS-1000i\rP|1||" + specimen + "\rO|1|" + specimen + "||^^^CBC\r"
                + "R|1|^^^WBC^1|7.5|10^9/L||N||F\rL|1|N\r";
        Socket analyzer = connectWhenListening(port);
        try (Socket connected = analyzer; OutputStream out = connected.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.US_ASCII));
            Supplier<Boolean> saved = () -> h2.returnResultsList().stream().anyMatch(r -> specimen.equals(r.getPatient_id())
                    && r.getMachine_id().equals(machineId.get()) && r.getTest_code().equals("WBC")
                    && r.getTest_result().equals("7.5") && r.getTest_units().equals("10^9/L"));
            // Polls every 100 ms for up to 10 s, since the server saves on its own thread.
            for (long end = System.currentTimeMillis() + 10000; !saved.get() && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertTrue(saved.get(), "WBC 7.5 of " + specimen + " saved for machine " + machineId.get());
        }
    }

    /** The equipment resets the connection before a queued message is written: the message stays queued. */
    @Test
    void messageWhoseWriteFailsStaysQueued() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> new MultiPortStringServer().startServers(List.of(port), "127.0.0.1"));
        server.setDaemon(true);
        String message = "QUEUED-" + System.nanoTime();
        synchronized (MultiPortStringServer.OutQueue) {
            server.start();
            Socket equipment = connectWhenListening(port);
            // The server waits for the queue this thread holds, then the equipment resets.
            while (ManagementFactory.getThreadMXBean().getThreadInfo(server.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
                // Waits until the server thread is blocked on the monitor this thread holds,
                // proving it reached its synchronized use of the queue.
                Thread.sleep(20);
            }
            // Zero linger makes close send a TCP reset instead of a normal close, so the server's
            // next write fails.
            equipment.setSoLinger(true, 0);
            equipment.close();
            Thread.sleep(200);
            MultiPortStringServer.OutQueue.add(message);
        }
        server.join(10000);
        try {
            assertTrue(MultiPortStringServer.OutQueue.contains(message));
        } finally {
            // Removed so the static queue does not carry the message into other tests.
            MultiPortStringServer.OutQueue.remove(message);
        }
    }

    /** Connects once the server listens on the port, or gives null after 10 seconds. */
    private static Socket connectWhenListening(int port) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        // Callers use the result at once, so a server that never listens fails with a
        // NullPointerException.
        return null;
    }
}
