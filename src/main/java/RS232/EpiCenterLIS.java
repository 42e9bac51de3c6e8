/*
 * The constructor only names the analyzer; ENQ, frames and EOT are handled by the parent.
 */
package RS232;

/**
 * EpiCenter LIS on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class EpiCenterLIS extends AstmSerialAnalyzer {

    public EpiCenterLIS() {
        super("EpiCenter LIS");
    }
}
