/*
 * Supplies only the display name; unlike the legacy machines, it reads no RS232Settings.
 */
package RS232;

/**
 * HumaLyte Plus 3 on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class HumaLytePlus3 extends AstmSerialAnalyzer {

    public HumaLytePlus3() {
        super("HumaLyte Plus 3");
    }
}
