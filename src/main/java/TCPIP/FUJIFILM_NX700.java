package TCPIP;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import log.AddToDisplay;

/**
 * FUJIFILM NX700: one STX/ETX-framed comma-separated record per sample, laid out as
 * utilities.FujiParser shows (status, date, time, sample id, patient, ..., then
 * CODE,=,VALUE UNIT,xx,LOW,HIGH,FLAG for each analyte).
 */
public class FUJIFILM_NX700 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "FUJIFILM_NX700";
    }

    @Override
    public void handleMessage(String message) {
        int start = message.indexOf(STX) + 1;
        int end = message.indexOf(ETX, start);
        List<String> core = Arrays.stream(message.substring(start, end < 0 ? message.length() : end).split(",", -1))
                .map(String::trim)
                .dropWhile(String::isEmpty)
                .toList();
        if (core.size() < 4) {
            return;
        }
        String sampleId = core.get(3);
        Map<String, String> mappings = loadMappings(machineId);
        int saved = 0;
        for (int i = 0; i + 6 < core.size(); i++) {
            if ("=".equals(core.get(i + 1))) {
                String[] parts = core.get(i + 2).split("\\s+", 2);
                if (saveResult(machineId, mappings, sampleId, core.get(i), parts[0], parts.length > 1 ? parts[1] : "",
                        core.get(i + 6), "")) {
                    saved++;
                }
            }
        }
        AddToDisplay.Display("FUJIFILM NX700: saved " + saved + " result(s) of sample " + sampleId, 0);
    }
}
