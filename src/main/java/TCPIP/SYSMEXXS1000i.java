/*
 * Runs the SYSMEX ASTM handling unchanged, but under the name SYSMEX XS-1000i.
 */
package TCPIP;

/**
 * The SYSMEX handler under the name "SYSMEX XS-1000i", which utilities.MultiPortStringServer
 * gives ClientThread.
 */
public class SYSMEXXS1000i extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "SYSMEX XS-1000i";
    }
}
