/*
 * Only the equipment name differs from SYSMEX. ClientThread's reader switch has no case for
 * "CYANVISION", so readDefault splits its messages, and TCPIP.CYANVISION is the handler.
 */
package TCPIP;

/**
 * CyanVision: the records that the default reader of ClientThread delivers (lines up to FS).
 */
public class CYANVISION extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "CYANVISION";
    }
}
