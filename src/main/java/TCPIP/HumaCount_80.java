/*
 * Runs the SYSMEX ASTM handling under the name HUMACOUNT_80, with the handler's own ACKs kept.
 */
package TCPIP;

/**
 * HumaCount 80: ASTM records, read by ClientThread up to each ETX.
 */
public class HumaCount_80 extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "HUMACOUNT_80";
    }
}
