/*
 * The ASTM reading comes from AstmSerialAnalyzer. The constructor then copies the current
 * RS232Settings and the matching machine id, so later changes to those statics leave this instance
 * unchanged.
 */
package RS232;

/**
 * ABX Pentra 80 (legacy serial machine): ASTM, taking its settings from RS232Settings when created.
 */
public class ABXPentra80 extends AstmSerialAnalyzer {

    public ABXPentra80() {
        super("ABXPentra80");
        LegacySerialMachine.configure(this);
    }
}
