/*
 * Runs the SYSMEX ASTM handling under the name SEAMATY, with handler acknowledgements kept.
 */
package TCPIP;

/**
 * Seamaty and Bioantibody BK120: the records that the default reader of ClientThread delivers
 * (lines up to FS).
 */
public class Seamaty extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "SEAMATY";
    }
}
