/*
 * Only the name differs; the protected constructor also copies RS232Settings and the machine id.
 */
package RS232;

/**
 * Flexor E (legacy serial machine): CR-ended ASTM records up to the L record, like its sibling
 * Flexor Junior over the network.
 */
public class FlexorE extends BT3000PlusChameleon {

    public FlexorE() {
        super("FlexorE");
    }
}
