/*
 * Uploads the analyzer's per-day result text files from AnalyzerResults to a server and deletes
 * each one once the server accepts it. One daemon scheduler thread runs the check every five
 * minutes and again just after each local midnight, once bootstrapIfRegistered finds a matching
 * machine in the list. Each check holds LOCK and reads the server base address from the local
 * database. It then lists the files whose name date, or modified time if the name has no date, is
 * before today, and posts them one at a time as multipart form data. Outcomes go to a
 * pipe-delimited log file and the display, and lastMonitorState keeps repeated status lines out of
 * the log.
 */
package utilities;

import dbConnection.H2Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import log.AddToDisplay;
import log.DisplayMessageType;

public final class GeneXpertDailyUploadMonitor {
    /**
     * Held while deciding whether to start and for a whole upload pass, so a start-up from any
     * caller thread and the scheduler's passes cannot interleave.
     */
    private static final Object LOCK = new Object();
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long MONITOR_INTERVAL_MINUTES = 5;
    private static final String FILE_PREFIX = "GeneXpert_handleMessage_";
    private static final String FILE_EXTENSION = ".txt";
    private static final String UPLOAD_ENDPOINT = "/api/machine-results/upload";
    /**
     * Resolved once at class load from the working directory; files must sit directly in this
     * folder, since Files.list does not descend into subfolders.
     */
    private static final Path RESULTS_DIRECTORY = Paths.get(System.getProperty("user.dir"), "AnalyzerResults");
    private static final Path REVIEW_DIRECTORY = RESULTS_DIRECTORY.resolve("PendingReview");
    /**
     * Each entry is timestamp|event|date|detail, with the date field empty when no date applies.
     */
    private static final Path MONITOR_LOG = Paths.get(System.getProperty("user.dir"), "genexpert-upload-monitor.log");
    /**
     * A single thread means periodic, midnight and extra checks run strictly one after another;
     * being a daemon, it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new MonitorThreadFactory());

    private static volatile boolean started;
    /**
     * Key of the last outcome; updateState compares against it so a STATUS line is written only
     * when the key changes.
     */
    private static volatile String lastMonitorState = "";

    private GeneXpertDailyUploadMonitor() {
    }

    public static void bootstrapIfRegistered() {
        // This form loads the machine list from the local database on each call.
        bootstrapIfRegistered(new H2Connection().returnMachinesList());
    }

    public static void bootstrapIfRegistered(List<Machines> current) {
        // Nothing is scheduled unless the list holds a matching machine; a later call with a
        // matching list can still start the monitor.
        if (!hasRegisteredGeneXpert(current)) {
            return;
        }

        synchronized (LOCK) {
            if (started) {
                // Already running: queue one extra check right away instead of a second schedule;
                // it runs after whatever task the single thread is busy with.
                SCHEDULER.execute(GeneXpertDailyUploadMonitor::runPeriodicCheck);
                return;
            }

            started = true;
            // Initial delay 0 gives a first pass at start-up; with a fixed rate, a pass that
            // overruns five minutes delays the next one rather than overlapping it.
            SCHEDULER.scheduleAtFixedRate(GeneXpertDailyUploadMonitor::runPeriodicCheck, 0,
                    MONITOR_INTERVAL_MINUTES, TimeUnit.MINUTES);
            scheduleNextMidnightCheck();
            appendLog("MONITOR_STARTED", null, "GeneXpert daily upload monitor started.");
        }
    }

    private static void runPeriodicCheck() {
        uploadPendingDailyFiles("PERIODIC");
    }

    private static void scheduleNextMidnightCheck() {
        LocalDateTime now = LocalDateTime.now();
        // Example: at 23:30:00 the next midnight is 00:00 the following day, so the delay is
        // 1,800,000 ms.
        LocalDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay();
        long delayMillis = Duration.between(now, nextMidnight).toMillis();
        SCHEDULER.schedule(() -> {
            uploadPendingDailyFiles("MIDNIGHT");
            // Each midnight task schedules the next, recomputing the delay from the clock instead
            // of adding a fixed 24 hours.
            scheduleNextMidnightCheck();
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void uploadPendingDailyFiles(String trigger) {
        synchronized (LOCK) {
            // The base address is read on every pass, so a change in the database takes effect at
            // the next check without a restart.
            String baseUrl = normalizeBaseUrl(new H2Connection().returnALISiP());
            if (baseUrl.isBlank()) {
                updateState("NO_ALIS_IP", "GeneXpert upload skipped because ALIS_IP is empty.");
                return;
            }

            if (!Files.isDirectory(RESULTS_DIRECTORY)) {
                updateState("NO_RESULTS_DIRECTORY", "GeneXpert upload skipped because AnalyzerResults does not exist.");
                return;
            }

            List<Path> pendingFiles;
            try {
                pendingFiles = findPendingFiles();
            } catch (IOException ex) {
                String message = "Failed to scan GeneXpert results directory: " + ex.getMessage();
                appendLog("SCAN_FAILED", LocalDate.now(), message);
                AddToDisplay.Display(message, DisplayMessageType.ERROR);
                // Set directly rather than through updateState, so the same scan failure is logged
                // and displayed on every pass.
                lastMonitorState = "SCAN_FAILED:" + ex.getMessage();
                return;
            }

            if (pendingFiles.isEmpty()) {
                // The key includes today's date, so a nothing-pending line is logged at most once
                // per day while nothing changes.
                updateState("NO_PENDING:" + LocalDate.now(), "No previous-day GeneXpert files pending upload.");
                return;
            }

            // A failure for one file is logged inside uploadSingleFile and the loop goes on; the
            // failed file stays for the next pass.
            for (Path pendingFile : pendingFiles) {
                uploadSingleFile(baseUrl, pendingFile, trigger);
            }
        }
    }

    private static List<Path> findPendingFiles() throws IOException {
        try (Stream<Path> stream = Files.list(RESULTS_DIRECTORY)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(GeneXpertDailyUploadMonitor::isGeneXpertDailyFile)
                    .filter(GeneXpertDailyUploadMonitor::isEligibleForUpload)
                    .sorted(Comparator.naturalOrder())
                    .collect(Collectors.toList());
        }
    }

    private static boolean isGeneXpertDailyFile(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.startsWith(FILE_PREFIX) && fileName.endsWith(FILE_EXTENSION);
    }

    private static boolean isEligibleForUpload(Path path) {
        LocalDate fileDate = extractFileDate(path.getFileName().toString());
        if (fileDate != null) {
            // Only strictly earlier days qualify; a file dated today waits until after midnight.
            return fileDate.isBefore(LocalDate.now());
        }

        // No parsable date in the name: fall back to the last-modified time.
        try {
            FileTime modifiedTime = Files.getLastModifiedTime(path);
            // Fallback: eligible if modified before the start of today in the system time zone; if
            // the time cannot be read, the file is skipped.
            return modifiedTime.toInstant().isBefore(LocalDate.now().atStartOfDay()
                    .atZone(ZoneId.systemDefault())
                    .toInstant());
        } catch (IOException ex) {
            return false;
        }
    }

    private static LocalDate extractFileDate(String fileName) {
        if (!fileName.startsWith(FILE_PREFIX) || !fileName.endsWith(FILE_EXTENSION)) {
            return null;
        }

        // The text between prefix and extension must be exactly yyyy-MM-dd; anything extra after
        // the date fails to parse and yields null, which sends isEligibleForUpload to its
        // modified-time fallback.
        String dateText = fileName.substring(FILE_PREFIX.length(), fileName.length() - FILE_EXTENSION.length());
        try {
            return LocalDate.parse(dateText, DATE_FORMATTER);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static void uploadSingleFile(String baseUrl, Path file, String trigger) {
        String endpoint = baseUrl + UPLOAD_ENDPOINT;
        try {
            HttpResponse<String> response = postMultipartFile(endpoint, file);
            // Any 2xx code counts as accepted: 200 or 204 leads to deletion, while 300 or 500
            // keeps the file.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                // The file is removed only after an accepted response, so a rejected or unsent
                // file remains for the next pass.
                Files.delete(file);
                String detail = "Uploaded and deleted GeneXpert file via " + trigger + ": " + file.getFileName();
                appendLog("UPLOAD_SUCCESS", extractFileDate(file.getFileName().toString()), detail + " | " + response.body());
                AddToDisplay.Display(detail, DisplayMessageType.INFORMATION);
                lastMonitorState = "UPLOAD_SUCCESS:" + file.getFileName();
            } else {
                String detail = "Failed to upload GeneXpert file " + file.getFileName() + ": HTTP " + response.statusCode() + " | " + response.body();
                appendLog("UPLOAD_FAILED", extractFileDate(file.getFileName().toString()), detail);
                AddToDisplay.Display(detail, DisplayMessageType.WARNING);
                lastMonitorState = "UPLOAD_FAILED:" + file.getFileName() + ":" + response.statusCode();
            }
        } catch (Exception ex) {
            String detail = "Failed to upload GeneXpert file " + file.getFileName() + ": " + ex.getMessage();
            appendLog("UPLOAD_FAILED", extractFileDate(file.getFileName().toString()), detail);
            AddToDisplay.Display(detail, DisplayMessageType.ERROR);
            lastMonitorState = "UPLOAD_FAILED:" + file.getFileName() + ":" + ex.getMessage();
        }
    }

    private static HttpResponse<String> postMultipartFile(String endpoint, Path file) throws IOException, InterruptedException {
        // The boundary includes the current millisecond time, and the same string is used in the
        // body delimiters and in the Content-Type header.
        String boundary = "----GeneXpertUploadBoundary" + System.currentTimeMillis();
        String lineBreak = "\r\n";
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        // Body layout: opening delimiter, part headers, a blank line, the raw file bytes, CRLF,
        // then the closing delimiter ending in "--"; the form field is named "file[]".
        bodyStream.write(("--" + boundary + lineBreak).getBytes(StandardCharsets.UTF_8));
        bodyStream.write(("Content-Disposition: form-data; name=\"file[]\"; filename=\"" + file.getFileName() + "\"" + lineBreak).getBytes(StandardCharsets.UTF_8));
        bodyStream.write(("Content-Type: text/plain; charset=UTF-8" + lineBreak + lineBreak).getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory, and the full body is built before sending.
        bodyStream.write(Files.readAllBytes(file));
        bodyStream.write(lineBreak.getBytes(StandardCharsets.UTF_8));
        bodyStream.write(("--" + boundary + "--" + lineBreak).getBytes(StandardCharsets.UTF_8));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(bodyStream.toByteArray()))
                .build();

        // A new client is built for each file; send blocks the monitor thread until a response
        // arrives or the 30-second timeout expires.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String normalizeBaseUrl(String baseUrl) {
        // Null or blank gives "", which uploadPendingDailyFiles treats as no server configured.
        if (baseUrl == null || baseUrl.isBlank()) {
            return "";
        }

        String normalized = baseUrl.trim();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://" + normalized;
        }

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    private static boolean hasRegisteredGeneXpert(List<Machines> current) {
        if (current == null || current.isEmpty()) {
            return false;
        }

        for (Machines machine : current) {
            // Matches on machine name only, case-insensitively, skipping null entries; the first
            // match is enough.
            if (machine != null && "GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
                return true;
            }
        }

        return false;
    }

    private static void updateState(String newState, String detail) {
        // A repeat of the same key writes nothing.
        if (newState.equals(lastMonitorState)) {
            return;
        }

        appendLog("STATUS", LocalDate.now(), detail);
        lastMonitorState = newState;
    }

    private static void appendLog(String event, LocalDate date, String detail) {
        try {
            Path parent = MONITOR_LOG.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            String dateValue = date == null ? "" : date.format(DATE_FORMATTER);
            String entry = TIMESTAMP_FORMATTER.format(LocalDateTime.now()) + "|" + event + "|" + dateValue + "|" + detail + System.lineSeparator();
            Files.writeString(MONITOR_LOG, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // Log write failures are only printed to stderr, never thrown, so logging cannot abort
            // a pass.
            System.err.println("Failed to write GeneXpert upload monitor log: " + ex.getMessage());
        }
    }

    private static final class MonitorThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "genexpert-upload-monitor");
            thread.setDaemon(true);
            return thread;
        }
    }
}
