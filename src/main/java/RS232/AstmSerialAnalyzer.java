package RS232;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A serial analyzer that sends ASTM E1394 records in ASTM E1381 frames. ENQ is answered with ACK,
 * each frame (STX, frame number, text, ETB or ETX, checksum, CR LF) with ACK after its LF, and EOT
 * ends the message. Each R record is saved under the specimen of the O record before it. An
 * analyzer speaking this protocol extends this class with only what differs.
 */
public class AstmSerialAnalyzer extends SerialAnalyzer {

    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char EOT = 4;
    private static final char ENQ = 5;
    private static final char ACK = 6;
    private static final char LF = 10;
    private static final char ETB = 0x17;

    private final StringBuilder message = new StringBuilder();
    private final StringBuilder frame = new StringBuilder();
    private boolean inFrame;
    private boolean frameEnded;

    public AstmSerialAnalyzer(String analyzerName) {
        super(analyzerName);
    }

    @Override
    protected void receive(String chunk) {
        for (char value : chunk.toCharArray()) {
            if (value == ENQ) {
                message.setLength(0);
                inFrame = false;
                send(ACK);
            } else if (value == STX) {
                frame.setLength(0);
                inFrame = true;
            } else if (inFrame && (value == ETX || value == ETB)) {
                // The first character of a frame is its number; an ETB frame's record goes on in the next frame.
                message.append(frame, Math.min(1, frame.length()), frame.length());
                inFrame = false;
                frameEnded = true;
            } else if (inFrame) {
                frame.append(value);
            } else if (frameEnded && value == LF) {
                frameEnded = false;
                send(ACK);
            } else if (value == EOT && message.length() > 0) {
                String complete = message.toString();
                message.setLength(0);
                process(complete);
            }
        }
    }

    /** Handles one whole ASTM message (records separated by CR, frame characters removed). */
    protected void process(String astmMessage) {
        display("ASTM message received (" + astmMessage.length() + " characters)", 0);
        JSONArray rows = new JSONArray();
        String specimen = "";
        for (String record : astmMessage.split("[\r\n]+")) {
            String[] fields = record.split("\\|", -1);
            if ("O".equals(fields[0])) {
                specimen = firstComponent(field(fields, 2).isEmpty() ? field(fields, 3) : field(fields, 2));
            } else if ("R".equals(fields[0]) && !field(fields, 3).isEmpty()) {
                // Universal test id ^^^code: the code is the fourth component.
                String[] testId = field(fields, 2).split("\\^");
                rows.put(new JSONObject().put("patient_id", specimen)
                        .put("parameter", testId.length > 3 ? testId[3].trim() : field(fields, 2))
                        .put("value", field(fields, 3)).put("units", field(fields, 4))
                        .put("flags", field(fields, 6)).put("status", field(fields, 8)));
            }
        }
        saveResults(rows);
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    private static String firstComponent(String value) {
        for (String component : value.split("\\^")) {
            if (!component.isBlank()) {
                return component.trim();
            }
        }
        return "";
    }
}
