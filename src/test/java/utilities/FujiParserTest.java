/*
 * Runs FujiParser's main with no arguments while capturing standard output, then checks the
 * printed sample header, two analyte lines with their ranges and flags, and the total line count.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FujiParserTest {

    @Test
    void mainPrintsTheSampleAndEachAnalyteOfItsRecord() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            FujiParser.main(new String[0]);
        } finally {
            // Restored in finally so that a failing main never leaves later tests printing into
            // the buffer.
            System.setOut(stdout);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.startsWith("Sample ID: 15 Patient: TESTNAME"), out);
        assertTrue(out.contains("ALT-PS = 79 U/l (0-37) H"), out);
        assertTrue(out.contains("ALP-PS = 8 U/l (46-306) @"), out);
        assertTrue(out.lines().count() == 11, out);
    }
}
