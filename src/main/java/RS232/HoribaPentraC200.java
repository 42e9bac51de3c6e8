/*
 * Nothing is overridden; the settings and machine id must be set through the setters before
 * start().
 */
package RS232;

/**
 * Horiba Pentra C200 on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class HoribaPentraC200 extends AstmSerialAnalyzer {

    public HoribaPentraC200() {
        super("Horiba Pentra C200");
    }
}
