/*
 * Static helpers that turn ASTM message text into pieces split at STX characters. returnMsgParts
 * drops the first line through TBXpertParser.removeFirstLineASTM, removes every ENQ and ETX,
 * trims, and splits on STX. getSTXBlocks groups an array of parts into blocks that each begin with
 * a part starting with STX.
 */
package TCPIP;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MTBMSGParser {

    private static final char ETX = 0x03; // ASCII 3
    boolean stopped = false;
    Queue<String> InQueue = new LinkedList<>();
    private final static char CARRIAGE_RETURN = (char) 13;
    private static final char STX = (char) 2;      // Start of Text (ASCII 2)
    private static final char ACK = (char) 6;      // Acknowledgment (ASCII 6)
    private static final char EOT = (char) 4;      // End of Transmission (ASCII 4)
    private static final char NAK = (char) 21;     // Negative Acknowledgment (ASCII 21)
    private static final char NUL = (char) 0;      // Null (ASCII 0)
    private static final char ENQ = (char) 5;      // Enquiry (ASCII 5)
    private static final char ETB = (char) 23;     // End of Transmission Block (ASCII 23)
    private static final char CR = (char) 13;      // Carriage Return (ASCII 13)
    private static final char LF = (char) 10;

    public static String[] returnMsgParts(String msg) {

        msg = TBXpertParser.removeFirstLineASTM(msg);
        // ENQ and ETX are control characters, not regex metacharacters, so replaceAll removes them
        // literally.
        msg = msg.replaceAll(String.valueOf(ENQ), "")
                .replaceAll(String.valueOf(ETX), "");
        // Splitting drops the STX characters, so no element of the returned array starts with STX.
        String[] msgParts = msg.trim().split(String.valueOf(STX));
        getSTXBlocks(msgParts);
        return msgParts;
    }

    /**
     * Returns an empty array for null or empty input. Parts before the first STX-led part are
     * dropped.
     */
    public static String[] getSTXBlocks(String[] messageParts) {
        if (messageParts == null || messageParts.length == 0) {
            return new String[0];
        }

        List<String> stxBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;

        for (String part : messageParts) {
            if (part == null) {
                continue;
            }
            // Leading CR/LF are ignored only for the STX test; the stored block keeps the part
            // unchanged.
            String cleanPart = part.replaceFirst("^[\\n\\r]+", "");

            // For example, ["x", STX+"A", "B", STX+"C"] yields STX+"AB" and STX+"C", with "x"
            // dropped.
            if (cleanPart.startsWith(String.valueOf(STX))) {
                // Save previous block
                if (currentBlock != null) {
                    stxBlocks.add(currentBlock.toString());
                }
                // Start a new block
                currentBlock = new StringBuilder(part);
            } else if (currentBlock != null) {
                // Parts without a leading STX are joined to the open block with no separator.
                currentBlock.append(part);
            }
        }

        // Add the last block
        if (currentBlock != null) {
            stxBlocks.add(currentBlock.toString());
        }

        return stxBlocks.toArray(new String[0]);
    }

}
