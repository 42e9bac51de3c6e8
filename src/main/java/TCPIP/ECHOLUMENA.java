/*
 * Runs the SYSMEX ASTM handling under the name ECHOLUMENA, so the handler itself never writes ACK
 * bytes.
 */
package TCPIP;

/**
 * Echo Lumena (ABO typing): ASTM, the reader of ClientThread acknowledges each frame.
 */
public class ECHOLUMENA extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "ECHOLUMENA";
    }

    /**
     * Returning false turns off the ACK write at the end of SYSMEX.handleMessage.
     */
    @Override
    protected boolean acksFrames() {
        return false;
    }
}
