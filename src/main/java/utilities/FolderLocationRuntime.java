/*
 * Watches the result folders of folder-based analyzers and hands their pending files to FileMgt
 * for processing. Each entry point reloads the folder machines from H2Connection, starts a
 * WatchService thread and a five-second fallback poll (both only once), and registers each ready
 * machine's resolved folder. It then checks for work through OtherUtilities and
 * HumastarWorklistMonitor. File events, and startup in two entry points, drain a directory through
 * drainPendingFilesForDirectory. The shared state is the set of registered directories and a
 * per-machine start deadline for a Cobas c311, which holds back both registration and draining.
 * Events are appended to a plain-text log in the working directory.
 */
package utilities;

import dbConnection.H2Connection;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;

public final class FolderLocationRuntime {

    /**
     * Guards the one-time start of the watcher thread and fallback poller, so concurrent entry
     * points cannot create two WatchServices.
     */
    private static final Object WATCH_LOCK = new Object();
    /**
     * Normalized absolute paths already registered with watchService. It is a concurrent set
     * because the watcher thread removes entries while caller threads add them. add() returning
     * false makes a folder shared by two machines register once.
     */
    private static final Set<Path> REGISTERED_DIRECTORIES = ConcurrentHashMap.newKeySet();
    private static final int FALLBACK_POLL_SECONDS = 5;
    private static final long COBAS_C311_INITIAL_DELAY_SECONDS = 60L;
    /**
     * Maps machineKey to an epoch-millisecond time before which that Cobas c311 is not registered
     * or drained. An entry is removed once it has passed.
     */
    private static final ConcurrentHashMap<String, Long> COBAS_C311_NOT_BEFORE = new ConcurrentHashMap<>();

    private static final Path MONITOR_LOG = Paths.get(System.getProperty("user.dir"), "folder-location-monitor.log");
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Volatile because it is written under WATCH_LOCK but read without the lock by the watcher
     * thread and registerFolders.
     */
    private static volatile WatchService watchService;
    private static volatile boolean watcherStarted;
    private static volatile boolean fallbackPollingStarted;
    /**
     * One daemon thread runs both the periodic fallback check and the delayed Cobas c311 check, so
     * those runs never overlap each other and do not keep the JVM alive.
     */
    private static final ScheduledExecutorService FALLBACK_POLLER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "folder-location-fallback-poller");
                thread.setDaemon(true);
                return thread;
            });

    private FolderLocationRuntime() {
    }

    /**
     * Same sequence as startWatchingNow; only the log event names differ.
     */
    public static void bootstrapIfRegistered() {
        H2Connection h2Connection = new H2Connection();
        List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog("BOOTSTRAP_SKIPPED", "No folder analyzers found.");
            return;
        }

        logConfiguredFolders("BOOTSTRAP_CONFIGURATION", folderMachines);
        ensureWatcherStarted();
        registerFolders(folderMachines);
        // Startup draining catches files that arrived while nothing was watching. The watch
        // service only reports changes made after registration.
        drainExistingFiles(folderMachines);
        triggerImmediateCheck(folderMachines);
    }

    public static void startWatchingNow() {
        H2Connection h2Connection = new H2Connection();
        List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog("START_SKIPPED", "No folder analyzers found.");
            return;
        }

        logConfiguredFolders("START_CONFIGURATION", folderMachines);
        ensureWatcherStarted();
        registerFolders(folderMachines);
        drainExistingFiles(folderMachines);
        triggerImmediateCheck(folderMachines);
    }

    /**
     * A Cobas c311 takes a delayed path: its folder is neither registered nor drained now, and a
     * check is scheduled for when the delay expires. A null or non-c311 machine falls back to
     * startWatchingNow.
     */
    public static void startWatchingAfterRegistration(Machines registeredMachine) {
        if (registeredMachine == null || !isCobasC311(registeredMachine)) {
            startWatchingNow();
            return;
        }

        H2Connection h2Connection = new H2Connection();
        List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog("START_SKIPPED", "No folder analyzers found after registration.");
            return;
        }

        logConfiguredFolders("START_CONFIGURATION", folderMachines);
        ensureWatcherStarted();
        // The c311 deadline is not set yet here, so this call may still register its folder if no
        // earlier deadline for the same key remains.
        registerFolders(folderMachines);

        // For example, registration at 1,000,000 ms gives readyAt 1,060,000 ms. Until then
        // isMachineReadyForFolderProcessing returns false for this machine.
        long readyAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(COBAS_C311_INITIAL_DELAY_SECONDS);
        COBAS_C311_NOT_BEFORE.put(machineKey(registeredMachine), readyAt);
        AddToDisplay.Display(
                "Cobas c311 folder monitor will start in 60 seconds and process only the most recently modified file.",
                DisplayMessageType.INFORMATION);
        appendLog("COBAS_C311_DELAYED", describeMachine(registeredMachine) + " | readyAt=" + readyAt);
        // This one-shot run registers the folder and calls OtherUtilities once the deadline has
        // passed. The five-second fallback poll may do the same slightly earlier or later.
        FALLBACK_POLLER.schedule(() -> triggerImmediateCheck(), COBAS_C311_INITIAL_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns true for any machine that is not a Cobas c311, or that has no deadline. Once the
     * deadline is reached, the entry is cleared, so later calls skip the time check.
     */
    public static boolean isMachineReadyForFolderProcessing(Machines machine) {
        if (!isCobasC311(machine)) {
            return true;
        }

        String key = machineKey(machine);
        Long readyAt = COBAS_C311_NOT_BEFORE.get(key);
        if (readyAt == null) {
            return true;
        }

        if (System.currentTimeMillis() >= readyAt) {
            // The two-argument remove only deletes this exact deadline, so a newer deadline stored
            // by a concurrent registration survives.
            COBAS_C311_NOT_BEFORE.remove(key, readyAt);
            return true;
        }

        return false;
    }

    /**
     * Run by the scheduled polls. An exception escaping a scheduled run would suppress every later
     * run, so it is displayed here instead.
     */
    public static void triggerImmediateCheck() {
        // The watcher start and folder registration are repeated on every poll. Folders that
        // failed earlier, were invalidated, or were held back by a c311 delay get registered once
        // they become valid.
        try {
            H2Connection h2Connection = new H2Connection();
            List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
            if (folderMachines == null || folderMachines.isEmpty()) {
                appendLog("CHECK_SKIPPED", "No folder analyzers found for immediate check.");
                return;
            }

            ensureWatcherStarted();
            registerFolders(folderMachines);
            triggerImmediateCheck(folderMachines);
        } catch (RuntimeException ex) {
            AddToDisplay.Display("Folder monitor check failed: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
    }

    /**
     * Does no draining itself. It passes only the first machine named Humastar 200 to
     * HumastarWorklistMonitor, and the whole list to OtherUtilities.
     */
    public static void triggerImmediateCheck(List<Machines> folderMachines) {
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog("CHECK_SKIPPED", "No folder analyzers found for immediate check.");
            return;
        }

        AddToDisplay.Display("Folder monitor started checking again.", DisplayMessageType.INFORMATION);
        appendLog("CHECK_STARTED", "Folder monitor started checking again.");

        Machines humastarMachine = folderMachines.stream()
                .filter(machine -> "Humastar 200".equalsIgnoreCase(machine.getMachineName()))
                .findFirst()
                .orElse(null);

        if (humastarMachine != null) {
            HumastarWorklistMonitor.triggerImmediateCheck(humastarMachine);
        }

        OtherUtilities otherUtilities = new OtherUtilities();
        otherUtilities.startAllMachinesWithFolders(folderMachines);
    }

    private static void ensureWatcherStarted() {
        synchronized (WATCH_LOCK) {
            if (watcherStarted) {
                return;
            }

            // If creation fails, watcherStarted stays false, so the next entry point or poll tries
            // again. The fallback poll is not scheduled either in that case.
            try {
                watchService = FileSystems.getDefault().newWatchService();
            } catch (IOException ex) {
                AddToDisplay.Display("Failed to start folder monitor: " + ex.getMessage(), DisplayMessageType.ERROR);
                appendLog("WATCHER_START_FAILED", ex.getMessage());
                return;
            }

            Thread watcherThread = new Thread(FolderLocationRuntime::watchLoop, "folder-location-monitor");
            watcherThread.setDaemon(true);
            watcherThread.start();
            // The flag is set only after the thread starts, inside the lock, so a second caller
            // waiting on WATCH_LOCK returns early.
            watcherStarted = true;
            AddToDisplay.Display("Folder monitor started.", DisplayMessageType.INFORMATION);
            appendLog("WATCHER_STARTED", "Folder monitor thread started.");

            if (!fallbackPollingStarted) {
                // The first fallback run comes five seconds after start, then every five seconds.
                // Overflowed or missed watch events are still picked up this way.
                FALLBACK_POLLER.scheduleAtFixedRate(
                        FolderLocationRuntime::triggerImmediateCheck,
                        FALLBACK_POLL_SECONDS,
                        FALLBACK_POLL_SECONDS,
                        TimeUnit.SECONDS);
                fallbackPollingStarted = true;
                AddToDisplay.Display("Folder monitor fallback polling started.", DisplayMessageType.INFORMATION);
                appendLog("FALLBACK_STARTED", "Fallback polling started every " + FALLBACK_POLL_SECONDS + " seconds.");
            }
        }
    }

    private static void registerFolders(List<Machines> folderMachines) {
        // A null watchService means the watcher failed to start. Folders are then only reached
        // through the fallback poll and explicit checks.
        if (watchService == null || folderMachines == null) {
            return;
        }

        for (Machines machine : folderMachines) {
            if (!isMachineReadyForFolderProcessing(machine)) {
                appendLog("COBAS_C311_WAITING", describeMachine(machine) + " | Initial 60-second delay is active.");
                continue;
            }

            Path folderToWatch = resolveFolderToWatch(machine);
            if (folderToWatch == null || !Files.isDirectory(folderToWatch)) {
                appendLog("REGISTER_SKIPPED", describeMachine(machine) + " | Invalid directory.");
                continue;
            }

            Path normalized = folderToWatch.normalize().toAbsolutePath();
            // Adding before registering claims the path, so two threads cannot register the same
            // folder twice.
            if (!REGISTERED_DIRECTORIES.add(normalized)) {
                continue;
            }

            try {
                // Only creations and modifications are reported. Deleting a file produces no event
                // here.
                normalized.register(
                        watchService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY
                );
                AddToDisplay.Display("Watching folder for changes: " + normalized, DisplayMessageType.INFORMATION);
                appendLog("REGISTERED", describeMachine(machine) + " | " + normalized);
            } catch (IOException ex) {
                // Releasing the claim lets a later registerFolders call retry this folder.
                REGISTERED_DIRECTORIES.remove(normalized);
                AddToDisplay.Display(
                        "Failed to watch folder: " + normalized + " | " + ex.getMessage(),
                        DisplayMessageType.ERROR);
                appendLog("REGISTER_FAILED", describeMachine(machine) + " | " + normalized + " | " + ex.getMessage());
            }
        }
    }

    /**
     * GENEXPERT always uses AnalyzerResults under the working directory, whatever path is
     * configured. A blank or null configured path yields null for other machines.
     */
    private static Path resolveFolderToWatch(Machines machine) {
        if (machine == null) {
            return null;
        }

        if ("GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
            return Paths.get(System.getProperty("user.dir"), "AnalyzerResults").normalize();
        }

        if (machine.getFilePath() == null || machine.getFilePath().isBlank()) {
            return null;
        }

        Path configuredFolder = Paths.get(machine.getFilePath()).normalize();
        if (!"Humastar 200".equalsIgnoreCase(machine.getMachineName())) {
            return configuredFolder;
        }

        // For Humastar 200, a configured folder such as C:/Humastar/Input resolves to
        // C:/Humastar/Output Worklist when that sibling exists. Otherwise, or for a root path with
        // no parent, the configured folder itself is used.
        Path parent = configuredFolder.getParent();
        if (parent == null) {
            return configuredFolder;
        }

        Path outputWorklistFolder = parent.resolve("Output Worklist").normalize();
        return Files.isDirectory(outputWorklistFolder) ? outputWorklistFolder : configuredFolder;
    }

    private static void watchLoop() {
        while (true) {
            try {
                // Blocks until any registered directory reports events. The key's watchable is the
                // directory it was registered with.
                WatchKey key = watchService.take();
                Path watchedDirectory = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // Overflow means events were dropped. Only a log line is written, and the
                    // fallback poll covers the lost files.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        appendLog("WATCH_OVERFLOW", String.valueOf(watchedDirectory));
                        continue;
                    }

                    Object context = event.context();
                    if (!(context instanceof Path relativePath)) {
                        continue;
                    }

                    Path changedPath = watchedDirectory.resolve(relativePath).normalize();
                    // Directories, and files already gone by the time the event is read, are
                    // skipped.
                    if (!Files.isRegularFile(changedPath)) {
                        appendLog("EVENT_SKIPPED", kind.name() + " | " + changedPath + " | Not a regular file.");
                        continue;
                    }

                    appendLog("EVENT_DETECTED", kind.name() + " | " + changedPath);
                    // The changed file only labels the reason. The drain asks FileMgt for
                    // whichever file is pending next in that directory, so one event can process
                    // several files.
                    processChangedFile(watchedDirectory, changedPath.toFile());
                }

                // The key must be reset to receive further events. False means the directory is no
                // longer watchable, for example because it was deleted.
                boolean valid = key.reset();
                if (!valid) {
                    if (watchedDirectory != null) {
                        // Removed in the same normalized absolute form used when adding, so the
                        // re-registration below can claim the path again.
                        REGISTERED_DIRECTORIES.remove(watchedDirectory.normalize().toAbsolutePath());
                        AddToDisplay.Display(
                                "Folder monitor key became invalid: " + watchedDirectory,
                                DisplayMessageType.WARNING);
                        appendLog("WATCH_KEY_INVALID", String.valueOf(watchedDirectory));
                    }
                    H2Connection h2Connection = new H2Connection();
                    List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
                    registerFolders(folderMachines);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                appendLog("WATCHER_STOPPED", "Folder monitor thread interrupted.");
                return;
            } catch (Exception ex) {
                AddToDisplay.Display("Folder monitor error: " + ex.getMessage(), DisplayMessageType.ERROR);
                appendLog("WATCHER_ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Reloads the machine list on each event, so machine configuration changes take effect without
     * restarting the watcher.
     */
    private static void processChangedFile(Path watchedDirectory, File changedFile) {
        if (watchedDirectory == null || changedFile == null) {
            return;
        }

        H2Connection h2Connection = new H2Connection();
        List<Machines> folderMachines = h2Connection.returnMachinesListWithFolders();
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog("PROCESS_SKIPPED", changedFile.getAbsolutePath() + " | No folder analyzers found.");
            return;
        }

        drainPendingFilesForDirectory(folderMachines, watchedDirectory, "EVENT:" + changedFile.getAbsolutePath());
    }

    private static void drainExistingFiles(List<Machines> folderMachines) {
        if (folderMachines == null || folderMachines.isEmpty()) {
            return;
        }

        for (Machines machine : folderMachines) {
            Path folderToWatch = resolveFolderToWatch(machine);
            if (folderToWatch == null || !Files.isDirectory(folderToWatch)) {
                continue;
            }

            // Machines sharing one folder trigger one drain per machine for that folder. Each
            // drain still handles every matching machine.
            drainPendingFilesForDirectory(folderMachines, folderToWatch, "STARTUP:" + describeMachine(machine));
        }
    }

    /**
     * Drains only machines whose resolved folder equals the directory, compared as normalized
     * absolute paths so that relative configured paths match watch keys, and that are ready (a
     * Cobas c311 waits out its initial delay). The loop stops at the first file that needs no
     * processing. A c311 gets at most one file per call.
     */
    private static void drainPendingFilesForDirectory(List<Machines> folderMachines, Path watchedDirectory, String reason) {
        if (folderMachines == null || folderMachines.isEmpty() || watchedDirectory == null) {
            return;
        }

        // For example, a configured relative path results resolves against the working directory
        // and equals the watched path registered from it.
        Path normalizedWatchedDirectory = watchedDirectory.normalize().toAbsolutePath();
        FileMgt fileMgt = new FileMgt();
        for (Machines machine : folderMachines) {
            Path folderToWatch = resolveFolderToWatch(machine);
            if (folderToWatch == null) {
                continue;
            }

            Path normalizedFolder = folderToWatch.normalize().toAbsolutePath();
            if (!normalizedFolder.equals(normalizedWatchedDirectory) || !isMachineReadyForFolderProcessing(machine)) {
                continue;
            }

            int processedCount = 0;
            // At most 10000 files per machine per call. DRAIN_ABORTED is logged when the cap is
            // reached.
            while (processedCount < 10000) {
                boolean isGenexpert = "GENEXPERT".equalsIgnoreCase(machine.getMachineName());
                boolean isCobasC311 = "Cobas c311".equalsIgnoreCase(machine.getMachineName());
                // GENEXPERT, Cobas c311 and other machines each use their own FileMgt lookup for
                // the next pending file. The name comparison ignores case.
                File fileToProcess = isGenexpert
                        ? fileMgt.getNextPendingGenexpertFile(normalizedFolder.toString())
                        : (isCobasC311
                        ? fileMgt.getNextPendingCobasC311File(normalizedFolder.toString())
                        : fileMgt.getUpdatedUnreadFile(normalizedFolder.toString()));
                if (fileToProcess == null) {
                    if (processedCount == 0) {
                        appendLog("FILE_SKIPPED", describeMachine(machine) + " | " + normalizedFolder + " | No pending file found for " + reason + ".");
                    } else {
                        appendLog("DIRECTORY_DRAINED", describeMachine(machine) + " | " + normalizedFolder + " | Processed " + processedCount + " file(s) for " + reason + ".");
                    }
                    break;
                }

                // GENEXPERT files qualify when they have pending segments or were never checked. A
                // c311 file qualifies when it has no stored daily count or is updated and unread.
                // Other machines require updated and unread.
                boolean shouldProcess = isGenexpert
                        ? (fileMgt.hasPendingGenexpertSegments(fileToProcess) || !fileMgt.wasFilePreviouslyChecked(fileToProcess))
                        : (isCobasC311
                        ? (!DailyCountFileHandler_c311.hasStoredCount(fileToProcess.toPath()) || fileMgt.isUpdatedUnreadFile(fileToProcess))
                        : fileMgt.isUpdatedUnreadFile(fileToProcess));

                // Stopping here, rather than trying the next file, keeps the loop from spinning on
                // a file the lookup keeps returning.
                if (!shouldProcess) {
                    appendLog("FILE_SKIPPED", describeMachine(machine) + " | " + fileToProcess.getAbsolutePath() + " | Already read or unchanged during " + reason + ".");
                    break;
                }

                appendLog("FILE_PROCESSING", describeMachine(machine) + " | " + fileToProcess.getAbsolutePath() + " | " + reason);
                fileMgt.processFolderMachineFile(machine, fileToProcess);
                processedCount++;
                // A c311 drain ends after one file, matching the displayed message that only the
                // most recent file is processed.
                if (isCobasC311) {
                    appendLog("COBAS_C311_LATEST_COMPLETE", describeMachine(machine) + " | Processed only newest file " + fileToProcess.getAbsolutePath());
                    break;
                }
            }

            if (processedCount >= 10000) {
                appendLog("DRAIN_ABORTED", describeMachine(machine) + " | " + normalizedFolder + " | Safety stop after " + processedCount + " file(s) for " + reason + ".");
            }
        }
    }

    /**
     * For example, name " Cobas c311 " with id "7" gives "Cobas c311[7]". Null fields become empty
     * text.
     */
    private static String describeMachine(Machines machine) {
        if (machine == null) {
            return "Unknown machine";
        }
        String machineName = machine.getMachineName() == null ? "" : machine.getMachineName().trim();
        String machineId = machine.getMachineId() == null ? "" : machine.getMachineId().trim();
        return machineName + "[" + machineId + "]";
    }

    private static boolean isCobasC311(Machines machine) {
        return machine != null && "Cobas c311".equalsIgnoreCase(machine.getMachineName());
    }

    /**
     * Uses the trimmed machine id when present. Otherwise it uses name|path, for example "Cobas
     * c311|D:/c311". A null machine gives "".
     */
    private static String machineKey(Machines machine) {
        if (machine == null) {
            return "";
        }
        String machineId = machine.getMachineId() == null ? "" : machine.getMachineId().trim();
        if (!machineId.isEmpty()) {
            return machineId;
        }
        String path = machine.getFilePath() == null ? "" : machine.getFilePath().trim();
        return (machine.getMachineName() == null ? "" : machine.getMachineName().trim()) + "|" + path;
    }

    /**
     * Each entry is one line, timestamp|EVENT|detail. A null detail is written as empty text. The
     * file is created on first use and then appended.
     */
    private static void appendLog(String event, String detail) {
        try {
            Path parent = MONITOR_LOG.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            String entry = TIMESTAMP_FORMATTER.format(LocalDateTime.now())
                    + "|"
                    + event
                    + "|"
                    + (detail == null ? "" : detail)
                    + System.lineSeparator();
            Files.writeString(
                    MONITOR_LOG,
                    entry,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Logging failures should never interrupt machine monitoring.
        }
    }

    /**
     * Writes one line per machine with both the raw configured path and the absolute resolved
     * folder, or <null> when it cannot be resolved.
     */
    private static void logConfiguredFolders(String event, List<Machines> folderMachines) {
        if (folderMachines == null || folderMachines.isEmpty()) {
            appendLog(event, "No folder analyzers found.");
            return;
        }

        for (Machines machine : folderMachines) {
            Path resolvedFolder = resolveFolderToWatch(machine);
            String configuredPath = machine.getFilePath() == null ? "" : machine.getFilePath().trim();
            appendLog(
                    event,
                    describeMachine(machine)
                            + " | configured="
                            + configuredPath
                            + " | resolved="
                            + (resolvedFolder == null ? "<null>" : resolvedFolder.toAbsolutePath()));
        }
    }
}
