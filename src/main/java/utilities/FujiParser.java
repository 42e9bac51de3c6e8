package utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Standalone demo that parses one STX/ETX-framed, comma-separated result record and prints each
 * analyte.
 */
public class FujiParser {

    public record LabResult(String testCode, String value, String unit,
                     String refLow, String refHigh, String flag) {}

    public static void main(String[] args) {
        String raw = "STX,NORMAL ,2025-09-30,17:27,15 ,TESTNAME , ,01,9,999,01,10,\n" +
                "ALT-PS  ,=,79       U/l   ,01,0    ,37   ,H          ,\n" +
                "TBIL-PS ,=,0.3      mg/dl ,01,0.1  ,1.2  ,           ,\n" +
                "DBIL-PS ,=,0.1      mg/dl ,01,0.0  ,0.2  , @         ,\n" +
                "GGT-PS  ,=,41       U/l   ,01,9    ,39   ,H          ,\n" +
                "UREA-PS ,=,19.1     mg/dl ,01,10.0 ,50.0 ,           ,\n" +
                "AST-PS  ,=,22       U/l   ,01,0    ,32   ,           ,\n" +
                "ALB-PS  ,=,40       g/l   ,01,38   ,51   ,           ,\n" +
                "CRE-PS  ,=,0.73     mg/dl ,01,0.50 ,0.90 ,           ,\n" +
                "TP-PS   ,=,80       g/l   ,01,66   ,87   ,           ,\n" +
                "ALP-PS  ,=,8        U/l   ,01,46   ,306  , @         ,\n" +
                "ETX\n";

        // Split by comma, trim whitespace; empty fields are kept so field positions stay aligned
        List<String> tokens = Arrays.stream(raw.split(","))
                .map(String::trim)
                .toList();

        // Find STX and ETX indexes
        int start = tokens.indexOf("STX") + 1;
        // A missing STX makes start 0. A missing ETX makes end -1, and subList then throws.
        int end   = tokens.indexOf("ETX");

        List<String> core = tokens.subList(start, end);

        // Patient/Sample header (first tokens)
        String status   = core.get(0); // NORMAL
        String date     = core.get(1); // 2025-09-30
        String time     = core.get(2); // 17:27
        String sampleId = core.get(3); // 15
        String patient  = core.get(4); // TESTNAME

        System.out.println("Sample ID: " + sampleId + " Patient: " + patient);

        parseResults(core).forEach(r ->
                System.out.println(r.testCode() + " = " + r.value() + " " + r.unit() +
                        " (" + r.refLow() + "-" + r.refHigh() + ") " + r.flag()));
    }

    /**
     * The analytes of a record's tokens (after STX, split at commas); TCPIP.FUJIFILM_NX700 saves
     * them, passing the tokens untrimmed.
     */
    public static List<LabResult> parseResults(List<String> core) {
        List<LabResult> results = new ArrayList<>();

        // Each analyte: CODE,=,VALUE UNIT ,FLAG1,RL,RH,FLAG2,
        for (int i = 0; i < core.size(); i++) {
            // An analyte is recognised by "=" in the next token. The i + 6 bound ensures all seven
            // fields exist, and header tokens are never followed by "=". The token at i + 3 is not
            // read.
            if (i + 6 < core.size() && "=".equals(core.get(i + 1))) {
                String test = core.get(i).trim();
                String valueUnit = core.get(i + 2).stripTrailing();
                // Splits at the first run of whitespace: "79       U/l" gives value "79" and unit
                // "U/l". With no unit, unit is ""; with no value (untrimmed "         U/l"), value is "".
                String[] parts = valueUnit.split("\\s+", 2);
                String value = parts[0];
                String unit = parts.length > 1 ? parts[1] : "";
                String refLow = core.get(i + 4).trim();
                String refHigh = core.get(i + 5).trim();
                String flag = core.get(i + 6).trim();

                results.add(new LabResult(test, value, unit, refLow, refHigh, flag));
            }
        }
        return results;
    }
}
