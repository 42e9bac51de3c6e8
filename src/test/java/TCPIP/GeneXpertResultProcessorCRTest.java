package TCPIP;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GeneXpertResultProcessorCRTest {

    @Test
    void keepFromLastRMarkerKeepsEveryRecordOfACrMessage() {
        String cleaned = new GeneXpertResultProcessorCR().process("H|\\^&|||GeneXpert\rP|1|||S1|\rO|1|S1||^^^MTB-RIF\r"
                + "R|1|^^^MTB^X|MTB DETECTED^|\rR|2|^^^RIF^X|RIF NOT DETECTED^|\rL|1|N");
        assertEquals(cleaned, GeneXpertResultProcessorCR.keepFromLastRMarker(cleaned));
    }
}
