/*
 * Runs the SYSMEX ASTM handling under the name MINDRAYC3100, keeping the default acknowledgement
 * of ENQ and frame ends by the handler.
 */
package TCPIP;

/**
 * Mindray C3100 over the network: the records that the default reader of ClientThread delivers
 * (lines up to FS). The serial driver parses with processASTMMessage(message, machineId).
 */
public class MindrayC3100 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "MINDRAYC3100";
    }
}
