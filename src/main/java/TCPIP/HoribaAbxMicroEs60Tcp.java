/*
 * Runs a TCP listener that reassembles ASTM-style framed transmissions from the analyzer and
 * passes each finished one to the shared HoribaAbxMicroEs60 parser. Each accepted connection is
 * read on its own pool thread by receive. ENQ starts a transmission, each STX..ETX/ETB frame is
 * buffered and acknowledged, and EOT hands the joined frames on. setPort and setMachineId must be
 * called before the thread starts. stopListening sets the shared stopped flag, then closes the
 * listener and every tracked socket so the blocked accept and read calls return.
 */
package TCPIP;

import RS232.HoribaAbxMicroEs60;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import log.AddToDisplay;
import log.DisplayMessageType;

public class HoribaAbxMicroEs60Tcp extends Thread {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ETB = 0x17;
    private static final int EOT = 0x04;
    private static final int ENQ = 0x05;
    private static final int ACK = 0x06;
    /**
     * Checked before each in-frame byte is stored, so reaching it throws and the connection is
     * closed.
     */
    private static final int MAX_TRANSMISSION_SIZE = 100000; // 100KB limit

    /**
     * A cached pool gives each connection its own thread; daemon threads do not keep the JVM alive
     * while connections are open.
     */
    private final ExecutorService clients
            = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "Horiba-ES60-Client");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Tracked only so stopListening can close them and end their blocking reads.
     */
    private final Set<Socket> sockets
            = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because stopListening reads it and the flag from a different thread than run.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    private Integer port;
    private Integer machineId;

    @Override
    public void run() {
        if (port == null || port <= 0) {
            display("cannot start because the TCP port is invalid.", DisplayMessageType.ERROR);
            return;
        }
        // Static state in the shared parser, so every connection of this listener reports under
        // this one machine id.
        HoribaAbxMicroEs60.setActiveMachineId(machineId);

        // Publishing the listener lets stopListening close it, which makes accept throw and ends
        // the loop once stopped is set.
        try (ServerSocket listener = new ServerSocket(port)) {
            serverSocket = listener;
            listener.setReuseAddress(true);
            display("listening independently on TCP port " + port + ".", DisplayMessageType.TITLE);

            while (!stopped) {
                try {
                    Socket socket = listener.accept();
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                    sockets.add(socket);
                    display("connected: " + endpoint(socket) + ".", DisplayMessageType.INFORMATION);
                    clients.execute(() -> receive(socket));
                } catch (SocketException exception) {
                    if (!stopped) {
                        display("accept error: " + exception.getMessage(), DisplayMessageType.ERROR);
                    }
                }
            }
        } catch (IOException exception) {
            if (!stopped) {
                display("failed to open TCP port " + port + ": " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        } finally {
            serverSocket = null;
        }
    }

    private void receive(Socket socket) {
        ByteArrayOutputStream transmission = new ByteArrayOutputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;

        try (socket;
                InputStream input = socket.getInputStream()) {
            int value;
            while (!stopped && (value = input.read()) >= 0) {
                // A new enquiry drops any partly gathered transmission, so frames are never
                // carried over between transmissions.
                if (value == ENQ) {
                    transmission.reset();
                    sendAck(socket);
                    continue;
                }

                // A second STX before ETX/ETB discards the unfinished frame; the STX byte itself
                // stays in the stored frame.
                if (value == STX) {
                    frame.reset();
                    frame.write(value);
                    inFrame = true;
                    continue;
                }

                // Frames are stored with their STX and terminator. For ENQ, STX 1H|..., ETX, EOT,
                // an ACK is sent after ENQ and after ETX. Bytes outside a frame other than ENQ,
                // STX and EOT, such as anything after ETX, are dropped.
                if (inFrame) {
                    if (transmission.size() + frame.size() >= MAX_TRANSMISSION_SIZE) {
                        throw new IOException("Transmission too large");
                    }
                    frame.write(value);
                    if (value == ETX || value == ETB) {
                        transmission.writeBytes(frame.toByteArray());
                        frame.reset();
                        inFrame = false;
                        sendAck(socket);
                    }
                    continue;
                }

                // ISO-8859-1 maps each byte to one char, so the parser sees the bytes unchanged;
                // an EOT with nothing buffered is ignored.
                if (value == EOT) {
                    if (transmission.size() > 0) {
                        // Hand the complete transmission to the shared ASTM parser.
                        HoribaAbxMicroEs60.processAstmMessage(transmission.toString(StandardCharsets.ISO_8859_1));
                    }
                    transmission.reset();
                }
            }
        } catch (IOException exception) {
            if (!stopped) {
                display("connection error for " + endpoint(socket) + ": " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        } finally {
            // Runs on normal end of stream and on errors alike, so stopListening never closes a
            // socket twice through the set.
            sockets.remove(socket);
            display("disconnected: " + endpoint(socket) + ".", DisplayMessageType.WARNING);
        }
    }

    private void sendAck(Socket socket) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(ACK);
            socket.getOutputStream().flush();
        }
    }

    private String endpoint(Socket socket) {
        return socket == null || socket.getInetAddress() == null
                ? "unknown"
                : socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    private void display(String message, int type) {
        AddToDisplay.Display("Horiba ABX Micro ES60 FBC Analyzer: " + message, type);
    }

    public void stopListening() {
        // Set first so the socket errors caused by the closes below are not reported as failures.
        stopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket socket : sockets) {
                socket.close();
            }
        } catch (IOException exception) {
            display("shutdown error: " + exception.getMessage(), DisplayMessageType.WARNING);
        }
        // Interrupts the remaining reader threads after their sockets are closed.
        clients.shutdownNow();
    }

    /**
     * Read only when run starts; a null or non-positive value makes run return without listening.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }
}
