/*
 * Prepares HL7 GeneXpert text for the shared clean-up by turning every segment end into a single
 * LF. The result then runs through the parent processor. keepFromLastOBXMarker trims each line to
 * its last OBX| segment, and TBXpertParser chains the two for HL7 payloads.
 */
package TCPIP;

/**
 * GeneXpert Result Processor for HL7 (OBX) data: the framing clean-up of
 * GeneXpertResultProcessor, with the CR segment ends of HL7 turned into the LF lines
 * that GeneXpert.processHL7Message splits on.
 */
public class GeneXpertResultProcessorOBX extends GeneXpertResultProcessor {

    @Override
    public String process(String inputString) {
        // Null and empty input are returned unchanged, without calling the parent processor.
        if (inputString == null || inputString.isEmpty()) {
            return inputString;
        }
        // CRLF is replaced first so that it becomes one LF rather than two; lone CRs are converted
        // afterwards.
        return super.process(inputString.replace("\r\n", "\n").replace('\r', '\n'));
    }

    /**
     * Keep only from the LAST OBX| marker in each line (newline-delimited), as
     * keepFromLastRMarker does for R|.
     *
     * @param input The cleaned HL7 data, one segment per line
     * @return The data with earlier duplicates in a line removed
     */
    public static String keepFromLastOBXMarker(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        for (String line : input.split("\\n")) {
            int lastObxIndex = line.lastIndexOf("OBX|");
            // Both tests together mean the line holds at least two OBX| markers, so only the text
            // from the last one is kept. For example, "xOBX|a OBX|b" keeps "OBX|b", while a line
            // with a single OBX| at any position is kept whole.
            if (lastObxIndex > 0 && line.indexOf("OBX|") != lastObxIndex) {
                result.append(line.substring(lastObxIndex)).append("\n");
            } else {
                result.append(line).append("\n");
            }
        }

        // The trim removes the LF appended after the final line, along with any surrounding
        // whitespace.
        return result.toString().trim();
    }
}
