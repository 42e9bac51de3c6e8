package RS232;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mythic60 on a serial port: the ';' result lines of TCPIP.Mythic60Socket, one result ending with
 * its END_RESULT line, parsed by CSVParser and saved under the PID. Nothing is acknowledged.
 */
public class Mythic60 extends SerialAnalyzer {

    private static final Pattern END_LINE = Pattern.compile("END_RESULT[^\r\n]*[\r\n]");
    private final StringBuilder buffer = new StringBuilder();

    public Mythic60() {
        super("Mythic60");
    }

    @Override
    protected void receive(String chunk) {
        buffer.append(chunk);
        Matcher end;
        while ((end = END_LINE.matcher(buffer)).find()) {
            String result = buffer.substring(0, end.end());
            buffer.delete(0, end.end());
            process(result);
        }
    }

    private void process(String result) {
        CSVParser parser = new CSVParser();
        // CSVParser reads one ';' record, so the lines are joined into one.
        parser.parseCSVData(result.replaceAll("[\r\n]+", ";"));
        JSONArray rows = new JSONArray();
        parser.getAllTestResults().forEach((test, testResult) -> {
            if (!testResult.mainValue.isEmpty()) {
                rows.put(new JSONObject().put("patient_id", parser.getHeaderValue("PID"))
                        .put("serial", parser.getHeaderValue("SN")).put("parameter", test)
                        .put("value", testResult.mainValue).put("flags", testResult.flag1));
            }
        });
        saveResults(rows);
    }
}
