/*
 * A subclass that sets only a name; receive and process are inherited unchanged.
 */
package RS232;

/**
 * NihonKodhen on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class NihonKodhen extends AstmSerialAnalyzer {

    public NihonKodhen() {
        super("NihonKodhen");
    }
}
