/*
 * Gathers the bytes of each STX-opened block across chunks and saves the record at ETX or SUB.
 * Saving cuts off the header, takes the specimen id, splits the values with AbbotM2000's helpers,
 * and looks up each code's parameter id in the machine's mappings. It then writes 19 results dated
 * today.
 */
package RS232;

import dbConnection.H2Connection;
import log.DisplayMessageType;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mindray BC-3600 (legacy serial machine): one fixed-width record per STX ... ETX block (blocks may
 * also end with SUB). The record is read with the legacy helpers kept in AbbotM2000: specimen id
 * after the first 12 characters, then 19 values whose test codes are their positions 13 to 31.
 */
public class MindrayBC3600 extends SerialAnalyzer {

    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char SUB = 26;

    private final StringBuilder record = new StringBuilder();

    public MindrayBC3600() {
        this("MindrayBC3600");
    }

    protected MindrayBC3600(String analyzerName) {
        super(analyzerName);
        LegacySerialMachine.configure(this);
    }

    @Override
    protected void receive(String chunk) {
        for (char value : chunk.toCharArray()) {
            // STX clears the buffer, but since it is neither ETX nor SUB it is then appended. Each
            // record therefore starts with the STX itself, which counts among the 12 characters
            // skipped in saveResults.
            if (value == STX) {
                record.setLength(0);
            }
            if (value == ETX || value == SUB) {
                String complete = record.toString();
                record.setLength(0);
                // Two end markers in a row give an empty record, which is skipped.
                if (!complete.isEmpty()) {
                    saveResults(complete);
                }
            } else {
                record.append(value);
            }
        }
    }

    private void saveResults(String complete) {
        // The buffer is already cleared at this point. A record shorter than 12 characters throws
        // here, SerialAnalyzer's listener displays the exception, and the record is lost.
        String trimmed = complete.substring(12);
        String specimen = AbbotM2000.getCorrectSpecimenID(trimmed.substring(0, 10));
        String[] values = AbbotM2000.normalizeData(trimmed);
        H2Connection h2 = new H2Connection();
        Map<String, String> parameterIds = new HashMap<>();
        // system_code is trimmed so that codes stored with spaces still match; when a code
        // repeats, its last parameter id wins.
        h2.returnMachineMappings(String.valueOf(machineId)).forEach(mapping -> {
            JSONObject row = (JSONObject) mapping;
            parameterIds.put(row.optString("system_code").trim(), row.optString("parameter_id"));
        });
        int saved = 0;
        // i runs from 13 to 31, so code "13" takes values[13] and each record gives 19 results; a
        // code with no mapping is still saved, with an empty parameter id.
        for (int i = 13; i < 32; i++) {
            String code = String.valueOf(i);
            try {
                // Registers each code for this machine so that it can be mapped later; if that
                // fails, only a warning is shown and the result is still saved.
                h2.saveMachineParameters(String.valueOf(machineId), code);
            } catch (IOException exception) {
                display("could not save test parameter " + code + " for later mapping: " + exception.getMessage(), DisplayMessageType.WARNING);
            }
            if (H2Connection.saveOtherMachineResultWithoutParameter(code, parameterIds.getOrDefault(code, ""), values[i],
                    LocalDate.now().toString(), String.valueOf(machineId), specimen, "", "", "", "", "")) {
                saved++;
            }
        }
        // Level 0 only when all 19 saves returned true, otherwise level 2; for example, 17 saved
        // shows "saved 17 of 19" at level 2.
        display("saved " + saved + " of 19 result(s) of specimen " + specimen, saved == 19 ? 0 : 2);
    }
}
