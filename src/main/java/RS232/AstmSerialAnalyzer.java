/*
 * Turns the ASTM low-level exchange on a serial line into whole messages. receive walks each chunk
 * one character at a time and answers ENQ and every frame end with ACK. It keeps the text in
 * message until EOT, when process hands it to SYSMEX's network parser. Subclasses override process
 * or receive where their protocol differs.
 */
package RS232;

import TCPIP.SYSMEX;
import log.DisplayMessageType;

/**
 * A serial analyzer that sends ASTM E1394 records in ASTM E1381 frames. ENQ and each frame (ended
 * by its CR LF) are acknowledged; at EOT the message is parsed and saved by
 * TCPIP.SYSMEX.processASTMMessage, as on the network. An analyzer speaking this protocol extends
 * this class with only what differs.
 */
public class AstmSerialAnalyzer extends SerialAnalyzer {

    private static final char EOT = 4;
    private static final char ENQ = 5;
    private static final char ACK = 6;
    private static final char LF = 10;

    /**
     * Kept across chunks, because a frame or a whole message can arrive split over several serial
     * reads; it is cleared on ENQ and after each processed message.
     */
    private final StringBuilder message = new StringBuilder();

    public AstmSerialAnalyzer(String analyzerName) {
        super(analyzerName);
    }

    @Override
    protected void receive(String chunk) {
        for (char value : chunk.toCharArray()) {
            // ENQ opens a new transmission, so any text left from an unfinished message is thrown
            // away before the ACK.
            if (value == ENQ) {
                message.setLength(0);
                send(ACK);
            } else if (value == EOT) {
                // An EOT with nothing gathered, such as one right after ENQ, is ignored.
                if (message.length() > 0) {
                    process(message.toString());
                    // Runs only after process returns; if process throws, the text stays until the
                    // next ENQ clears it.
                    message.setLength(0);
                }
            } else {
                message.append(value);
                // Inside a message only the CR LF that ends a frame holds a LF.
                if (value == LF) {
                    send(ACK);
                }
            }
        }
    }

    /** Parses and saves one whole ASTM message (frame characters may still be in it). */
    protected void process(String astmMessage) {
        display("ASTM message received (" + astmMessage.length() + " characters)", DisplayMessageType.INFORMATION);
        SYSMEX.processASTMMessage(astmMessage, machineId);
    }
}
