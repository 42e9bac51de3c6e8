/*
 * Names the analyzer, then LegacySerialMachine.configure copies RS232Settings and finds the
 * machine id by COM port.
 */
package RS232;

/**
 * Selectra Junior (legacy serial machine): ASTM, taking its settings from RS232Settings when created.
 */
public class SelectraJunior extends AstmSerialAnalyzer {

    public SelectraJunior() {
        super("SelectraJunior");
        LegacySerialMachine.configure(this);
    }
}
