package RS232;

import dbConnection.H2Connection;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        String machine = String.valueOf(machineId);
        H2Connection h2 = new H2Connection();
        Map<String, String> parameterIds = new HashMap<>();
        h2.returnMachineMappings(machine).forEach(mapping -> {
            JSONObject row = (JSONObject) mapping;
            parameterIds.put(row.optString("system_code").trim().toUpperCase(), row.optString("parameter_id"));
        });
        int saved = 0;
        Map<String, CSVParser.TestResult> results = parser.getAllTestResults();
        for (Map.Entry<String, CSVParser.TestResult> test : results.entrySet()) {
            CSVParser.TestResult value = test.getValue();
            try {
                h2.saveMachineParameters(machine, test.getKey());
            } catch (IOException exception) {
                display("could not save test parameter " + test.getKey() + " for later mapping: " + exception.getMessage(), 2);
            }
            if (H2Connection.saveOtherMachineResultWithoutParameter(test.getKey(),
                    parameterIds.getOrDefault(test.getKey(), ""), value.mainValue, LocalDate.now().toString(), machine,
                    parser.getHeaderValue("PID"), parser.getHeaderValue("SN"), "",
                    value.flag2.isEmpty() ? value.flag1 : value.flag2, "", "")) {
                saved++;
            }
        }
        display("saved " + saved + " of " + results.size() + " result(s) for PID " + parser.getHeaderValue("PID"),
                saved == results.size() ? 0 : 2);
    }
}
