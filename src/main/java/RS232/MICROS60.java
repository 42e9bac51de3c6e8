/*
 * Only the analyzer name "ABXMICROS60" differs; it goes through MindrayBC3600's protected
 * constructor, so its settings also come from RS232Settings.
 */
package RS232;

/**
 * ABX Micros 60 (legacy serial machine): the fixed-width record family whose reader MindrayBC3600
 * carries (the legacy helpers name MICROS60 and getMicros60Filter).
 */
public class MICROS60 extends MindrayBC3600 {

    public MICROS60() {
        super("ABXMICROS60");
    }
}
