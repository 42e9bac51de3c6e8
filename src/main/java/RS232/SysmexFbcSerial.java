/*
 * Only the display name differs; its messages reach the same SYSMEX.processASTMMessage as the
 * network driver.
 */
package RS232;

/**
 * SYSMEX FBC Analyzer on a serial port, the serial twin of TCPIP.SYSMEX: ASTM, read by AstmSerialAnalyzer.
 */
public class SysmexFbcSerial extends AstmSerialAnalyzer {

    public SysmexFbcSerial() {
        super("SYSMEX FBC Analyzer");
    }
}
