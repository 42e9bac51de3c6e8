/*
 * Parses one framed, comma-separated Fuji record per call instead of gathering an ASTM session. It
 * cuts the text between STX and ETX, splits it into fields and drops leading blank fields. It then
 * hands the fields to FujiParser and saves each analyte through the shared SYSMEX.saveResult
 * against this connection's machine mappings.
 */
package TCPIP;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import log.AddToDisplay;
import log.DisplayMessageType;

import utilities.FujiParser;

/**
 * FUJIFILM NX700: one STX/ETX-framed comma-separated record per sample, laid out as
 * utilities.FujiParser shows and reads (status, date, time, sample id, patient, ..., then
 * CODE,=,VALUE UNIT,xx,LOW,HIGH,FLAG for each analyte).
 */
public class FUJIFILM_NX700 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "FUJIFILM_NX700";
    }

    @Override
    public void handleMessage(String message) {
        // With no STX, indexOf gives -1, so start becomes 0 and the whole message is read; with no
        // ETX, the text runs to the end.
        int start = message.indexOf(STX) + 1;
        int end = message.indexOf(ETX, start);
        // Untrimmed, so that FujiParser tells a missing value from the unit.
        List<String> core = Arrays.stream(message.substring(start, end < 0 ? message.length() : end).split(",", -1))
                .dropWhile(String::isBlank)
                .toList();
        // Fewer than four fields means there is no sample id, so nothing is saved and nothing is
        // displayed.
        if (core.size() < 4) {
            return;
        }
        // After dropWhile removes leading blanks, index 3 is the fourth non-blank field; for
        // example, ",,A,B,C,S1" becomes [A, B, C, S1] and the id is S1.
        String sampleId = core.get(3).trim();
        Map<String, String> mappings = loadMappings(machineId);
        int saved = 0;
        for (FujiParser.LabResult r : FujiParser.parseResults(core)) {
            // The status argument is always empty for this analyzer; results with an empty test
            // code are not counted.
            if (saveResult(machineId, mappings, sampleId, r.testCode(), r.value(), r.unit(), r.flag(), "")) {
                saved++;
            }
        }
        AddToDisplay.Display("FUJIFILM NX700: saved " + saved + " result(s) of sample " + sampleId, DisplayMessageType.INFORMATION);
    }
}
