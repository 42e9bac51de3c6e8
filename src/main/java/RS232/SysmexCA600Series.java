/*
 * A subclass that sets only a name; the settings and machine id come through SerialAnalyzer's
 * setters.
 */
package RS232;

/**
 * Sysmex CA-600 Series on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class SysmexCA600Series extends AstmSerialAnalyzer {

    public SysmexCA600Series() {
        super("Sysmex CA-600 Series");
    }
}
