/*
 * Only the name differs; the port settings and machine id come from the setters.
 */
package RS232;

/**
 * MindrayC3100 on a serial port, the serial twin of TCPIP.MindrayC3100: ASTM, read by AstmSerialAnalyzer.
 */
public class MindrayC3100 extends AstmSerialAnalyzer {

    public MindrayC3100() {
        super("MindrayC3100");
    }
}
