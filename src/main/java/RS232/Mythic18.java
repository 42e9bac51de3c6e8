package RS232;

/**
 * Adds nothing; all behaviour comes unchanged from Mythic60, as TCPIP.Mythic18Socket from
 * Mythic60Socket.
 */
public class Mythic18 extends Mythic60 {

}
