/*
 * Appends each chunk to buffer. For every END_RESULT line that is now complete, it cuts the text
 * up to that line off the front and hands it to the single shared Mythic60Socket, with "serial
 * port" as the source.
 */
package RS232;

import TCPIP.Mythic60Socket;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mythic60 on a serial port: the ';' result lines of TCPIP.Mythic60Socket, one result ending with
 * its END_RESULT line, saved by Mythic60Socket as on the network. Nothing is acknowledged.
 */
public class Mythic60 extends SerialAnalyzer {

    /**
     * [\r\n] takes one character, so with CR LF endings the LF stays in buffer and begins the next
     * result.
     */
    private static final Pattern END_LINE = Pattern.compile("END_RESULT[^\r\n]*[\r\n]");
    private final StringBuilder buffer = new StringBuilder();
    private final Mythic60Socket results = new Mythic60Socket();

    public Mythic60() {
        super("Mythic60");
    }

    @Override
    protected void receive(String chunk) {
        buffer.append(chunk);
        Matcher end;
        // A new matcher is made on each pass because the delete has changed the buffer underneath
        // the old one.
        while ((end = END_LINE.matcher(buffer)).find()) {
            String result = buffer.substring(0, end.end());
            buffer.delete(0, end.end());
            // Set again for every result, because machineId is assigned after this object was
            // constructed.
            results.setMachineId(machineId);
            results.processResult(result, "serial port");
        }
    }
}
