/*
 * Handles one Alinity message per call. The AI model's decision supplies the results, and each
 * result is written twice: as an Alinity row and as an ordinary mapped result. A saved count is
 * then displayed, and an HL7 acknowledgement goes back on the inherited socket. machineId,
 * connSock, loadMappings and saveResult come from SYSMEX.
 */
package TCPIP;

import dbConnection.H2Connection;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import log.AddToDisplay;
import log.DisplayMessageType;

import utilities.AlinityResults;

/**
 * Abbott Alinity m: HL7 OUL^R22. The listener and the machine of each connection are SYSMEX's;
 * ClientThread "ABBOTTALINITYM" reads each message up to FS, and the handler reads it with
 * AlinityAiResultModel, keeps the Alinity row, saves the result like the other drivers and answers
 * with the HL7 ACK of BiobaseAnalyzer.
 */
public class AbbottAlinitym extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "ABBOTTALINITYM";
    }

    @Override
    protected boolean acksFrames() {
        return false;
    }

    @Override
    public void handleMessage(String message) {
        AlinityAiResultModel.Decision decision = AlinityAiResultModel.process(message);
        AddToDisplay.Display("AbbottAlinitym " + decision.messageTrigger() + ": " + decision.rationale(), DisplayMessageType.INFORMATION);
        // Mappings are loaded once per message and shared by all of its results.
        Map<String, String> mappings = loadMappings(machineId);
        int saved = 0;
        for (AlinityAiResultModel.Result r : decision.results()) {
            // The Alinity row is saved for every result, whether or not saveResult then succeeds;
            // its last three fields are left empty.
            H2Connection.saveAlinityResult(new AlinityResults(r.analyzerSerial(), r.sampleId(), r.dateTime(),
                    r.resultText(), r.finalResult(), "", "", ""));
            if (saveResult(machineId, mappings, r.sampleId(), r.testCode(), r.value(), r.units(), r.flags(),
                    r.status())) {
                saved++;
            }
        }
        // Level 0 when every result was saved, including a message with none (0 of 0); for
        // example, 2 of 3 gives level 2.
        AddToDisplay.Display("AbbottAlinitym saved " + saved + " of " + decision.results().size()
                + " result(s) for machine ID " + machineId, saved == decision.results().size() ? 0 : 2);
        // The acknowledgement goes out only after all saves. An exception before this point skips
        // the ACK and reaches ClientThread.processMessage, which displays it.
        BiobaseAnalyzer.sendAiAcknowledgement(connSock, BiobaseAnalyzer.analyzeBiobaseMessage(
                message.getBytes(StandardCharsets.ISO_8859_1)).getJSONObject("communication"));
    }
}
