/*
 * Launches the program's main class as a separate JVM for each command-line mode and checks that
 * the mode announces itself on the child's output. Each launch gets a fresh temporary home folder,
 * so one run's settings and logs never meet another's.
 */
package com.milatec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MainTest {

    /** Starts the program in its own process and home folder; true once it prints the line. */
    private static boolean startPrints(String expectedLine, String... arguments) throws Exception {
        // The temporary folder is created inside the current user.home, which is made first if
        // absent, and the child receives that folder as its own user.home.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of(System.getProperty("user.home"))), "main-");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("ProgramData");
        Process process = builder.start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The 20-second deadline is checked only after each line arrives, because readLine
            // blocks until the child prints a line or closes its output.
            long deadline = System.currentTimeMillis() + 20_000;
            String line;
            while (System.currentTimeMillis() < deadline && (line = output.readLine()) != null) {
                if (line.contains(expectedLine)) {
                    return true;
                }
            }
            return false;
        } finally {
            // This runs on every return path, so the child never outlives the check, and it waits
            // up to 10 seconds for the child to exit.
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void serviceAndSerialHelperArgumentsStartTheirModes() throws Exception {
        assertTrue(startPrints("Service mode started without serial-port listeners.", "--service"));

        // The snapshot holds an empty JSON array and reaches the helper mode through the
        // --serial-snapshot argument.
        Path snapshot = Files.createTempFile(Path.of(System.getProperty("user.home")), "serial-snapshot-", ".json");
        Files.writeString(snapshot, "[]");
        assertTrue(startPrints("Serial diagnostics helper started.", "--serial-diagnostics", "--serial-snapshot=" + snapshot));
    }
}
