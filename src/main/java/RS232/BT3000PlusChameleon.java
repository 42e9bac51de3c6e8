/*
 * Collects raw chunks in records. Once a complete L record has arrived, everything up to its
 * closing CR is cut off the front and passed to SYSMEX.processASTMMessage. No ACK is ever written,
 * and FlexorE reuses all of this through the protected constructor.
 */
package RS232;

import TCPIP.SYSMEX;
import log.DisplayMessageType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BT3000 Plus-Chameleon (legacy serial machine): ASTM E1394 records ended by CR without E1381
 * framing, the message ending with the L record (as ClientThread reads it over the network).
 */
public class BT3000PlusChameleon extends AstmSerialAnalyzer {

    /**
     * Without MULTILINE, ^ matches only at the buffer's start, so the L must open the buffer or
     * follow a CR: "H|x\rL|1|N\r" completes a message, "xL|1\r" does not.
     */
    private static final Pattern LAST_RECORD = Pattern.compile("(?:^|\r)L\\|[^\r]*\r");

    private final StringBuilder records = new StringBuilder();

    public BT3000PlusChameleon() {
        this("BT3000PlusChameleon");
    }

    protected BT3000PlusChameleon(String analyzerName) {
        super(analyzerName);
        LegacySerialMachine.configure(this);
    }

    @Override
    protected void receive(String chunk) {
        records.append(chunk);
        Matcher end = LAST_RECORD.matcher(records);
        // Only the first complete message is taken per chunk; any text after it waits in records
        // until the next chunk arrives.
        if (end.find()) {
            String message = records.substring(0, end.end());
            records.delete(0, end.end());
            display("ASTM message received (" + message.length() + " characters)", DisplayMessageType.INFORMATION);
            SYSMEX.processASTMMessage(message, machineId);
        }
    }
}
