package TCPIP;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GeneXpert Result Processor Class
 * This class provides methods to clean and process GeneXpert test result data
 */
public class GeneXpertResultProcessorCR {

    /**
     * Main processing method that applies all cleaning operations
     * 
     * @param inputString The raw input string from GeneXpert instrument
     * @return The cleaned and processed string
     */
    public String process(String inputString) {
        if (inputString == null || inputString.isEmpty()) {
            return inputString;
        }
        
        String result = inputString;
        
        // Step 1: Replace ENQ (0x05) with empty string
        result = result.replaceAll("\u0005", "");
        
        // Step 2: Replace ETX (0x03) with empty string
        result = result.replaceAll("\u0003", "");
        
        // Step 3: In each STX segment with two or more ETBs, drop the two characters after the second ETB
        result = processStxEtbSegments(result);
        
        // Step 4: Remove 1 character immediately after STX (0x02)
        result = removeCharAfterStx(result);
        
        // Step 5: Replace ETB (0x17) with empty string
        result = result.replaceAll("\u0017", "");
        
        // Step 6: Replace STX (0x02) with empty string
        result = result.replaceAll("\u0002", "");
        
        // Step 7: Remove empty lines
        result = removeEmptyLines(result);
        
        // Step 8: Merge all non-R| lines together without line separators
        result = mergeNonRLines(result);
        
        return result;
    }

    /**
     * Helper method to remove the first line from a string including the carriage return.
     * 
     * @param input The input string
     * @return String without first line
     */
    private String removeFirstLine(String input) {
        int firstCarriageReturn = input.indexOf('\r');
        
        if (firstCarriageReturn != -1) {
            // Removes the first line and retains everything else
            return input.substring(firstCarriageReturn + 1);
        }
        return input;
    }

    /**
     * Process STX segments: each segment runs from an STX up to the next STX.
     * If a segment contains two or more ETBs, the two characters following
     * the second ETB are removed.
     * 
     * @param input The input string
     * @return The processed string
     */
    private String processStxEtbSegments(String input) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        
        while (i < input.length()) {
            // Look for STX (0x02)
            if (input.charAt(i) == 0x02) {
                // Find the next STX (0x02)
                int endIndex = input.indexOf(0x02, i + 1);
                if (endIndex == -1) {
                    endIndex = input.length();
                }
                
                // Extract content from this STX up to the next STX
                String segment = input.substring(i, endIndex);
                
                // Collect ETB positions in this segment
                List<Integer> etbPositions = new ArrayList<>();
                for (int j = 0; j < segment.length(); j++) {
                    if (segment.charAt(j) == 0x17) {
                        etbPositions.add(j);
                    }
                }
                
                // If there are 2 or more ETBs, remove the two characters
                // directly after the second ETB
                if (etbPositions.size() >= 2) {
                    int secondEtbPos = etbPositions.get(1);
                    if (secondEtbPos + 2 < segment.length()) {
                        segment = segment.substring(0, secondEtbPos + 1) + 
                                  segment.substring(secondEtbPos + 3);
                    }
                }
                
                result.append(segment);
                i = endIndex;
            } else {
                result.append(input.charAt(i));
                i++;
            }
        }
        
        return result.toString();
    }

    /**
     * Remove 1 character immediately after STX character (0x02)
     * 
     * @param input The input string
     * @return String with 1 character removed after each STX
     */
    private String removeCharAfterStx(String input) {
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            
            if (currentChar == 0x02) { // STX
                result.append(currentChar);
                // Skip the next character after STX
                if (i + 1 < input.length()) {
                    i++; // Skip the character immediately after STX
                }
            } else {
                result.append(currentChar);
            }
        }
        
        return result.toString();
    }

    /**
     * Remove empty lines from the text
     * 
     * @param input The input string
     * @return String with empty lines removed
     */
    private String removeEmptyLines(String input) {
        String[] lines = input.split("\r", -1);
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                result.append(lines[i]);
                // Add carriage return if not last line
                if (i < lines.length - 1) {
                    result.append("\r");
                }
            } else if (i < lines.length - 1) {
            }
        }
        
        return result.toString();
    }

    /**
     * Merge all non-R| lines together without line separators
     * This handles continuation of content from previous lines
     * Only processes lines after R|1| line
     * 
     * @param input The input string
     * @return String with non-R| lines merged
     */
    private String mergeNonRLines(String input) {
        String[] lines = input.split("\r", -1);
        StringBuilder result = new StringBuilder();
        boolean foundR1 = false;
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            
            // Before we find R|1|, just add lines as-is
            if (!foundR1) {
                if (line.matches("^R\\|1\\|.*")) {
                    foundR1 = true;
                    result.append(line);
                } else {
                    result.append(line);
                    if (i < lines.length - 1) {
                        result.append("\r");
                    }
                }
                continue;
            }
            
            // After R|1|, merge non-R| lines
            // Check if line starts with R| (new record)
            if (line.matches("^R\\|.*")) {
                // This is a new R| line, add it with a carriage return before it
                result.append("\r").append(line);
            } else {
                // This is a continuation line, merge it without separator
                // Remove any trailing carriage return from result before merging
                if (result.length() > 0 && result.charAt(result.length() - 1) == '\r') {
                    result.deleteCharAt(result.length() - 1);
                }
                result.append(line);
            }
        }
        
        return result.toString();
    }

    // ========== ASTM DUPLICATE REMOVAL METHODS ==========

    /**
     * Clean compact string by removing duplicates within lines.
     * This method processes the entire string, keeping CR line breaks intact.
     * Fixes line-by-line ASTM data that has duplicated R| markers and content.
     * 
     * @param input The raw string with potential duplicates (CR-terminated lines)
     * @return The cleaned string
     */
    public static String cleanMyCompactStringASTM(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        // Step 1: Split string by <CR> to get individual lines
        String[] lines = input.split("\r", -1);
        StringBuilder result = new StringBuilder();
        
        // Step 2: Process each line separately
        for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
            String line = lines[lineIdx];
            
            // Step 3: Apply duplicate removal to this line
            String processedLine = removeDuplicateSectionsInLineASTM(line);
            
            // Step 4: Add processed line to result
            result.append(processedLine);
            
            // Step 5: Add <CR> back if not the last line
            if (lineIdx < lines.length - 1) {
                result.append("\r");
            }
        }
        
        return result.toString();
    }
    
    /**
     * Remove duplicate sections within a single ASTM line.
     * First removes directly repeated substrings, then applies pattern-specific cleanups.
     * 
     * @param line The line to clean
     * @return The cleaned line
     */
    public static String removeDuplicateSectionsInLineASTM(String line) {
        if (line == null || line.isEmpty()) {
            return line;
        }
        
        String result = line;
        int maxIterations = 10;
        int iteration = 0;
        
        // Loop until no more changes or max iterations reached
        boolean changed;
        do {
            changed = false;
            iteration++;
            
            // Try removing duplicates, starting with the longest pattern length
            for (int patternLength = Math.min(200, result.length() / 2); patternLength >= 5; patternLength--) {
                for (int start = 0; start <= result.length() - patternLength * 2; start++) {
                    String pattern1 = result.substring(start, start + patternLength);
                    String pattern2 = result.substring(start + patternLength, start + patternLength * 2);
                    
                    if (pattern1.equals(pattern2) && pattern1.chars().anyMatch(Character::isLetter)) {
                        // Found duplicated text - remove one of the two adjacent copies; a repeat
                        // without letters (a run of empty fields, equal dates) is data and stays
                        result = result.substring(0, start) + 
                                result.substring(start + patternLength);
                        changed = true;
                        break;
                    }
                }
                if (changed) break;
            }
            
            // If no character-level duplicates found, try pattern-specific methods
            if (!changed) {
                String newResult = result;
                
                // Remove duplicate R|number|^designation patterns
                newResult = newResult.replaceAll("(R\\|\\d+\\|\\^[^R|\r]*)\\1", "$1");
                
                // Remove duplicate ^^^name^ patterns
                newResult = newResult.replaceAll("(\\^\\^\\^[^\\^|]+\\^)\\1", "$1");
                
                // Remove duplicate value patterns
                newResult = newResult.replaceAll("(\\|\\^[^|]+\\|\\^\\d+\\.\\d+\\|\\|\\|)\\1", "$1");
                
                // Collapse a repeated R record type at the start of a record (RR| to R|)
                newResult = newResult.replaceAll("(?m)^R{2,}\\|", "R|");
                
                // Remove duplicate Xpert text markers
                newResult = newResult.replaceAll("(\\^Xpert MTB-RIFv4\\^)\\1", "$1");
                
                if (!newResult.equals(result)) {
                    result = newResult;
                    changed = true;
                }
            }
            
        } while (changed && iteration < maxIterations);
        
        return result;
    }

    /**
     * Remove leading duplicate R| sections from ASTM test results.
     * Each line is reduced to the part starting at its first R|number| marker
     * when an earlier R| occurs before that marker.
     * 
     * This handles cases where data is duplicated with leading junk like:
     * "8:11:1T6^...R|1|^^^...keep this"
     * "3:17:1T6^...R|1|...keep this"
     * 
     * @param input The data containing just the astm data
     * @return The cleaned data, lines joined by LF and trimmed
     */
    public static String removeLeadingDuplicateRSections(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        String[] lines = input.split("\\r?\\n");
        StringBuilder result = new StringBuilder();
        
        System.out.println("=".repeat(80));
        System.out.println("PROCESSING LINES - Keeping trailing sections");
        System.out.println("=".repeat(80));
        
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            
            // Process this line
            String processedLine = keepTrailingSection(line);
            
            result.append(processedLine).append("\n");
        }
        
        return result.toString().trim();
    }
    
    /**
     * Keep only the section starting at the first R|number| marker,
     * if the text before it contains an R|.
     * Handles patterns like:
     * - "junkR|xR|1|data_keep_this"
     * - "R|1|data" (no duplicate - kept as is)
     * 
     * @param line The line to process
     * @return The line with leading duplicate removed
     */
    private static String keepTrailingSection(String line) {
        // Pattern: shortest leading text, then R|number|, then to end of line
        // This captures: (leading_junk)(R|number|...)
        Pattern pattern = Pattern.compile("^(.*?)(R\\|\\d+\\|.*)$");
        Matcher matcher = pattern.matcher(line);
        
        if (matcher.find()) {
            String leading = matcher.group(1);
            String trailing = matcher.group(2);
            
            // If the leading text contains an R|
            if (leading.contains("R|")) {
                System.out.println("\n[DUPLICATE FOUND]");
                System.out.println("  Original: " + truncate(line, 100));
                System.out.println("  Removing leading: " + truncate(leading, 80));
                System.out.println("  Keeping trailing: " + truncate(trailing, 80));
                
                // Return only the trailing section
                return trailing;
            }
        }
        
        // No leading duplicate found, or no R| pattern - return as is
        return line;
    }

    /**
     * Remove Leading R|x| duplicates: Keep only the LAST R|x| section in each line.
     * Processes line-by-line and detects duplicates via regex pattern matching.
     * 
     * @param input The original data line containing now only the ASTM data
     * @return The cleaned data with leading duplicate R|x| sections removed
     */
    public static String keepLastRSection(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        String[] lines = input.split("\\r?\\n");
        StringBuilder result = new StringBuilder();
        
        System.out.println("=".repeat(80));
        System.out.println("PROCESSING - Keeping LAST R| section in each line");
        System.out.println("=".repeat(80));
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            
            // Process this line
            String processedLine = keepLastRMarker(line);
            
            result.append(processedLine).append("\n");
        }
        
        return result.toString().trim();
    }
    
    /**
     * Keep only the last R|x| marker section in a line.
     * Detects patterns like: "R|1434|data...R|1|^^^...data..."
     * Keeps only the last "R|1|^^^..." section and removes earlier duplicates.
     * 
     * @param line The line to process
     * @return The line with only the last R|x| section kept
     */
    private static String keepLastRMarker(String line) {
        // Regex pattern: R| followed by digits and |, then any characters up to the next R|digits| or end of line
        Pattern pattern = Pattern.compile("R\\|\\d+\\|(?:[^R]|R(?!\\|\\d+\\|))*+");
        Matcher matcher = pattern.matcher(line);
        
        String lastMatch = null;
        int lastStart = -1;
        
        // Find all matches and keep only the last one
        while (matcher.find()) {
            lastMatch = matcher.group();
            lastStart = matcher.start();
        }
        
        // If the last R|x| section does not start the line
        if (lastMatch != null && lastStart > 0) {
            // Text before the last R|x| section
            String beforeLast = line.substring(0, lastStart);
            
            // If there's an R| in beforeLast, it means we have duplicates
            if (beforeLast.contains("R|")) {
                System.out.println("\n[DUPLICATE FOUND]");
                System.out.println("  Original: " + truncate(line, 100));
                System.out.println("  Keeping only: " + truncate(lastMatch, 80));
                
                // Return only the last match (removes all earlier duplicates)
                return lastMatch;
            }
        }
        
        return line;
    }

    /**
     * Keep only from the LAST R| marker in each line (newline-delimited).
     * This is a simpler, more direct approach for newline-separated data.
     * 
     * @param input The original data line containing concatenated ASTM messages
     * @return The cleaned data with the last R| started message
     */
    public static String keepFromLastRMarker(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        String[] lines = input.split("\\n");
        StringBuilder result = new StringBuilder();
        
        System.out.println("=".repeat(80));
        System.out.println("PROCESSING - Keeping from LAST R| marker in each line");
        System.out.println("=".repeat(80));
        
        int lineNum = 0;
        for (String line : lines) {
            lineNum++;
            
            // Find the LAST occurrence of "R|" in the line
            int lastRIndex = line.lastIndexOf("R|");
            
            if (lastRIndex > 0) {
                // Duplicates exist only if the first "R|" is not the last one
                int firstRIndex = line.indexOf("R|");
                
                if (firstRIndex != lastRIndex) {
                    // We have duplicates: keep only from the LAST R|
                    String cleaned = line.substring(lastRIndex);
                    System.out.println("\n[LINE " + lineNum + "] Duplicate detected:");
                    System.out.println("  Original: " + truncate(line, 120));
                    System.out.println("  Cleaned:  " + truncate(cleaned, 120));
                    result.append(cleaned).append("\n");
                } else {
                    // Only one R|, keep as-is
                    result.append(line).append("\n");
                }
            } else {
                // No R| found, or it starts the line - keep line as-is
                result.append(line).append("\n");
            }
        }
        
        return result.toString().trim();
    }
    
    /**
     * Helper method to truncate long strings for display.
     * 
     * @param str The string to truncate
     * @param maxLength Maximum length to display
     * @return Truncated string with ellipsis if needed
     */
    private static String truncate(String str, int maxLength) {
        if (str == null) return "null";
        if (str.length() <= maxLength) return str;
        return str.substring(0, maxLength) + "...";
    }
}
