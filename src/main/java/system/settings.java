package system;

/**
 * Program-wide switches of the legacy BLIS path.
 */
public class settings {
    /**
     * When true, a nine-character specimen id gets the current century prefixed.
     */
    public static boolean AUTO_SPECIMEN_ID = false;
}
