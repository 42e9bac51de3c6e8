/*
 * Only the constructor's name differs; frames are acknowledged and messages are saved exactly as
 * in AstmSerialAnalyzer.
 */
package RS232;

/**
 * Humalyzer 3000 Series Analyzer on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class Humalyzer3000SeriesAnalyzer extends AstmSerialAnalyzer {

    public Humalyzer3000SeriesAnalyzer() {
        super("Humalyzer 3000 Series Analyzer");
    }
}
