/*
 * Formats each message with a timestamp and a level name, then sends it three ways: errors go to
 * standard error and all other levels to standard output, every line is appended to a log file in
 * the runtime's shared directory, and the line goes to an optional window sink. The sink is kept
 * in a volatile field and read once per call. File appends are serialized by the class-level lock
 * that logger also goes through.
 */
package log;

import com.milatec.AnalyzerRuntime;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BiConsumer;

/**
 * Program log. Every line goes to standard output and to the program log file in the runtime's
 * shared directory; the main window, when there is one, receives the same lines through its
 * registered sink. Called from every thread; never throws.
 */
public class AddToDisplay {

    private static final String LOG_FILE_NAME = "analyzer-interface.log";
    private static final String[] LEVEL_NAMES = {"INFORMATION", "TITLE", "WARNING", "ERROR", "DEBUG"};
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static volatile BiConsumer<String, Integer> windowSink;

    /**
     * Lets the main window receive every displayed line with its level.
     *
     * @param sink receiver of (line, level), or null to stop
     */
    public static void setWindowSink(BiConsumer<String, Integer> sink) {
        windowSink = sink;
    }

    public static void Display(String message, int level) {
        // Levels outside 0..4, for example 7 or -1, are replaced by DisplayMessageType.INFORMATION
        // before LEVEL_NAMES is indexed.
        int type = (level >= 0 && level < LEVEL_NAMES.length) ? level : DisplayMessageType.INFORMATION;
        String line = LocalDateTime.now().format(TIMESTAMP) + " [" + LEVEL_NAMES[type] + "] " + message;
        PrintStream out = type == DisplayMessageType.ERROR ? System.err : System.out;
        out.println(line);
        appendToLogFile(line);
        // Copying the field to a local means a sink cleared by another thread after the null check
        // still cannot cause a NullPointerException.
        BiConsumer<String, Integer> sink = windowSink;
        if (sink != null) {
            try {
                sink.accept(line, type);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Appends one line to the program log file; a failure to write is ignored.
     */
    static synchronized void appendToLogFile(String line) {
        try {
            Path directory = AnalyzerRuntime.resolveSharedDirectory();
            // The directory is created again on each call if it is missing, so removing it while
            // running does not stop logging.
            Files.createDirectories(directory);
            Files.writeString(directory.resolve(LOG_FILE_NAME), line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
