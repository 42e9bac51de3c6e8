/*
 * Integer codes, 0 to 4, that classify a displayed message by severity or purpose.
 */
package log;

public class DisplayMessageType {

    public static final int INFORMATION = 0;

    public static final int TITLE = 1;

    public static final int WARNING = 2;

    public static final int ERROR = 3;

    public static final int DEBUG = 4;
}
