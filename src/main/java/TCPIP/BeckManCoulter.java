/*
 * Keeps all of SYSMEX's handling and overrides only the equipment name and acksFrames, which
 * returns false.
 */
package TCPIP;

/**
 * Beckman Coulter (BECKMAN-COULTER): ASTM, the reader of ClientThread acknowledges each frame.
 */
public class BeckManCoulter extends SYSMEX {

    @Override
    protected String equipmentName() {
        return "BECKMAN-COULTER";
    }

    @Override
    protected boolean acksFrames() {
        return false;
    }
}
