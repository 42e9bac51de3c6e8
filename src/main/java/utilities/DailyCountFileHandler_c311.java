/*
 * Tracks two kinds of progress. One is a daily binary counter like the sibling handlers. The other
 * is a tab-separated text file mapping each result file's absolute path to a processed count.
 * Path-keyed methods are synchronized and re-read the whole state file on every call, so the disk
 * file is the only record. Each save rewrites all lines. Clearing deletes both files.
 */
package utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyCountFileHandler_c311 {

    /**
     * A relative name, so it resolves against the working directory like the daily file.
     */
    private static final String SEGMENT_STATE_FILE = "cobas_c311_segment_state.dat";

    private static String getDailyFilename() {
        // The date follows the prefix directly with no separator.
        return "LIS_Int_Log_c_3_1__1" + LocalDate.now().format(DateTimeFormatter.ISO_DATE) + ".dat";
    }

    public static void saveCount(int count) {
        String filename = getDailyFilename();
        try (DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(
                        new FileOutputStream(filename)))) {
            dos.writeInt(count);
        } catch (IOException e) {
            System.err.println("Error saving count: " + e.getMessage());
        }
    }

    public static int loadCount() {
        String filename = getDailyFilename();

        if (!Files.exists(Paths.get(filename))) {
            return 0;
        }

        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(filename)))) {
            return dis.readInt();
        } catch (IOException e) {
            System.err.println("Error loading count: " + e.getMessage());
            return 0;
        }

    }

    public static int loadCountForDate(LocalDate date) {
        String filename = "LIS_Int_Log_c_3_1__1" + date.format(DateTimeFormatter.ISO_DATE) + ".dat";

        if (!Files.exists(Paths.get(filename))) {
            return 0;
        }

        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(filename)))) {
            return dis.readInt();
        } catch (IOException e) {
            System.err.println("Error loading count: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns 0 both for null and for a path never saved. Use hasStoredCount to tell a stored zero
     * from a missing entry.
     */
    public static synchronized int loadCount(Path resultFile) {
        if (resultFile == null) {
            return 0;
        }

        return loadSegmentState().getOrDefault(normalize(resultFile), 0);
    }

    public static synchronized boolean hasStoredCount(Path resultFile) {
        return resultFile != null
                && loadSegmentState().containsKey(normalize(resultFile));
    }

    /**
     * Performs a read-modify-write of the whole state under the class lock, so concurrent saves in
     * this JVM do not drop each other's entries. Negative counts are stored as 0 and a null path
     * is ignored. HashMap order makes the line order arbitrary.
     */
    public static synchronized void saveCount(Path resultFile, int count) {
        if (resultFile == null) {
            return;
        }

        Map<String, Integer> state = loadSegmentState();
        state.put(normalize(resultFile), Math.max(0, count));
        List<String> lines = new ArrayList<>();
        state.forEach((path, processed) -> lines.add(path + "\t" + processed));

        // TRUNCATE_EXISTING ensures no bytes of a longer previous version remain after the
        // rewrite.
        try {
            Files.write(
                    Paths.get(SEGMENT_STATE_FILE),
                    lines,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            System.err.println("Error saving Cobas c311 file progress: " + e.getMessage());
        }
    }

    /**
     * Each line splits at its first tab into path and count, for example "/data/run.txt\t12"
     * becomes key "/data/run.txt" with value 12. Lines without a tab are skipped. A non-numeric
     * count throws, and the broad catch keeps only the entries parsed before that line.
     */
    private static Map<String, Integer> loadSegmentState() {
        Map<String, Integer> state = new HashMap<>();
        Path stateFile = Paths.get(SEGMENT_STATE_FILE);

        if (!Files.exists(stateFile)) {
            return state;
        }

        try {
            for (String line : Files.readAllLines(stateFile)) {
                String[] parts = line.split("\t", 2);

                if (parts.length == 2) {
                    state.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading Cobas c311 file progress: " + e.getMessage());
        }

        return state;
    }

    /**
     * Absolute and normalized, so "a/../b.txt" and "b.txt" under the same working directory map to
     * one key.
     */
    private static String normalize(Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * Removes today's counter and every per-file entry, so all result files then count as
     * unprocessed. If the first delete throws, the second is skipped.
     */
    public static void clearTodayCount() {

        try {
            Files.deleteIfExists(Paths.get(getDailyFilename()));
            Files.deleteIfExists(Paths.get(SEGMENT_STATE_FILE));
        } catch (IOException e) {
            System.err.println("Error clearing count: " + e.getMessage());
        }

    }

}
