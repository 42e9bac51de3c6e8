/*
 * Only the display name is set; the ASTM exchange is AstmSerialAnalyzer's.
 */
package RS232;

/**
 * Nihon Celtac 3P on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class Nihon_Celtac_3P extends AstmSerialAnalyzer {

    public Nihon_Celtac_3P() {
        super("Nihon Celtac 3P");
    }
}
