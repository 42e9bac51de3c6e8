/*
 * Mutable static settings in one place, defaulting to listen mode, a loopback address and port 0
 * until they are assigned.
 */
package TCPIP;

/**
 * Socket settings shared by the network handlers. SERVER_MODE false means this side listens on
 * the machine's port; true means it connects out to EQUIPMENT_IP:PORT.
 */
public class tcpsettings {
    public static boolean SERVER_MODE = false;
    public static String EQUIPMENT_IP = "127.0.0.1";
    public static int PORT = 0;
}
