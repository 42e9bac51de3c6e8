/*
 * Runs the SYSMEX ASTM handling under the name VITEKCOMPACT, with the default handler
 * acknowledgements.
 */
package TCPIP;

/**
 * Vitek Compact: the records that the default reader of ClientThread delivers (lines up to FS).
 */
public class VitekCompact extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "VITEKCOMPACT";
    }
}
