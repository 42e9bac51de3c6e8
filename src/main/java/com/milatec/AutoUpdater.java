/*
 * Periodically looks for a newer installer and, when one is found, installs it and shuts the
 * application down. It fetches an HTML page, picks the highest-versioned installer link on an
 * approved HTTPS host, and compares that version with the one in the bundled properties. If the
 * link is newer, it downloads and validates the file in the temp directory, launches it with
 * silent-install arguments pointing at the current install folder, and exits the JVM. It only runs
 * when launched as a packaged .exe, and one daemon thread repeats the check every six hours. Every
 * failure is written to a log file in the user's home instead of being thrown.
 */
package com.milatec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AutoUpdater {

    private static final Pattern INSTALLER_LINK = Pattern.compile(
            "href=[\\\"'](https?://[^\\\"']*/AnalyzerInterfaceInstaller-(\\d+\\.\\d+\\.\\d+)\\.exe)[\\\"']",
            Pattern.CASE_INSENSITIVE);
    /**
     * Set once by the first successful call and never reset, so at most one updater thread exists
     * per JVM.
     */
    private static final AtomicBoolean CHECK_STARTED = new AtomicBoolean();
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Covers the whole installer download, while the page request uses its own 30-second limit.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(10);
    private static final Duration CHECK_INTERVAL = Duration.ofHours(6);

    private AutoUpdater() {
    }

    /**
     * Returns at once unless running as a packaged executable and this is the first call.
     * compareAndSet makes the test-and-set atomic, so concurrent callers start only one thread.
     */
    static void checkForUpdatesInBackground() {
        if (!isPackagedApplication() || !CHECK_STARTED.compareAndSet(false, true)) {
            return;
        }

        Thread updateThread = new Thread(() -> {
            // The first check runs immediately, then once per CHECK_INTERVAL. The loop ends only
            // when an interrupt arrives, because the catch re-sets the interrupted flag that this
            // condition reads.
            while (!Thread.currentThread().isInterrupted()) {
                checkAndInstall();

                try {
                    Thread.sleep(CHECK_INTERVAL.toMillis());
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "analyzer-auto-updater");
        // A daemon thread never keeps the JVM alive after the application's other non-daemon
        // threads finish.
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * Runs one full cycle: fetch the page, choose a candidate, download, launch and exit. Any
     * exception ends only this attempt with a single log line, and the loop tries again later.
     * This includes a missing update.page.url, which yields null, so trim throws.
     */
    private static void checkAndInstall() {
        try {
            Properties properties = loadProperties();
            // A missing version defaults to 0.0.0, so any matching installer counts as newer.
            String currentVersion = properties.getProperty("application.version", "0.0.0").trim();
            URI pageUri = URI.create(properties.getProperty("update.page.url").trim());
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest pageRequest = HttpRequest.newBuilder(pageUri)
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "MilaTec/" + currentVersion)
                    .GET()
                    .build();
            HttpResponse<String> pageResponse = client.send(
                    pageRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Any status other than exactly 200 is logged and the body is not parsed.
            if (pageResponse.statusCode() != 200) {
                log("Update page returned HTTP " + pageResponse.statusCode());
                return;
            }

            UpdateCandidate candidate = findNewestInstaller(pageResponse.body());

            // Equal or older versions are ignored. Example: candidate 1.4.2 against current 1.4.10
            // compares 2 with 10 numerically, so no update happens.
            if (candidate == null || compareVersions(candidate.version, currentVersion) <= 0) {
                return;
            }

            Path installer = downloadInstaller(client, candidate);
            Path installDir = findInstallDirectory();
            log("Installing update " + candidate.version + " from " + candidate.uri);

            // The installer receives silent and restart flags plus the launcher's folder, and runs
            // from its download directory. start() does not wait for it.
            new ProcessBuilder(
                    installer.toString(),
                    "--silent",
                    "--restart",
                    "--install-dir",
                    installDir.toString())
                    .directory(installer.getParent().toFile())
                    .start();

            // Terminates the whole application right after the installer process starts. If
            // start() throws, this line is skipped, the catch logs the failure and the application
            // keeps running.
            System.exit(0);
        } catch (Exception exception) {
            log("Update check failed: " + exception.getMessage());
        }
    }

    /**
     * Walks every regex match and keeps the highest version whose URL parses and passes the scheme
     * and host check; other links are skipped. Returns null when none qualify. On equal versions
     * the earlier link is kept, since only a strictly greater version replaces it.
     */
    private static UpdateCandidate findNewestInstaller(String html) {
        Matcher matcher = INSTALLER_LINK.matcher(html);
        UpdateCandidate newest = null;

        while (matcher.find()) {
            String version = matcher.group(2);
            URI uri;

            try {
                uri = URI.create(matcher.group(1));
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // The scheme and host must match exactly, ignoring case, so a plain http link or any
            // other host is rejected even though the regex matched it.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"updates.example".equalsIgnoreCase(uri.getHost())) {
                continue;
            }

            if (newest == null || compareVersions(version, newest.version) > 0) {
                newest = new UpdateCandidate(version, uri);
            }
        }

        return newest;
    }

    /**
     * Downloads into a .part file and deletes it on each failed check: a non-200 status, fewer
     * than 1,048,576 bytes, or missing MZ leading bytes. Only a file that passes all three is
     * renamed to the final name, replacing any earlier download of the same version.
     */
    private static Path downloadInstaller(HttpClient client, UpdateCandidate candidate)
            throws IOException, InterruptedException {
        Path updateDir = Path.of(System.getProperty("java.io.tmpdir"), "MilaTecUpdates");
        Files.createDirectories(updateDir);

        Path partial = updateDir.resolve("MilaTecInstaller-" + candidate.version + ".exe.part");
        Path completed = updateDir.resolve("MilaTecInstaller-" + candidate.version + ".exe");
        // Removes a leftover partial file from an earlier interrupted attempt before the body
        // handler writes a fresh one.
        Files.deleteIfExists(partial);

        HttpRequest request = HttpRequest.newBuilder(candidate.uri)
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", "MilaTec AutoUpdater")
                .GET()
                .build();
        HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(partial));

        if (response.statusCode() != 200) {
            Files.deleteIfExists(partial);
            throw new IOException("Installer download returned HTTP " + response.statusCode());
        }

        if (Files.size(partial) < 1_048_576L) {
            Files.deleteIfExists(partial);
            throw new IOException("Downloaded installer is unexpectedly small");
        }

        // A Windows executable starts with the bytes 'M' and 'Z'. A read returning fewer than two
        // bytes is rejected as well.
        byte[] header = new byte[2];
        try (var input = Files.newInputStream(partial)) {
            if (input.read(header) != 2 || header[0] != 'M' || header[1] != 'Z') {
                Files.deleteIfExists(partial);
                throw new IOException("Downloaded file is not a Windows executable");
            }
        }

        Files.move(partial, completed, StandardCopyOption.REPLACE_EXISTING);
        return completed;
    }

    /**
     * Prefers the folder containing the launcher named in jpackage.app-path. Falls back to the
     * working directory when that property is blank or its path has no parent.
     */
    private static Path findInstallDirectory() {
        String appPath = System.getProperty("jpackage.app-path", "").trim();

        if (!appPath.isEmpty()) {
            Path launcher = Path.of(appPath).toAbsolutePath().normalize();

            if (launcher.getParent() != null) {
                return launcher.getParent();
            }
        }

        return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    private static boolean isPackagedApplication() {
        // True only when jpackage.app-path is set and ends in .exe, ignoring case. When unset, the
        // empty default makes this false.
        return System.getProperty("jpackage.app-path", "").toLowerCase().endsWith(".exe");
    }

    /**
     * Reads analyzer-interface.properties from the classpath root. A missing resource becomes an
     * IOException, so the caller logs it and skips this round.
     */
    private static Properties loadProperties() throws IOException {
        Properties properties = new Properties();

        try (InputStream input = AutoUpdater.class.getResourceAsStream("/analyzer-interface.properties")) {
            if (input == null) {
                throw new IOException("Application version metadata is missing");
            }

            properties.load(input);
        }

        return properties;
    }

    /**
     * Compares dot-separated numbers part by part and returns the first difference as negative,
     * zero or positive. Missing trailing parts count as 0, so "1.2" equals "1.2.0" and "1.10.0"
     * beats "1.9.9". A non-numeric part throws NumberFormatException.
     */
    static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int length = Math.max(leftParts.length, rightParts.length);

        for (int index = 0; index < length; index++) {
            int leftValue = index < leftParts.length ? Integer.parseInt(leftParts[index]) : 0;
            int rightValue = index < rightParts.length ? Integer.parseInt(rightParts[index]) : 0;
            int comparison = Integer.compare(leftValue, rightValue);

            if (comparison != 0) {
                return comparison;
            }
        }

        return 0;
    }

    /**
     * Appends one line holding an ISO instant and the message to auto-update.log under the user's
     * home, creating the folder if needed.
     */
    private static void log(String message) {
        try {
            Path logDir = Path.of(System.getProperty("user.home"), "MilaTec");
            Files.createDirectories(logDir);
            Files.writeString(
                    logDir.resolve("auto-update.log"),
                    Instant.now() + " " + message + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Fall back to stderr when the log file cannot be written.
            System.err.println(message);
        }
    }

    /**
     * Version text and download URI of one installer link that passed the scheme and host check.
     */
    private record UpdateCandidate(String version, URI uri) {
    }
}
