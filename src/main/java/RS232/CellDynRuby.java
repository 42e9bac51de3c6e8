/*
 * Adds only a display name; the port and machine id come from SerialAnalyzer's setters.
 */
package RS232;

/**
 * Cell-Dyn Ruby on a serial port: ASTM, read and saved by AstmSerialAnalyzer.
 */
public class CellDynRuby extends AstmSerialAnalyzer {

    public CellDynRuby() {
        super("Cell-Dyn Ruby");
    }
}
