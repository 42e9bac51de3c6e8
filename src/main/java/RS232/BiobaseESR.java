/*
 * Only the displayed name differs; the port settings and machine id arrive through the setters.
 */
package RS232;

/**
 * Biobase ESR on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class BiobaseESR extends AstmSerialAnalyzer {

    public BiobaseESR() {
        super("Biobase ESR");
    }
}
