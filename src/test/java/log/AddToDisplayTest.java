/*
 * Checks that AddToDisplay sends each line both to the window sink and to the log file under
 * user.home. The sink receives the level and a timestamped level name, while
 * logger.PrintStackTrace reaches only the file, which is why two lines are shown for three calls.
 */
package log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddToDisplayTest {

    @Test
    void linesReachTheLogFileAndTheWindowWithTheirLevelName() throws Exception {
        List<String> shown = new ArrayList<>();
        AddToDisplay.setWindowSink((line, level) -> shown.add(level + " " + line));
        try {
            AddToDisplay.Display("Result checker error: boom", 3);
            // Null text is shown as "null", and the unknown level 42 reaches the sink as 0, named
            // INFORMATION.
            AddToDisplay.Display(null, 42);
            logger.PrintStackTrace(new IllegalStateException("trace me"));
        } finally {
            AddToDisplay.setWindowSink(null);
        }
        assertEquals(2, shown.size());
        // A shown line is the date, the time to the second, the level name in brackets, then the
        // text.
        assertTrue(shown.get(0).matches("3 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[ERROR] Result checker error: boom"));
        assertTrue(shown.get(1).startsWith("0 ") && shown.get(1).endsWith("[INFORMATION] null"));
        String log = Files.readString(Path.of(System.getProperty("user.home"), ".analyzer-interface", "analyzer-interface.log"));
        assertTrue(log.contains("[ERROR] Result checker error: boom"));
        assertTrue(log.contains("java.lang.IllegalStateException: trace me"));
    }
}
