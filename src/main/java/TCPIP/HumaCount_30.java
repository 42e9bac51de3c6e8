/*
 * Runs the SYSMEX ASTM handling under the name HUMACOUNT_30, leaving acknowledgement to the
 * connection reader.
 */
package TCPIP;

/**
 * HumaCount 30: ASTM, the reader of ClientThread acknowledges each frame.
 */
public class HumaCount_30 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "HUMACOUNT_30";
    }

    /**
     * False stops SYSMEX.handleMessage from writing ACK after ENQ, ETX or ETB.
     */
    @Override
    protected boolean acksFrames() {
        return false;
    }
}
