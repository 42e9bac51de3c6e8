/*
 * A single static slot: each assignment replaces the previous socket, and readers get whichever
 * socket was stored last.
 */
package TCPIP;

import java.net.Socket;

/**
 * Holds the socket most recently connected by utilities.MultiPortStringServer.
 */
public class BT3000Client {
    public static Socket connSock;
}
