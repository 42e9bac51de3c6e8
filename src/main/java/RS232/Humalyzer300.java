/*
 * A subclass that sets only a name; each complete ASTM message is saved through
 * SYSMEX.processASTMMessage.
 */
package RS232;

/**
 * Humalyzer 300 on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class Humalyzer300 extends AstmSerialAnalyzer {

    public Humalyzer300() {
        super("Humalyzer 300");
    }
}
