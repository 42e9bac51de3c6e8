/*
 * Connects to equipment on a list of ports one port at a time, then sends any strings waiting in
 * the shared static OutQueue. When tcpsettings.SERVER_MODE is false, it listens on the given
 * address and blocks in accept for each port. Otherwise it opens a client socket to that address.
 * The connected socket is stored in BT3000Client.connSock and handed to a ClientThread, which is
 * started before this code writes to it. A port is not opened until the previous one has connected
 * and its queue drain has finished, and stopServers closes only the listening sockets.
 */
package utilities;

import TCPIP.BT3000Client;
import TCPIP.ClientThread;
import TCPIP.tcpsettings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import log.AddToDisplay;
import log.DisplayMessageType;

public class MultiPortStringServer {

    /**
     * Holds only the listening sockets made in listen mode; client-mode sockets are never added,
     * so stopServers leaves them alone.
     */
    private List<ServerSocket> serverSockets = new ArrayList<>();
    DataOutputStream outToEquipment = null;
    boolean first = true;
    boolean stopped = false;

    /**
     * Static, so every instance drains the same queue; access here locks on the queue object,
     * which keeps each peek, write and remove together while the lock is held.
     */
    static Queue<String> OutQueue = new LinkedList<>();


    public void startServers(List<Integer> ports, String ipAddress) {
        for (int port : ports) {
            try {

                AddToDisplay.Display("SYSMEX XN-550 handler started...", DisplayMessageType.TITLE);

                 if (!tcpsettings.SERVER_MODE)
                {
                    // Backlog of 50, bound to ipAddress; a null ipAddress makes
                    // InetAddress.getByName resolve to the loopback address.
                    ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(ipAddress));
                    serverSockets.add(serverSocket);
                    AddToDisplay.Display("Starting Server socket on port " + port, DisplayMessageType.INFORMATION);
                    AddToDisplay.Display("Waiting for Equipment connection...", DisplayMessageType.INFORMATION);
                    AddToDisplay.Display("Ateero yita ikom: " + port + "...", DisplayMessageType.INFORMATION);
                    // Blocks until equipment connects. The connected socket replaces whatever
                    // BT3000Client.connSock held for the previous port.
                    BT3000Client.connSock = serverSocket.accept(); // Accept the client from the respective port

                }
                else {
                    AddToDisplay.Display("Starting Client socket on IP " + ipAddress + " on port  " + port, DisplayMessageType.INFORMATION);
                    BT3000Client.connSock = new Socket(ipAddress, port);
                }

                AddToDisplay.Display("SYSMEX XN-550 is now Connected...", DisplayMessageType.INFORMATION);
                first = false;
                if (!tcpsettings.SERVER_MODE)
                    BT3000Client.connSock.setKeepAlive(true);
                // The reader thread starts before the output stream is wrapped, so incoming data
                // can be handled while this method writes.
                ClientThread client = new ClientThread(BT3000Client.connSock, "SYSMEX XS-1000i");
                client.start();
                outToEquipment = new DataOutputStream(BT3000Client.connSock.getOutputStream());
                AddToDisplay.Display(OutQueue.toString(), DisplayMessageType.TITLE);

                // The loop ends at the first pass that finds the queue empty; e.g. with 3 queued
                // messages, pass one writes all 3 and pass two breaks, moving on to the next port
                // with this socket left open.
                while (!stopped)
                {
                    synchronized (OutQueue) {
                        if (OutQueue.isEmpty()) {
                            AddToDisplay.Display("No Message found in sending queue", DisplayMessageType.TITLE);
                            break;
                        }
                        while (!OutQueue.isEmpty()) {
                            System.out.println("Message found in sending queue");
                            AddToDisplay.Display("Message found in sending queue", DisplayMessageType.TITLE);
                            // Removed only once written, so a failed write leaves it queued.
                            String message = OutQueue.peek();
                            outToEquipment.writeBytes(message);
                            OutQueue.remove();

                            AddToDisplay.Display(message + "sent successfully", DisplayMessageType.INFORMATION);

                        }

                }
            }
        }
        catch (IOException e) {
            // A failure on one port is logged, and the outer loop continues with the next port.
            System.err.println("Could not start server on port " + port + ": " + e.getMessage());
        }

    }
}

public void stopServers() {
    for (ServerSocket serverSocket : serverSockets) {
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                System.out.println("Server on port " + serverSocket.getLocalPort() + " stopped");
            }
        } catch (IOException e) {
            System.err.println("Error stopping server on port " + serverSocket.getLocalPort() + ": " + e.getMessage());
        }
    }
}

public static void main(String[] args) {
    MultiPortStringServer server = new MultiPortStringServer();
    List<Integer> ports = List.of(8080, 8081, 8082); // Add your desired ports
    String ipAddress = "0.0.0.0"; // Bind to all interfaces

    // startServers blocks until every port has connected and drained, so the shutdown hook below
    // is registered only after it returns.
    server.startServers(ports, ipAddress);

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        System.out.println("\nShutting down servers...");
        server.stopServers();
    }));

    System.out.println("String servers started. Press Ctrl+C to stop.");
}
}
