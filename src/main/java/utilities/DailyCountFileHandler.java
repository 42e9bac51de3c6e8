/*
 * Stores one integer counter per calendar day in a small binary file in the working directory. The
 * file is named by this class's prefix plus the ISO date. Saving overwrites the file and loading
 * reads it back, with a missing or unreadable file counting as zero. Clearing deletes today's
 * file. Errors go to stderr and are never thrown.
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
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DailyCountFileHandler {

    /**
     * Uses the local system date, so a new file begins after local midnight. The path is relative
     * to the working directory.
     */
    private static String getDailyFilename() {
        return "LIS_Int_Log_Cobas_" + LocalDate.now().format(DateTimeFormatter.ISO_DATE) + ".dat";
    }

    /**
     * Writes exactly four big-endian bytes and replaces any earlier content, because
     * FileOutputStream truncates the file on open.
     */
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

    /**
     * A missing file returns 0 without touching disk. A file shorter than four bytes raises
     * EOFException, which is printed and also yields 0.
     */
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

    /**
     * Same lookup as loadCount but for any given date, so callers can read earlier days' totals
     * from files left on disk.
     */
    public static int loadCountForDate(LocalDate date) {
        String filename = "LIS_Int_Log_Cobas_" + date.format(DateTimeFormatter.ISO_DATE) + ".dat";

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

    public static void clearTodayCount() {

        try {
            Files.deleteIfExists(Paths.get(getDailyFilename()));
        } catch (IOException e) {
            System.err.println("Error clearing count: " + e.getMessage());
        }

    }

}
