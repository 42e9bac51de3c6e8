package TCPIP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import log.AddToDisplay;
import log.DisplayMessageType;

/**
 * Maintains a TCP socket in either client or server mode and delivers received bytes to a handler.
 *
 * <p>The class owns the connect/reconnect/read loop. Protocol-specific code only receives byte
 * chunks.</p>
 */
public class PersistentSocketConnection extends Thread {
    /** Direction used to establish the TCP connection. */
    public enum Mode {
        SERVER,
        CLIENT
    }

    /** Receives every byte chunk read from the socket together with the currently connected socket. */
    @FunctionalInterface
    public interface DataHandler {
        /**
         * Runs on the socket thread. An exception is logged and reading continues with the next
         * chunk.
         */
        void onData(byte[] data, Socket socket) throws Exception;
    }

    /**
     * Observes connection state changes and transport exceptions without coupling the generic
     * transport layer to a specific analyzer protocol or user interface.
     */
    public interface ConnectionListener {
        default void onConnected(Socket socket) {}
        default void onDisconnected(Socket socket) {}
        default void onError(Exception exception) {}
    }

    /** Human-readable name included in application diagnostics. */
    private final String connectionName;
    /** Whether this instance listens for or initiates the TCP connection. */
    private final Mode mode;
    /** Remote host used only in {@link Mode#CLIENT}. */
    private final String host;
    /** TCP listening port in server mode or remote port in client mode. */
    private final int port;
    /** Delay after an unexpected disconnect or connection attempt failure. */
    private final int reconnectDelayMs;
    /** Causes {@link Socket#getInputStream()}.read to wake and periodically observe shutdown. */
    private final int soTimeoutMs;
    /** Time allowed for an outbound TCP connection attempt. */
    private final int connectTimeoutMs;
    /** Size of each read buffer. */
    private final int bufferSize;
    /** Text codec used only by convenience send/display helpers, never for transport bytes. */
    private final Charset charset;
    /** Protocol/application component that performs framing and parsing. */
    private final DataHandler dataHandler;
    /** Hooks for connection events; a no-op listener when none is given. */
    private final ConnectionListener connectionListener;

    /** Set false by {@link #stopConnection()} to exit the thread loop. */
    private volatile boolean running = true;
    /** Current connected stream; visible to request/response handlers on another thread. */
    private volatile Socket socket;
    /** Accept socket retained for clean shutdown while blocked in {@link ServerSocket#accept()}. */
    private volatile ServerSocket serverSocket;

    /**
     * Uses a three-second reconnect delay, one-second read timeout, five-second connection
     * timeout, a 4096-byte read buffer and UTF-8 as text codec.
     */
    public PersistentSocketConnection(
            String connectionName,
            Mode mode,
            String host,
            int port,
            DataHandler dataHandler
    ) {
        this(connectionName, mode, host, port, 3000, 1000, 5000, 4096, StandardCharsets.UTF_8, dataHandler, null);
    }

    /**
     * Full constructor for non-default transport tuning.
     *
     * <p>{@code charset} does not alter the received byte array.</p>
     */
    public PersistentSocketConnection(
            String connectionName,
            Mode mode,
            String host,
            int port,
            int reconnectDelayMs,
            int soTimeoutMs,
            int connectTimeoutMs,
            int bufferSize,
            Charset charset,
            DataHandler dataHandler,
            ConnectionListener connectionListener
    ) {
        super("socket-" + connectionName + "-" + mode.name().toLowerCase());
        this.connectionName = connectionName;
        this.mode = mode;
        this.host = host;
        this.port = port;
        this.reconnectDelayMs = reconnectDelayMs;
        this.soTimeoutMs = soTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.bufferSize = bufferSize;
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
        this.dataHandler = dataHandler;
        // Without a listener, a no-op instance is used so hooks are called without null checks.
        this.connectionListener = connectionListener == null ? new ConnectionListener() {} : connectionListener;
        // Daemon, so an unstopped connection does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        AddToDisplay.Display(connectionName + " socket thread started in " + mode + " mode on port " + port, DisplayMessageType.INFORMATION);

        // Each pass handles one connection or connection attempt. Any exception, including a peer
        // close, is reported and followed by the reconnect delay.
        while (running) {
            try {
                if (mode == Mode.SERVER) {
                    runServerLoop();
                } else {
                    runClientLoop();
                }
            } catch (Exception exception) {
                logError("Socket loop failed for " + connectionName + ": " + exception.getMessage(), exception);
                sleepBeforeReconnect();
            }
        }

        closeResources();
        AddToDisplay.Display(connectionName + " socket thread stopped", DisplayMessageType.INFORMATION);
    }

    /**
     * Keeps one server socket alive and serves one accepted connection at a time.
     */
    private void runServerLoop() throws IOException {
        // The listener is kept across connections and rebuilt only after it has been closed.
        if (serverSocket == null || serverSocket.isClosed()) {
            serverSocket = new ServerSocket(port);
            AddToDisplay.Display(connectionName + " waiting for incoming socket connection on port " + port, DisplayMessageType.INFORMATION);
        }

        // Only one connection is served at a time; further peers wait in the backlog until the
        // current read loop ends.
        Socket acceptedSocket = serverSocket.accept();
        configureSocket(acceptedSocket);
        // Published only after configuration, so send() never writes on an unconfigured socket.
        socket = acceptedSocket;

        AddToDisplay.Display(connectionName + " connected from " + acceptedSocket.getInetAddress(), DisplayMessageType.INFORMATION);
        connectionListener.onConnected(acceptedSocket);
        try {
            readLoop(acceptedSocket);
        } finally {
            handleDisconnect(acceptedSocket);
        }
    }

    /**
     * Connects once, reads until the connection ends, then waits {@link #reconnectDelayMs}
     * before returning to the thread loop; a read that ends with an exception (a peer close) gets
     * that wait once, in run()'s catch.
     */
    private void runClientLoop() throws IOException {
        Socket clientSocket = new Socket();
        // A refused or timed-out connect throws to run(), which waits and retries.
        clientSocket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
        configureSocket(clientSocket);
        socket = clientSocket;

        AddToDisplay.Display(connectionName + " connected to " + host + ":" + port, DisplayMessageType.INFORMATION);
        connectionListener.onConnected(clientSocket);
        try {
            readLoop(clientSocket);
        } finally {
            handleDisconnect(clientSocket);
        }
        sleepBeforeReconnect();
    }

    private void readLoop(Socket activeSocket) throws IOException {
        byte[] buffer = new byte[bufferSize];
        InputStream inputStream = activeSocket.getInputStream();
        // A locally closed socket ends the loop normally, without an exception.
        while (running && !activeSocket.isClosed()) {
            try {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    // End of stream is turned into an exception so the caller's finally and
                    // run()'s retry path handle it.
                    throw new SocketException("Connection closed by peer");
                }
                if (bytesRead == 0) {
                    continue;
                }
                // Copied, so the handler may keep the array while the read buffer is reused.
                byte[] payload = new byte[bytesRead];
                System.arraycopy(buffer, 0, payload, 0, bytesRead);
                handleIncomingData(payload, activeSocket);
            } catch (SocketTimeoutException idleTimeout) {
                // The timeout only lets the loop observe shutdown; keep reading.
            }
        }
    }

    private void handleIncomingData(byte[] payload, Socket activeSocket) {
        try {
            dataHandler.onData(payload, activeSocket);
        } catch (Exception exception) {
            logError("Error processing socket data for " + connectionName + ": " + exception.getMessage(), exception);
        }
    }

    /** Configures fault detection and shutdown responsiveness for an accepted or initiated socket. */
    private void configureSocket(Socket targetSocket) throws SocketException {
        targetSocket.setKeepAlive(true);
        targetSocket.setTcpNoDelay(true);
        targetSocket.setSoTimeout(soTimeoutMs);
    }

    /** Cleans up the disconnected socket before the client reconnect delay starts. */
    private void handleDisconnect(Socket disconnectedSocket) {
        // The listener is notified before the socket is closed, so it still receives the
        // disconnected socket.
        connectionListener.onDisconnected(disconnectedSocket);
        try {
            disconnectedSocket.close();
        } catch (IOException ignored) {
            // Socket is already disconnected.
        }
        // Cleared only if no newer socket has replaced it.
        if (socket == disconnectedSocket) {
            socket = null;
        }
        if (running) {
            AddToDisplay.Display(connectionName + " socket disconnected. Reconnecting...", DisplayMessageType.WARNING);
        }
    }

    /**
     * Requests termination, interrupts waits and closes both client and server sockets. Not
     * synchronized, so it also closes a socket on which a send() is blocked in write.
     */
    public void stopConnection() {
        // The interrupt wakes a reconnect sleep, and closing the sockets unblocks accept or read.
        running = false;
        interrupt();
        closeResources();
    }

    /** Thread-safe read of the volatile stream reference for callers on other threads. */
    public boolean isConnected() {
        // Read once into a local, so all three checks see the same socket.
        Socket currentSocket = socket;
        return currentSocket != null && currentSocket.isConnected() && !currentSocket.isClosed();
    }

    /** Sends bytes atomically with respect to other writers into the current connected socket. */
    public synchronized void send(byte[] data) throws IOException {
        // Synchronized, so concurrent senders never interleave bytes. Sending while disconnected
        // fails at once instead of blocking.
        Socket currentSocket = socket;
        if (currentSocket == null || currentSocket.isClosed()) {
            throw new IOException("Socket is not connected");
        }
        OutputStream outputStream = currentSocket.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
    }

    /** Encodes text with this instance's configured codec before delegating to {@link #send(byte[])}. */
    public synchronized void send(String data) throws IOException {
        send(data.getBytes(charset));
    }

    /** Convenience conversion for display and legacy text parsers; use byte arrays for binary frames. */
    public String bytesToString(byte[] data) {
        return new String(data, charset);
    }

    /**
     * Starts with bytes already returned by a blocking read and keeps reading until no new data
     * arrives for {@code idleWindowMs} or the stream ends, returning everything as a byte array.
     */
    public byte[] readUntilSilence(byte[] firstChunk, Socket activeSocket, int idleWindowMs) throws IOException {
        // Reads the same stream as readLoop. Called from onData, readLoop waits until this
        // returns.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(firstChunk);
        InputStream inputStream = activeSocket.getInputStream();
        // Silence is checked only when a read times out. Example: with a 300 ms window and the
        // 1000 ms default read timeout, the first timeout is already past the deadline, so it
        // returns after about one second.
        long deadline = System.currentTimeMillis() + idleWindowMs;
        byte[] buffer = new byte[bufferSize];

        while (running && !activeSocket.isClosed()) {
            try {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    deadline = System.currentTimeMillis() + idleWindowMs;
                } else {
                    break;
                }
            } catch (SocketTimeoutException timeoutException) {
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
            }
        }

        return outputStream.toByteArray();
    }

    private void closeResources() {
        Socket currentSocket = socket;
        // Cleared before closing, so isConnected() and send() stop using the socket at once. A
        // second call finds both fields null.
        socket = null;
        if (currentSocket != null) {
            try {
                currentSocket.close();
            } catch (IOException ignored) {
            }
        }
        ServerSocket currentServerSocket = serverSocket;
        serverSocket = null;
        if (currentServerSocket != null) {
            try {
                currentServerSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sleepBeforeReconnect() {
        // No delay when stopping. A restored interrupt flag makes a later sleep throw at once.
        if (!running) {
            return;
        }
        try {
            Thread.sleep(reconnectDelayMs);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    private void logError(String message, Exception exception) {
        AddToDisplay.Display(message, DisplayMessageType.ERROR);
        connectionListener.onError(exception);
    }
}
