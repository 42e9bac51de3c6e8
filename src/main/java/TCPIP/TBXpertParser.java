/*
 * Routes a GeneXpert payload to the ASTM or HL7 clean-up, depending on whether it contains an OBX|
 * segment. Each path applies its processor and then keeps the text from the last result marker of
 * each line. It also offers a helper that drops the first CR-terminated line.
 */
package TCPIP;

/**
 * Tells the two GeneXpert/TBXpert payload forms apart: the ASTM "compact" form (R| result
 * records) and HL7 (OBX| result segments).
 */
public class TBXpertParser {

    /**
     * @return true for the ASTM compact form, false for HL7 (the text holds an OBX| segment)
     */
    public static boolean isCompactFormat(String message) {
        // Null returns false, so a null payload takes the HL7 path, which gives null back.
        return message != null && !message.contains("OBX|");
    }

    /**
     * Cleans a payload with the processor of its form, as the GeneXpert file job does.
     */
    public static String detectHL7orCompactMessage(String message) {
        if (isCompactFormat(message)) {
            // The processor runs first, and the last-R| trim is applied to its output.
            return GeneXpertResultProcessor.keepFromLastRMarker(new GeneXpertResultProcessor().process(message));
        }
        return GeneXpertResultProcessorOBX.keepFromLastOBXMarker(new GeneXpertResultProcessorOBX().process(message));
    }

    /**
     * Removes the first line including its carriage return.
     */
    public static String removeFirstLineASTM(String message) {
        // Text without any CR is returned whole; a CR at the very end leaves an empty string.
        int firstCarriageReturn = message.indexOf('\r');
        if (firstCarriageReturn != -1) {
            return message.substring(firstCarriageReturn + 1);
        }
        return message;
    }
}
