/*
 * Inherits all behaviour from Mythic60Socket, adding and overriding nothing.
 */
package TCPIP;

public class Mythic18Socket extends Mythic60Socket {

}
