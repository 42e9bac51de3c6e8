/*
 * Mutable public statics shared by every legacy machine; the defaults are 9600 baud, 8 data bits,
 * 1 stop bit, parity 0 and an empty port.
 */
package RS232;

/**
 * Serial settings of the legacy serial machines. MyThread fills them right before it creates
 * each legacy machine, which copies them when it is created.
 */
public class RS232Settings {
    public static String COMPORT = "";
    public static int BAUD = 9600;
    public static int PARITY = 0;
    public static int DATABIT_LENGTH = 8;
    public static int STOPBIT = 1;
}
