package com.milatec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Coordinates single-UI-instance behavior on the local machine using a fixed
 * loopback port. The first process acts as the active UI instance; later
 * launches ask the active process to bring itself to front.
 */
public final class AnalyzerInstanceCoordinator implements AutoCloseable {
	/**
	 * UI launch decision.
	 */
    public enum UiLaunchDecision {
        START_NEW,
        ACTIVATED_EXISTING,
        FAILED
    }

    /**
     * Binding only to loopback keeps the control port unreachable from other machines.
     */
    private static final String HOST = "127.0.0.1";
    /**
     * Every launch must use this same port, because the port is how instances find each other.
     */
    private static final int PORT = 39271;
    private static final String ACTIVATE_COMMAND = "ACTIVATE";
	private static final String SHUTDOWN_COMMAND = "SHUTDOWN";
    /**
     * Total time a new launch keeps trying to take the port after asking the current holder to
     * shut down.
     */
    private static final long REPLACEMENT_TIMEOUT_MS = 10_000L;
    private static final long RETRY_DELAY_MS = 250L;

    /**
     * Non-null only in the process that holds the port.
     */
    private static AnalyzerInstanceCoordinator instance;

    private final ServerSocket serverSocket;
    private final Thread listenerThread;
    private volatile Runnable activationAction = () -> {
    };
	private volatile Runnable shutdownAction = () -> System.exit(0);

    private AnalyzerInstanceCoordinator() throws IOException {
        // Backlog 1. If binding fails because the port is taken, IOException is thrown; that is
        // the signal another instance holds it.
        serverSocket = new ServerSocket(PORT, 1, InetAddress.getByName(HOST));
        listenerThread = new Thread(this::listenLoop, "analyzer-instance-listener");
        // Daemon thread, so the listener never keeps the JVM alive.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Attempts to claim the active-instance slot for this UI process. If another
     * instance is already active, that instance is asked to activate itself.
     *
     * @return START_NEW if this process may continue, ACTIVATED_EXISTING if the
     *         existing process was asked to take focus, or FAILED if startup
     *         must stop
     */
    public static synchronized UiLaunchDecision prepareForUiLaunch() {
        // This process already owns the slot, so launching again here is allowed.
        if (instance != null) {
            return UiLaunchDecision.START_NEW;
        }

        // A holder that answers OK keeps running, and this launch should stop.
        if (requestExistingActivation()) {
            return UiLaunchDecision.ACTIVATED_EXISTING;
        }

        // The port may still be held with no OK reply. The holder is asked to shut down and
        // binding is retried every 250 ms for up to 10 s, about 40 attempts.
        long deadline = System.currentTimeMillis() + REPLACEMENT_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            try {
				instance = new AnalyzerInstanceCoordinator();
                return UiLaunchDecision.START_NEW;
            } catch (IOException ignored) {
				requestExistingShutdown();
                sleepQuietly(RETRY_DELAY_MS);
            }
        }

        return UiLaunchDecision.FAILED;
    }

    /**
     * Registers the action run when the existing instance is asked to activate.
     *
     * @param activationAction action executed on incoming activation requests
     */
    public static synchronized void registerActivationAction(Runnable activationAction) {
        // Null is ignored so the listener always has an action. Calls made before an instance
        // exists have no effect.
        if (instance != null && activationAction != null) {
            instance.activationAction = activationAction;
        }
    }

	/**
	 * Registers the action run when this instance is asked to retire.
	 *
	 * @param shutdownAction action executed before process replacement
	 */
	public static synchronized void registerShutdownAction(Runnable shutdownAction) {
		if (instance != null && shutdownAction != null) {
			instance.shutdownAction = shutdownAction;
		}
	}

    /**
     * Releases the active-instance slot when the current instance exits.
     */
    public static synchronized void release() {
        if (instance == null) {
            return;
        }

        // Closing the socket also ends listenLoop, since accept then fails and isClosed becomes
        // true.
        instance.close();
        instance = null;
    }

    private static boolean requestExistingActivation() {
        return sendCommand(ACTIVATE_COMMAND);
    }

	private static boolean requestExistingShutdown() {
		return sendCommand(SHUTDOWN_COMMAND);
	}

	private static boolean sendCommand(String command) {
        try (Socket socket = new Socket(HOST, PORT);
             PrintWriter writer = new PrintWriter(
                     new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            writer.println(command);
            // Only an "OK" reply counts, in any case. "IGNORED", no reply, or a connection failure
            // all give false.
            return "OK".equalsIgnoreCase(reader.readLine());
        } catch (IOException ignored) {
            return false;
        }
    }

    private void listenLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter writer = new PrintWriter(
                         new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
                String command = reader.readLine();
                // The reply is sent before the action starts, and the action runs on its own
                // thread, so the caller is not held while it runs.
                if (ACTIVATE_COMMAND.equalsIgnoreCase(command) && activationAction != null) {
                    writer.println("OK");
                    Thread activationThread = new Thread(activationAction, "analyzer-instance-activate");
                    activationThread.setDaemon(true);
                    activationThread.start();
				} else if (SHUTDOWN_COMMAND.equalsIgnoreCase(command) && shutdownAction != null) {
					writer.println("OK");
					Thread shutdownThread = new Thread(shutdownAction, "analyzer-instance-shutdown");
					shutdownThread.setDaemon(true);
					shutdownThread.start();
				} else {
                    // Unknown, empty or missing commands still get a reply, so the sender's
                    // readLine returns.
                    writer.println("IGNORED");
                }
            } catch (IOException ignored) {
                // After close, accept throws and the loop exits. Otherwise the loop waits briefly
                // so repeated errors do not spin.
                if (!serverSocket.isClosed()) {
                    sleepQuietly(RETRY_DELAY_MS);
                }
            }
        }
    }

    private static void sleepQuietly(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
