/*
 * Keeps the Biobase reading for the acknowledgement part and rebuilds the results from
 * ChemrayAiResultModel. Under results, each result becomes an object with patient_id (the sample
 * id), parameter, value, units, flags and status.
 */
package TCPIP;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chemray 120 chemistry analyzer: HL7 ORU^R01 over MLLP. The listener, saving and HL7 ACK are
 * BiobaseAnalyzer's; only the reading of the message differs, which ChemrayAiResultModel does.
 */
public class Chemray120 extends BiobaseAnalyzer {

    @Override
    protected JSONObject invokeAiWithFallback(byte[] payload, Socket socket) {
        // The Biobase reading supplies the ACK; its results are replaced by the Chemray ones.
        JSONObject decision = analyzeBiobaseMessage(payload);
        // processBatch may find several messages in one payload, and their results are flattened
        // into one array; messages with 3 and 2 results give 5 entries.
        JSONArray results = new JSONArray();
        for (ChemrayAiResultModel.Decision message
                : ChemrayAiResultModel.processBatch(new String(payload, StandardCharsets.ISO_8859_1))) {
            for (ChemrayAiResultModel.Result result : message.results()) {
                results.put(new JSONObject()
                        .put("patient_id", result.sampleId())
                        .put("parameter", result.testCode())
                        .put("value", result.value())
                        .put("units", result.units())
                        .put("flags", result.flags())
                        .put("status", result.status()));
            }
        }
        // put replaces any results the Biobase reading had, and processor records which reader
        // produced them.
        return decision.put("processor", "ChemrayAiResultModel").put("results", results);
    }
}
