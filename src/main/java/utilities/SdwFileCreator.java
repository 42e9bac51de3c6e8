package utilities;

import dbConnection.H2Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

/**
 * Utility class for creating SDW files with date-based names
 * This class can be called from anywhere in the application
 */
public class SdwFileCreator {
    
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String LOG_FILE = "LIS_SDW_date_log.dat";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    
    /**
     * Creates the Humastar 200 input worklist SDW file once per day,
     * logging today's date (yyyy-MM-dd) to LIS_SDW_date_log.dat
     */

    public static void createSDWFile_TodaysDate() {

        // Returns quietly when no machine or folder is configured, unlike the no-argument overload
        // below, which throws.
        H2Connection h2Connection = new H2Connection();
        Machines machine = h2Connection.returnHumastar();
        if (machine == null || machine.getFilePath() == null || machine.getFilePath().isEmpty()) {
            return;
        }
        
        try {
            
            LocalDate today = LocalDate.now();
            String todayFilename = today.format(DATE_FORMATTER);
            
            // The date is logged only after the file is written, so a failed write is tried
            // again on the next call that day.
            if(!isDateAlreadyLogged(todayFilename) ) {
                createHumastar200InputWorklistFile(machine.getFilePath());
                logDateToFile(todayFilename);
            } else {
                System.out.println("Date '" + todayFilename + "' is already logged. No action taken.");
            }
            
        } catch (Exception e) {
            // Failures are printed and not rethrown, so callers never see them.
            System.err.println("Error logging date: " + e.getMessage());
        }

    }
    
    /**
     * Throws IOException when the machine or its folder path is missing or blank.
     */
    public static String createHumastar200InputWorklistFile() throws IOException {
        H2Connection h2Connection = new H2Connection();
        Machines machine = h2Connection.returnHumastar();
        if (machine == null || machine.getFilePath() == null || machine.getFilePath().isBlank()) {
            throw new IOException("Humastar 200 folder path is not configured.");
        }
        return createHumastar200InputWorklistFile(machine.getFilePath());
    }

    /**
     * The name carries only the day, so a second call on the same day replaces that day's file.
     */
    public static String createHumastar200InputWorklistFile(String outputWorklistFolder) throws IOException {
        Path inputWorklistFolder = resolveHumastar200InputWorklistFolder(outputWorklistFolder);
        Files.createDirectories(inputWorklistFolder);
        return createDatedSdwFile(inputWorklistFolder.toString(), "withPrefix");
    }

    public static Path resolveHumastar200InputWorklistFolder(String outputWorklistFolder) throws IOException {
        return resolveInputWorklistFolder(outputWorklistFolder);
    }
    
    /**
     * Checks if a date has already been logged
     */
    private static boolean isDateAlreadyLogged(String date) {
        // No log file means no date has been logged yet.
        File logFile = new File(LOG_FILE);
        
        if (!logFile.exists()) {
            return false;
        }
        
        try {
            List<String> lines = Files.readAllLines(Paths.get(LOG_FILE));
            // Needs an exact whole-line match. The log is truncated on every write, so it only
            // ever holds the last logged date.
            return lines.contains(date);
        } catch (IOException e) {
            System.err.println("Error reading log file: " + e.getMessage());
            // A read error counts as not logged, so the file may be created again.
            return false;
        }
    }
    
    /**
     * Logs the date to the log file
     */
    private static void logDateToFile(String date) {
        try {
            // TRUNCATE_EXISTING keeps a single line. Write errors are only printed, so today stays
            // unlogged and the next call creates the file again.
            Files.writeString(Paths.get(LOG_FILE), 
                    date + System.lineSeparator(), 
                    StandardOpenOption.CREATE, 
                    StandardOpenOption.TRUNCATE_EXISTING);
            System.out.println("Successfully logged date: " + date);
        } catch (IOException e) {
            System.err.println("Error writing to log file: " + e.getMessage());
        }
    }
    
    /**
     * Creates a SDW file with date and time based filename
     * @param targetFolder The folder where the file should be created
     * @return The full path of the created file
     * @throws IOException if file creation fails
     */
    public static String createDatedSdwFile(String targetFolder) throws IOException {
        // The name has one-second resolution. Two calls in the same second get the same name, and
        // FileOutputStream truncates, so the later call overwrites.
        String fileName = generateDateFilename();
        
        // Create target directory if it doesn't exist
        Path directory = Paths.get(targetFolder);
        if (!Files.exists(directory)) {
            Files.createDirectories(directory);
        }
        
        // Create the file path
        Path filePath = directory.resolve(fileName);
        
        // Create the file with the binary content
        byte[] fileContent = getSdwBinaryContent();
        
        try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
            fos.write(fileContent);
        }
        
        System.out.println("SDW file created: " + filePath.toAbsolutePath());
        return filePath.toAbsolutePath().toString();
    }
    
    /**
     * Generates filename based on current date and time
     * Format: yyyyMMdd_HHmmss.sdw
     */
    private static String generateDateFilename() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = dateFormat.format(new Date());
        return dateString + ".sdw";
    }
    
    /**
     * Replaces the given ending of a string with a new ending
     * @param original The original string
     * @param endingToReplace The ending to be replaced
     * @param newEnding The new ending to replace it with
     * @return The modified string, or the original if it does not end with endingToReplace or any argument is null
     */
    public static String replaceEnding(String original, String endingToReplace, String newEnding) {
        if (original == null || endingToReplace == null || newEnding == null) {
            return original;
        }

        if (original.endsWith(endingToReplace)) {
            // replaceEnding("a.txt", ".txt", ".sdw") returns "a.sdw".
            return original.substring(0, original.length() - endingToReplace.length()) + newEnding;
        }

        return original;
    }

    // The input worklist folder sits next to the configured output worklist folder
    private static Path resolveInputWorklistFolder(String outputWorklistFolder) throws IOException {
        if (outputWorklistFolder == null || outputWorklistFolder.isBlank()) {
            throw new IOException("Output Worklist folder path is empty.");
        }

        // normalize removes "." and ".." before getParent. For example, "/lab/Output" becomes
        // "/lab/Input Worklist". A root, or a single-name relative path, has no parent and throws.
        Path configuredFolder = Paths.get(outputWorklistFolder).normalize();
        Path parentFolder = configuredFolder.getParent();
        if (parentFolder == null) {
            throw new IOException("Unable to resolve parent folder for the configured Humastar folder.");
        }

        return parentFolder.resolve("Input Worklist");
    }
    
    /**
     * Generates filename based on current date with prefix
     * Format: Worklist__yyyy-MM-dd.sdw
     */
    private static String generateDateFilenameWithPrefix() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(new Date());
        return "Worklist__" + dateString + ".sdw";
    }
    
    /**
     * Returns the binary content for the SDW file
     * This is the raw binary data that should be written to the file
     */
    private static byte[] getSdwBinaryContent() {
        // Written verbatim as the whole file. A new array is returned on each call.
        return new byte[] {
            0x01, 0x00, 
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
            0x01, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x0C, 0x53, 0x79, 0x73, 0x74, 0x65, 0x6D, 
            0x2E, 0x49, 0x6E, 0x74, 0x33, 0x32, 0x01, 0x00, 0x00, 0x00, 0x6D, 0x5F, 0x76, 0x61, 
            0x6C, 0x75, 0x65, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00, 0x0D, 0x01, 0x00, 
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x01, 0x00, 0x00, 0x00, 0x0C, 0x02, 0x00, 0x42, 
            0x45, 0x64, 0x69, 0x66, 0x2E, 0x53, 0x70, 0x68, 0x65, 0x72, 0x61, 0x2C, 0x20, 0x56, 
            0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x3D, 0x31, 0x2E, 0x30, 0x2E, 0x30, 0x2E, 0x30, 
            0x2C, 0x20, 0x43, 0x75, 0x6C, 0x74, 0x75, 0x72, 0x65, 0x3D, 0x6E, 0x65, 0x75, 0x74, 
            0x72, 0x61, 0x6C, 0x2C, 0x20, 0x50, 0x75, 0x62, 0x6C, 0x69, 0x63, 0x4B, 0x65, 0x79, 
            0x54, 0x6F, 0x6B, 0x65, 0x6E, 0x3D, 0x6E, 0x75, 0x6C, 0x6C, 0x04, 0x01, 0x00, -126, 
            0x01, 0x53, 0x79, 0x73, 0x74, 0x65, 0x6D, 0x2E, 0x43, 0x6F, 0x6C, 0x6C, 0x65, 0x63, 
            0x74, 0x69, 0x6F, 0x6E, 0x73, 0x2E, 0x47, 0x65, 0x6E, 0x65, 0x72, 0x69, 0x63, 0x2E, 
            0x4C, 0x69, 0x73, 0x74, 0x60, 0x31, 0x5B, 0x5B, 0x45, 0x64, 0x69, 0x66, 0x2E, 0x53, 
            0x70, 0x68, 0x65, 0x72, 0x61, 0x2E, 0x47, 0x65, 0x6E, 0x65, 0x72, 0x69, 0x63, 0x53, 
            0x61, 0x6D, 0x70, 0x6C, 0x65, 0x2C, 0x20, 0x45, 0x64, 0x69, 0x66, 0x2E, 0x53, 0x70, 
            0x68, 0x65, 0x72, 0x61, 0x2C, 0x20, 0x56, 0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x3D, 
            0x31, 0x2E, 0x30, 0x2E, 0x30, 0x2E, 0x30, 0x2C, 0x20, 0x43, 0x75, 0x6C, 0x74, 0x75, 
            0x72, 0x65, 0x3D, 0x6E, 0x65, 0x75, 0x74, 0x72, 0x61, 0x6C, 0x2C, 0x20, 0x50, 0x75, 
            0x62, 0x6C, 0x69, 0x63, 0x4B, 0x65, 0x79, 0x54, 0x6F, 0x6B, 0x65, 0x6E, 0x3D, 0x6E, 
            0x75, 0x6C, 0x6C, 0x5D, 0x5D, 0x03, 0x00, 0x06, 0x5F, 0x69, 0x74, 0x65, 0x6D, 0x73, 
            0x05, 0x5F, 0x73, 0x69, 0x7A, 0x65, 0x08, 0x5F, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6F, 
            0x6E, 0x04, 0x00, 0x1B, 0x45, 0x64, 0x69, 0x66, 0x2E, 0x53, 0x70, 0x68, 0x65, 0x72, 
            0x61, 0x2E, 0x47, 0x65, 0x6E, 0x65, 0x72, 0x69, 0x63, 0x53, 0x61, 0x6D, 0x70, 0x6C, 
            0x65, 0x5B, 0x5D, 0x02, 0x00, 0x08, 0x08, 0x09, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 
            0x00, 0x03, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x04, 0x19, 0x45, 0x64, 0x69, 0x66, 
            0x2E, 0x53, 0x70, 0x68, 0x65, 0x72, 0x61, 0x2E, 0x47, 0x65, 0x6E, 0x65, 0x72, 0x69, 
            0x63, 0x53, 0x61, 0x6D, 0x70, 0x6C, 0x65, 0x02, 0x00, 0x0D, 0x01, 0x00, 
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x01, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x0C, 
            0x53, 0x79, 0x73, 0x74, 0x65, 0x6D, 0x2E, 0x49, 0x6E, 0x74, 0x33, 0x32, 0x01, 0x00, 
            0x00, 0x00, 0x6D, 0x5F, 0x76, 0x61, 0x6C, 0x75, 0x65, 0x00, 0x08
        };
    }
    
    /**
     * Creates a SDW file with a date based filename
     * @param targetFolder The folder where the file should be created
     * @param filenamePattern "withPrefix" for Worklist__yyyy-MM-dd.sdw, anything else for yyyyMMdd_HHmmss.sdw
     * @return The full path of the created file
     * @throws IOException if file creation fails
     */
    public static String createDatedSdwFile(String targetFolder, String filenamePattern) throws IOException {
        String fileName;
        
        // Any other value, null included, gives the timestamped name.
        if ("withPrefix".equals(filenamePattern)) {
            fileName = generateDateFilenameWithPrefix();
        } else {
            fileName = generateDateFilename();
        }
        
        // Create target directory if it doesn't exist
        Path directory = Paths.get(targetFolder);
        if (!Files.exists(directory)) {
            Files.createDirectories(directory);
        }
        
        // Create the file path
        Path filePath = directory.resolve(fileName);
        
        // Create the file with the binary content
        byte[] fileContent = getSdwBinaryContent();
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(filePath, fileContent);
        
        System.out.println("SDW file created: " + filePath.toAbsolutePath());
        return filePath.toAbsolutePath().toString();
    }

}
