/*
 * Runs the SYSMEX ASTM handling under the name MINDRAYBC6200, with the handler's ACK writes turned
 * off.
 */
package TCPIP;

/**
 * Mindray BC-6200: ASTM, the reader of ClientThread acknowledges each record.
 */
public class MindrayBC6200 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "MINDRAYBC6200";
    }

    /**
     * False skips the handler's ACK write, since the reader sends it.
     */
    @Override
    protected boolean acksFrames() {
        return false;
    }
}
