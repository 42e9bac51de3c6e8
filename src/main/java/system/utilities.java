/*
 * Formats the current local date and time with a pattern chosen by the caller; an invalid pattern
 * makes ofPattern throw IllegalArgumentException.
 */
package system;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class utilities {

    /**
     * @param pattern a DateTimeFormatter pattern, e.g. "yyyy"
     * @return the current date and time in that pattern
     */
    public static String getSystemDate(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
