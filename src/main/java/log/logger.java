/*
 * Adds timestamped entries directly to the program log file through AddToDisplay.appendToLogFile,
 * skipping the console and the window; stack traces are also printed to standard error.
 */
package log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes plain messages and stack traces to the program log that AddToDisplay keeps.
 */
public class logger {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void Logger(String message) {
        AddToDisplay.appendToLogFile(LocalDateTime.now().format(TIMESTAMP) + " " + message);
    }

    public static void PrintStackTrace(Throwable throwable) {
        // A null throwable is silently ignored rather than logged.
        if (throwable == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        System.err.print(trace);
        Logger(trace.toString());
    }
}
