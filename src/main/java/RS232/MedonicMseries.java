/*
 * Collects the characters between VT and FS across chunks. At FS it builds an AA acknowledgement
 * with a new MedonicMseriesSocket and writes it wrapped in VT, FS and CR. Only after that does the
 * same parser save the results, so the analyzer is answered even if saving fails.
 */
package RS232;

import TCPIP.MedonicMseriesSocket;
import log.DisplayMessageType;

/**
 * Medonic M-series on a serial port: each HL7 message between VT and FS is acknowledged, parsed and
 * saved by TCPIP.MedonicMseriesSocket, as on the network.
 */
public class MedonicMseries extends SerialAnalyzer {

    private static final char VT = 0x0B;
    private static final char FS = 0x1C;
    private final StringBuilder message = new StringBuilder();
    private boolean inMessage;

    public MedonicMseries() {
        super("Medonic M-series");
    }

    @Override
    protected void receive(String chunk) {
        for (char value : chunk.toCharArray()) {
            // A VT inside an open message restarts it; bytes outside VT and FS, such as the CR
            // after FS, are dropped.
            if (value == VT) {
                message.setLength(0);
                inMessage = true;
            } else if (value == FS && inMessage) {
                inMessage = false;
                display("HL7 message received (" + message.length() + " characters)", DisplayMessageType.INFORMATION);
                MedonicMseriesSocket parser = new MedonicMseriesSocket();
                parser.setMachineId(machineId);
                // VT is a char, so VT + String joins them as text; send writes each char as its
                // low byte.
                for (char reply : (VT + parser.buildAck(message.toString(), "AA", "") + FS + "\r").toCharArray()) {
                    send(reply);
                }
                parser.processHl7Results(message.toString());
            } else if (inMessage) {
                message.append(value);
            }
        }
    }
}
