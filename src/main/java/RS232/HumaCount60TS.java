/*
 * Names the analyzer, then copies the current RS232Settings and the machine id that matches that
 * COM port.
 */
package RS232;

/**
 * HumaCount 60TS (legacy serial machine): ASTM, taking its settings from RS232Settings when created.
 */
public class HumaCount60TS extends AstmSerialAnalyzer {

    public HumaCount60TS() {
        super("HumaCount60TS");
        LegacySerialMachine.configure(this);
    }
}
