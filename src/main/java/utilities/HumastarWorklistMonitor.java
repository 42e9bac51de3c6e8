/*
 * Creates one input worklist file per day in the folder registered for the analyzer, via
 * SdwFileCreator, and records each creation in its own log. A single daemon scheduler runs the
 * check every minute and again after each local midnight, once a registration with a non-blank
 * folder is found. Each check holds LOCK, skips if the log already has a CREATED line for today,
 * re-reads the registration, checks the folder and then creates the file. Because the log is the
 * only record of finished days, removing it makes the next check create today's worklist again.
 */
package utilities;

import dbConnection.H2Connection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;

public final class HumastarWorklistMonitor {
    private static final Object LOCK = new Object();
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * With a one-minute period, a day whose creation was skipped or failed is tried again within a
     * minute.
     */
    private static final long MONITOR_INTERVAL_MINUTES = 1;
    private static final Path MONITOR_LOG = Paths.get(System.getProperty("user.dir"), "humastar200-worklist-monitor.log");
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new MonitorThreadFactory());

    private static volatile boolean started;
    private static volatile String lastMonitorState = "";

    private HumastarWorklistMonitor() {
    }

    public static void bootstrapIfRegistered() {
        bootstrapIfRegistered(new H2Connection().returnHumastar());
    }

    public static void bootstrapIfRegistered(Machines machine) {
        if (!hasRegisteredHumastar(machine)) {
            return;
        }

        synchronized (LOCK) {
            if (started) {
                // Already running: queue one extra check on the scheduler thread instead of a
                // second schedule.
                SCHEDULER.execute(HumastarWorklistMonitor::runPeriodicCheck);
                return;
            }

            started = true;
            // Initial delay 0 runs the first check immediately at start-up.
            SCHEDULER.scheduleAtFixedRate(HumastarWorklistMonitor::runPeriodicCheck, 0,
                    MONITOR_INTERVAL_MINUTES, TimeUnit.MINUTES);
            scheduleNextMidnightCheck();
            appendLog("MONITOR_STARTED", null, "Humastar 200 worklist monitor started.");
        }
    }

    public static void triggerImmediateCheck() {
        triggerImmediateCheck(new H2Connection().returnHumastar());
    }

    public static void triggerImmediateCheck(Machines machine) {
        if (!hasRegisteredHumastar(machine)) {
            return;
        }

        // Either starts the monitor or queues one extra check; in both cases the check runs on the
        // scheduler thread, not on the caller's.
        bootstrapIfRegistered(machine);
    }

    private static void runPeriodicCheck() {
        runCheck("PERIODIC");
    }

    /**
     * An exception escaping a scheduled run would cancel the fixed-rate check or end the midnight
     * chain, so it is displayed here and the next run still happens.
     */
    private static void runCheck(String trigger) {
        try {
            ensureTodayWorklist(trigger);
        } catch (RuntimeException ex) {
            AddToDisplay.Display("Humastar 200 worklist check failed: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
    }

    private static void scheduleNextMidnightCheck() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay();
        long delayMillis = Duration.between(now, nextMidnight).toMillis();

        SCHEDULER.schedule(() -> {
            runCheck("MIDNIGHT");
            scheduleNextMidnightCheck();
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void ensureTodayWorklist(String trigger) {
        synchronized (LOCK) {
            LocalDate today = LocalDate.now();
            if (isDateAlreadyCreated(today)) {
                // The key carries the date, so the already-created line is logged once per day
                // rather than every minute.
                updateState("ALREADY_CREATED:" + today, "Worklist for " + today + " already recorded in monitor log.");
                return;
            }

            // The registration is re-read on each check, so the folder used is the current one,
            // not the one seen at start-up.
            Machines humastar = new H2Connection().returnHumastar();
            if (humastar == null || humastar.getFilePath() == null || humastar.getFilePath().isBlank()) {
                updateState("NO_ANALYZER:" + today, "No active Humastar 200 registration found for worklist creation.");
                return;
            }

            Path configuredFolder = Paths.get(humastar.getFilePath()).normalize();
            // The folder must exist, be a directory and be readable; the state key includes the
            // path, so a change of folder is logged again.
            if (!Files.isDirectory(configuredFolder) || !Files.isReadable(configuredFolder)) {
                updateState("UNREACHABLE:" + today + ":" + configuredFolder,
                        "Humastar 200 folder is not reachable: " + configuredFolder);
                return;
            }

            try {
                String createdFile = SdwFileCreator.createHumastar200InputWorklistFile(humastar.getFilePath());
                // Only the midnight task reports creation at midnight; periodic and extra checks
                // report catch-up.
                String detail = "MIDNIGHT".equals(trigger)
                        ? "Created today's worklist at midnight: " + createdFile
                        : "Created today's worklist during monitor catch-up: " + createdFile;
                appendLog("CREATED", today, detail);
                AddToDisplay.Display(detail, DisplayMessageType.INFORMATION);
                lastMonitorState = "CREATED:" + today;
            } catch (IOException ex) {
                String message = "Failed to create Humastar 200 worklist: " + ex.getMessage();
                appendLog("CREATE_FAILED", today, message);
                AddToDisplay.Display(message, DisplayMessageType.ERROR);
                // The CREATE_FAILED event does not match the CREATED marker, so the day stays
                // pending and the next minute's check tries again.
                lastMonitorState = "CREATE_FAILED:" + today + ":" + ex.getMessage();
            }
        }
    }

    private static boolean hasRegisteredHumastar(Machines machine) {
        // All three conditions must hold; the name is compared case-insensitively.
        return machine != null
                && "Humastar 200".equalsIgnoreCase(machine.getMachineName())
                && machine.getFilePath() != null
                && !machine.getFilePath().isBlank();
    }

    // The monitor log doubles as the record of which days already have a worklist.
    private static boolean isDateAlreadyCreated(LocalDate date) {
        if (!Files.exists(MONITOR_LOG)) {
            return false;
        }

        // Example: for a given day the marker is "|CREATED|" + ISO date + "|", matching only
        // CREATED lines; STATUS or CREATE_FAILED lines for the same day carry other event names
        // and do not match.
        String marker = "|CREATED|" + date.format(DATE_FORMATTER) + "|";
        try {
            // The whole log is read on every check, so the cost grows with the log's size.
            for (String line : Files.readAllLines(MONITOR_LOG)) {
                if (line.contains(marker)) {
                    return true;
                }
            }
        } catch (IOException ex) {
            // On a read failure the method returns false, and creation goes ahead as if the day
            // had no worklist yet.
            appendLog("LOG_READ_FAILED", date, "Failed to read monitor log: " + ex.getMessage());
        }

        return false;
    }

    private static void updateState(String newState, String detail) {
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
            // Write failures go only to stderr and are never thrown.
            System.err.println("Failed to write Humastar monitor log: " + ex.getMessage());
        }
    }

    private static final class MonitorThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "humastar-worklist-monitor");
            thread.setDaemon(true);
            return thread;
        }
    }
}
