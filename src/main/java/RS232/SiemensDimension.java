/*
 * Adds only a display name; ACKs and message parsing come from AstmSerialAnalyzer.
 */
package RS232;

/**
 * Siemens Dimension on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class SiemensDimension extends AstmSerialAnalyzer {

    public SiemensDimension() {
        super("Siemens Dimension");
    }
}
