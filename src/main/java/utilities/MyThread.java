/*
 * Starts and runs one background job, picked by the thread's name: starting a listener object for
 * each network or serial lab machine, starting folder-based machines every 30 seconds, checking
 * folder locations every minute, or a loop that moves pending machine results into a JSON queue
 * and posts them through H2Connection. The run method creates a one-thread scheduler and switches
 * on the name. The startup jobs take machines from a supplied snapshot or from H2 and pass each
 * one through runMachineStartup, so one machine's failure does not stop the others. Serial cases
 * first check the COM port against both serial libraries, then parse the settings into the
 * listener or into the static RS232Settings. A static flag allows only one result checker per
 * process, and the checker reschedules itself with a delay that depends on how much work it found.
 */
package utilities;

import RS232.ABXPentra80;
import RS232.AbbotM2000;
import RS232.BT3000PlusChameleon;
import RS232.BiobaseESR;
import RS232.CellDynRuby;
import RS232.EpiCenterLIS;
import RS232.FlexorE;
import RS232.HoribaAbxMicroEs60;
import RS232.HoribaPentraC200;
import RS232.HumaCount60TS;
import RS232.HumaLytePlus3;
import RS232.Humalyzer300;
import RS232.Humalyzer3000SeriesAnalyzer;
import RS232.Humastar600;
import RS232.LansionBio;
import RS232.MICROS60;
import RS232.MedonicMseries;
import RS232.MindrayBC3600;
import RS232.Mythic18;
import RS232.Mythic60;
import RS232.NihonKodhen;
import RS232.Nihon_Celtac_3P;
import RS232.RS232Settings;
import RS232.SelectraJunior;
import RS232.SiemensDimension;
import RS232.SysmexCA600Series;
import RS232.SysmexFbcSerial;

import TCPIP.AbbottAlinitym;
import TCPIP.BeckManCoulter;
import TCPIP.BiobaseAnalyzer;
import TCPIP.CYANVISION;
import TCPIP.Chemray120;
import TCPIP.ECHOLUMENA;
import TCPIP.FUJIFILM_NX700;
import TCPIP.GeneXpert;
import TCPIP.GenruiFbcAnalyzer;
import TCPIP.HoribaAbxMicroEs60Tcp;
import TCPIP.HumaCount_30;
import TCPIP.HumaCount_80;
import TCPIP.MedonicMseriesSocket;
import TCPIP.MindrayBC6200;
import TCPIP.MindrayBs240Pro;
import TCPIP.MindrayC3100;
import TCPIP.Mythic18Socket;
import TCPIP.Mythic60Socket;
import TCPIP.SYSMEX;
import TCPIP.Seamaty;
import TCPIP.VitekCompact;

import com.fazecast.jSerialComm.SerialPort;

import dbConnection.H2Connection;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPortList;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

/**
 * Each instance does one job, chosen by the name given to its constructor. The scheduled jobs only
 * queue tasks on the executor that run creates, and those tasks keep running after run has
 * returned.
 */
class MyThread extends Thread{

    /**
     * Process-wide guard shared by every MyThread instance. The first call to
     * startAdaptiveResultChecker flips it to true and schedules the checker. Later calls, from any
     * instance or job name, see true and return without scheduling a second checker. Nothing here
     * ever resets it.
     */
    private static final AtomicBoolean RESULT_CHECKER_STARTED = new AtomicBoolean(false);
    /**
     * Has two roles: the number of queued rows fetched per posting pass, and the work threshold
     * for the fastest delay. A cycle whose combined count reaches 25 reschedules after
     * FAST_RESULT_CHECK_SECONDS.
     */
    private static final int RESULT_POST_BATCH_SIZE = 25;
    /**
     * Cap on how many machines have their pending results queued in one cycle. Only successful
     * queue calls count toward it.
     */
    private static final int RESULT_MACHINE_BATCH_SIZE = 10;
    /**
     * Delay after a cycle that did at least RESULT_POST_BATCH_SIZE units of work, a sign that more
     * may still be waiting.
     */
    private static final int FAST_RESULT_CHECK_SECONDS = 1;
    /**
     * Delay after a cycle that did some work, but less than a full batch.
     */
    private static final int ACTIVE_RESULT_CHECK_SECONDS = 3;
    /**
     * Delay for the first two idle cycles in a row. It is also the starting delay in each run,
     * before that run's outcome is known.
     */
    private static final int IDLE_RESULT_CHECK_SECONDS = 10;
    /**
     * Delay from the third idle cycle in a row onward, and after any cycle that throws.
     */
    private static final int MAX_IDLE_RESULT_CHECK_SECONDS = 30;

    /**
     * Read once by the switch in run. It must equal a case label exactly, including letter case
     * and hyphens. Otherwise the thread does nothing.
     */
    private String name;
    /**
     * Machines to start, when supplied. A null value makes the startup jobs query H2 instead. The
     * machine objects are used as they are, and serial startup writes each one's normalized COM
     * port back into it.
     */
    private final List<Machines> machineSnapshot;

    /**
     * With this constructor the startup jobs read their machine list from the database when run
     * executes.
     */
    public MyThread(String name) {
        this(name, null);
    }

    /**
     * A non-null snapshot, even an empty one, replaces the database query. An empty snapshot ends
     * the job with the "No ... machines found" message and starts nothing.
     */
    public MyThread(String name, List<Machines> machineSnapshot) {
        this.name = name;
        this.machineSnapshot = machineSnapshot;
    }

    /**
     * Gives a placeholder for text in messages: null, empty or whitespace-only input becomes "-".
     * For example, "  " gives "-", while " COM3" is kept with its leading space. parseSerialInt
     * also depends on it: a missing value becomes "-", which then fails to parse, so null and
     * blank input produce the same error path.
     */
    private String safeValue(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Builds the tag used in startup messages. For example, name "Mythic18" and ID "4" give
     * "Mythic18 [ID 4]". A missing name or ID shows as "-", and a null machine gets a fixed label
     * instead of throwing.
     */
    private String buildMachineLabel(Machines machine) {
        if (machine == null) {
            return "Unknown machine [ID -]";
        }
        return safeValue(machine.getMachineName()) + " [ID " + safeValue(machine.getMachineId()) + "]";
    }

    /**
     * Lists every serial field as it is stored on the machine, for startup and failure messages.
     * Values appear as they will be parsed, so a bad baud text such as "96OO" is visible in the
     * error line next to the parse failure.
     */
    private String buildSerialConfiguration(Machines machine) {
        if (machine == null) {
            return "port=-, baud=-, dataBits=-, stopBits=-, parity=-, serialNumber=-";
        }
        return "port=" + safeValue(machine.getComport())
            + ", baud=" + safeValue(machine.getBaudrate())
            + ", dataBits=" + safeValue(machine.getDatabits())
            + ", stopBits=" + safeValue(machine.getStopbits())
            + ", parity=" + safeValue(machine.getParity())
            + ", serialNumber=" + safeValue(machine.getSerialNumber());
    }

    /**
     * Trims and upper-cases the port name, so " com3 " becomes "COM3". Null becomes an empty
     * string, which the blank check in configureCommonSerialMachine then rejects.
     */
    private String normalizeComPort(String portName) {
        if (portName == null) {
            return "";
        }
        return portName.trim().toUpperCase();
    }

    /**
     * Produces the key for the serial switch. It removes every run of whitespace, underscores and
     * hyphens, then upper-cases the rest. For example, "BT3000 Plus-Chameleon" becomes
     * "BT3000PLUSCHAMELEON" and "Nihon_Celtac_3P" becomes "NIHONCELTAC3P". A null machine or a
     * null name gives "", which no case matches, so it reaches the default case and fails.
     */
    private String normalizeMachineName(Machines machine) {
        if (machine == null || machine.getMachineName() == null) {
            return "";
        }
        return machine.getMachineName().replaceAll("[\\s_-]+", "").toUpperCase();
    }

    /**
     * Called before the port is normalized, so this line shows the port exactly as it is stored in
     * the machine record.
     */
    private void logSerialStartupAttempt(Machines machine) {
        AddToDisplay.Display("Starting serial machine listener: " + buildMachineLabel(machine)
            + " | " + buildSerialConfiguration(machine), DisplayMessageType.INFORMATION);
    }

    /**
     * Logs a named step with the machine's current settings. Every call comes after
     * configureCommonSerialMachine has rewritten the port, so these lines show the normalized
     * port.
     */
    private void logSerialStep(Machines machine, String step) {
        AddToDisplay.Display("Serial startup step: " + step
            + " | " + buildMachineLabel(machine)
            + " | " + buildSerialConfiguration(machine), DisplayMessageType.INFORMATION);
    }

    /**
     * Parses a required integer setting. The input is not trimmed, so "9600 " fails just as a
     * missing value does. On failure it displays the field name, the raw value and the full serial
     * configuration, then rethrows the same NumberFormatException. That aborts the startup action
     * before the listener's start is reached.
     */
    private int parseSerialInt(Machines machine, String fieldName, String rawValue) {
        try {
            return Integer.parseInt(safeValue(rawValue));
        } catch (NumberFormatException exception) {
            AddToDisplay.Display("Serial startup failed while parsing " + fieldName
                + ": " + safeValue(rawValue)
                + " | " + buildMachineLabel(machine)
                + " | " + buildSerialConfiguration(machine), DisplayMessageType.ERROR);
            logger.PrintStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Accepts parity names in any letter case: EVEN gives 2, ODD gives 1 and NONE gives 0. Any
     * other text must be a numeric code, which passes through, so "2" gives 2. Names such as
     * "Mark", as well as blank or null values, go to parseSerialInt and throw.
     */
    private int parseParityValue(Machines machine) {
        String rawValue = safeValue(machine == null ? null : machine.getParity());
        if ("EVEN".equalsIgnoreCase(rawValue)) {
            return 2;
        }
        if ("ODD".equalsIgnoreCase(rawValue)) {
            return 1;
        }
        if ("NONE".equalsIgnoreCase(rawValue)) {
            return 0;
        }
        return parseSerialInt(machine, "parity", rawValue);
    }

    /**
     * With usesJSerialComm set to true, a count of 1 or 2 becomes the matching jSerialComm
     * SerialPort stop-bit constant, and any other parsed number passes through unchanged. With
     * false, the raw count is returned; the legacy RS232Settings path uses this form.
     */
    private int parseStopBitsValue(Machines machine, boolean usesJSerialComm) {
        int stopBits = parseSerialInt(machine, "stopbits", machine == null ? null : machine.getStopbits());
        if (!usesJSerialComm) {
            return stopBits;
        }
        return switch (stopBits) {
            case 1 -> SerialPort.ONE_STOP_BIT;
            case 2 -> SerialPort.TWO_STOP_BITS;
            default -> stopBits;
        };
    }

    /**
     * Lists ports for display only, using the jssc library. Throwable is caught, so even an Error
     * raised during enumeration is only displayed and logged, and the port check that follows
     * still runs. A null or empty array is shown as "none".
     */
    private void logAvailableSerialPorts(Machines machine) {
        try {
            String[] availablePorts = SerialPortList.getPortNames();
            String portSummary = availablePorts == null || availablePorts.length == 0
                ? "none"
                : String.join(", ", availablePorts);
            AddToDisplay.Display("Available serial ports at startup: " + portSummary
                + " | " + buildMachineLabel(machine), DisplayMessageType.INFORMATION);
        } catch (Throwable throwable) {
            AddToDisplay.Display("Failed to enumerate serial ports: " + throwable.getMessage()
                + " | " + buildMachineLabel(machine), DisplayMessageType.ERROR);
            logger.PrintStackTrace(throwable);
        }
    }

    /**
     * Runs the checks shared by every serial case before any listener is created. It writes the
     * normalized port back onto the machine, rejects a blank port or the "NO PORTS DETECTED"
     * entry, and requires the port to appear in the jSerialComm or the jssc port list. Any failure
     * throws, and runMachineStartup then reports the machine as failed.
     */
    private void configureCommonSerialMachine(Machines machine, String machineType) {
        // Normalizing first means every later getComport call, including the setters in the switch
        // cases and RS232Settings.COMPORT, reads the trimmed upper-case name.
        machine.setComport(normalizeComPort(machine.getComport()));
        logSerialStep(machine, "Loading serial machine settings for " + machineType);

        // The comparison ignores letter case and runs after normalization, so any casing or
        // padding of that entry is rejected as well.
        if (machine.getComport() == null || machine.getComport().isBlank()
            || "NO PORTS DETECTED".equalsIgnoreCase(machine.getComport())) {
            IllegalStateException exception = new IllegalStateException("COM port is blank");
            logger.PrintStackTrace(exception);
            throw exception;
        }

        logAvailableSerialPorts(machine);

        // Ports are compared by system name, ignoring letter case. For example, a configured
        // "COM3" matches a listed "com3".
        boolean portAvailable = false;
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (machine.getComport().equalsIgnoreCase(port.getSystemPortName())) {
                portAvailable = true;
                break;
            }
        }
        // The jssc list is checked only when jSerialComm did not report the port, so a port listed
        // by either library passes.
        if (!portAvailable) {
            for (String portName : SerialPortList.getPortNames()) {
                if (machine.getComport().equalsIgnoreCase(portName)) {
                    portAvailable = true;
                    break;
                }
            }
        }

        // Unlike the blank-port case, this exception is not stack-traced here; runMachineStartup
        // displays and logs it.
        if (!portAvailable) {
            throw new IllegalStateException("Configured COM port " + machine.getComport()
                + " is not currently available");
        }
    }

    /**
     * Used for listener classes that are built without settings. It checks the port, then fills
     * the static RS232Settings fields in the order shown. A parse failure stops partway through,
     * leaving earlier fields such as COMPORT and BAUD already overwritten with this machine's
     * values.
     */
    private void configureLegacySerialMachine(Machines machine, String machineType) {
        configureCommonSerialMachine(machine, machineType);

        // Legacy serial machine classes read their settings from the static RS232Settings.
        RS232Settings.COMPORT = machine.getComport();
        RS232Settings.BAUD = parseSerialInt(machine, "baudrate", machine.getBaudrate());
        RS232Settings.PARITY = parseParityValue(machine);
        RS232Settings.DATABIT_LENGTH = parseSerialInt(machine, "databits", machine.getDatabits());
        // Passing false stores the configured count untranslated, so "2" stores 2 rather than a
        // jSerialComm constant.
        RS232Settings.STOPBIT = parseStopBitsValue(machine, false);
    }

    /**
     * The Throwable catch keeps one machine's failure from stopping forEach. A bad port number, a
     * missing COM port or a null machine name inside the action is reported here, and the next
     * machine still starts, as does an unknown name, which the switch default throws for. An
     * empty-endpoint break raises nothing, so it is still followed by the "Started" message.
     */
    private void runMachineStartup(Machines machine, Runnable startupAction) {
        // Worked out before the action runs, so both the success message and the failure message
        // name the machine, even when it is null.
        String machineName = machine == null ? "Unknown machine" : machine.getMachineName();
        String machineId = machine == null ? "-" : machine.getMachineId();
        try {
            startupAction.run();
            AddToDisplay.Display("Started machine listener: " + machineName + " [ID " + machineId + "]", DisplayMessageType.INFORMATION);
        } catch (Throwable exception) {
            AddToDisplay.Display("Failed to start machine " + machineName + " [ID " + machineId + "]: "
                + exception.getMessage(), DisplayMessageType.ERROR);
            // A second error line gives the full serial configuration. Network machines get it
            // too, and their serial fields simply show whatever is stored, or "-".
            AddToDisplay.Display("Machine startup details: " + buildMachineLabel(machine)
                + " | " + buildSerialConfiguration(machine), DisplayMessageType.ERROR);
            logger.PrintStackTrace(exception);
        }
    }

    /**
     * Starts at most one checker per process. After each run the checker schedules itself again
     * with a one-shot schedule call instead of a fixed rate, so each delay can be chosen from that
     * run's result. The single-thread executor means runs never overlap.
     */
    private void startAdaptiveResultChecker(ScheduledExecutorService executor) {
        // compareAndSet performs the check and the set as one atomic step, so two MyThread
        // instances that start result jobs at the same moment still produce only one checker.
        if (!RESULT_CHECKER_STARTED.compareAndSet(false, true)) {
            return;
        }

        AddToDisplay.Display("Result checker started.", DisplayMessageType.INFORMATION);

        // A one-element array lets the anonymous Runnable update the count. Only the executor's
        // single thread touches it.
        final int[] idleCycles = {0};
        Runnable checker = new Runnable() {
            @Override
            public void run() {
                // Default delay that stays in place if runResultCheckCycle throws before a branch
                // assigns one; the catch then sets the maximum anyway.
                int nextDelaySeconds = IDLE_RESULT_CHECK_SECONDS;
                try {
                    int workDone = runResultCheckCycle();
                    // Worked delays: 25 or more units of work give 1 s, and 1 to 24 units give 3
                    // s. Idle cycles give 10 s, then 10 s, then 30 s from the third idle cycle in
                    // a row onward. Any work resets the idle count to zero.
                    if (workDone > 0) {
                        idleCycles[0] = 0;
                        nextDelaySeconds = workDone >= RESULT_POST_BATCH_SIZE
                            ? FAST_RESULT_CHECK_SECONDS
                            : ACTIVE_RESULT_CHECK_SECONDS;
                    } else {
                        idleCycles[0]++;
                        nextDelaySeconds = idleCycles[0] >= 3
                            ? MAX_IDLE_RESULT_CHECK_SECONDS
                            : IDLE_RESULT_CHECK_SECONDS;
                    }
                } catch (Throwable exception) {
                    AddToDisplay.Display("Result checker error: " + exception.getMessage(), DisplayMessageType.ERROR);
                    logger.PrintStackTrace(exception);
                    // A failure leaves idleCycles as it was, so the idle count picks up where it
                    // left off on the next quiet cycle.
                    nextDelaySeconds = MAX_IDLE_RESULT_CHECK_SECONDS;
                } finally {
                    // Placed in finally so the checker is rescheduled after success, after an idle
                    // cycle and after an error alike. Without it, a single exception would end
                    // result posting for the rest of the process.
                    executor.schedule(this, nextDelaySeconds, TimeUnit.SECONDS);
                }
            }
        };

        // The first check runs at once instead of after an idle delay.
        executor.schedule(checker, 0, TimeUnit.SECONDS);
    }

    /**
     * Runs one cycle: it counts the waiting JSON rows and the pending machine results, queues
     * results for up to RESULT_MACHINE_BATCH_SIZE machines, then posts up to
     * RESULT_POST_BATCH_SIZE queued rows. It returns the machines queued plus the posts that
     * returned normally. For example, 3 machines and 20 posts give 23, which leads to a 3-second
     * delay.
     */
    private int runResultCheckCycle() {
        // A new H2Connection is created for every cycle, so nothing carries between cycles through
        // it.
        H2Connection h2Connection = new H2Connection();
        // Counted before any queuing, so rows added by this cycle's queuing step are not included
        // here. The posting condition below covers them through workDone.
        int queuedCount = h2Connection.countUnsubmittedJson();
        int pendingResultCount = h2Connection.countPendingMachineResults();
        int workDone = 0;

        if (pendingResultCount > 0) {
            workDone += queuePendingMachineResults(h2Connection);
        }

        // Posts when rows were already waiting, or when queuing just succeeded for at least one
        // machine and may have added rows. When both counts were zero, the cycle does no database
        // work beyond the two counts.
        if (queuedCount > 0 || workDone > 0) {
            workDone += postQueuedJsonResults(h2Connection);
        }

        return workDone;
    }

    /**
     * Goes through the machines that have pending results and asks H2Connection to queue each
     * one's results. Null machines and blank IDs are skipped and not counted. An SQLException is
     * displayed and the loop moves on, while any other exception escapes to the checker's catch.
     */
    private int queuePendingMachineResults(H2Connection h2Connection) {
        List<Machines> machines = h2Connection.returnMachinesListWithPendingResults();
        if (machines == null || machines.isEmpty()) {
            return 0;
        }

        int processedMachines = 0;
        for (Machines machine : machines) {
            // The cap counts only successful calls, so when some calls fail, more than ten
            // machines may be tried in one cycle.
            if (processedMachines >= RESULT_MACHINE_BATCH_SIZE) {
                break;
            }
            if (machine == null || machine.getMachineId() == null || machine.getMachineId().isBlank()) {
                continue;
            }
            try {
                // The return value is not used. This method reports only the number of calls that
                // succeeded.
                h2Connection.returnResultsListLIS(machine.getMachineId());
                processedMachines++;
            } catch (SQLException ex) {
                AddToDisplay.Display("Failed to queue results for " + safeValue(machine.getMachineName())
                    + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            }
        }
        return processedMachines;
    }

    /**
     * Posts up to 25 queued rows, each a list holding the queue ID, the payload and an optional
     * machine ID. It returns the number of postMachineResults calls that returned without
     * throwing; skipped rows and failed rows are not counted.
     */
    private int postQueuedJsonResults(H2Connection h2Connection) {
        List<List<String>> queuedResults = h2Connection.returnUnsubmittedJson(RESULT_POST_BATCH_SIZE);
        if (queuedResults == null || queuedResults.isEmpty()) {
            return 0;
        }

        int postedAttempts = 0;
        AddToDisplay.Display("Posting queued results: " + queuedResults.size(), DisplayMessageType.INFORMATION);

        for (List<String> queuedResult : queuedResults) {
            try {
                // A row needs at least an ID and a payload. A shorter row is skipped with a
                // warning instead of being indexed past its end.
                if (queuedResult == null || queuedResult.size() < 2) {
                    AddToDisplay.Display("Skipped an invalid queued LIS result.", DisplayMessageType.WARNING);
                    continue;
                }

                String queueId = queuedResult.get(0);
                String payload = queuedResult.get(1);
                // The machine ID is optional; a two-element row is posted with an empty machine
                // ID.
                String machineId = queuedResult.size() > 2 ? queuedResult.get(2) : "";

                // A null, empty or whitespace-only payload is skipped with a warning, and
                // postMachineResults is never called for it.
                if (payload == null || payload.isBlank()) {
                    AddToDisplay.Display("Skipped empty queued LIS result ID " + safeValue(queueId) + ".", DisplayMessageType.WARNING);
                    continue;
                }

                h2Connection.postMachineResults(payload, queueId, machineId);
                postedAttempts++;
            } catch (Throwable exception) {
                AddToDisplay.Display("Queued LIS result failed; continuing with the next result: "
                    + exception.getMessage(), DisplayMessageType.ERROR);
                logger.PrintStackTrace(exception);
            }
        }

        return postedAttempts;
    }
    
    /**
     * Creates a one-thread scheduler, then switches on the name. The startup jobs do all their
     * work inside this call. The scheduled jobs return at once and leave their tasks running on
     * the executor. A name that matches no case does nothing, and a null name throws
     * NullPointerException at the switch.
     */
    @Override
    public void run(){
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        switch (name) {
            case "Start-All-Folder-Machines":
                // Fixed-rate rules: the first run happens at once, then one every 30 seconds. On
                // the single thread, a run that overruns delays the next run instead of
                // overlapping it. An exception that escapes a run cancels all later runs.
                executor.scheduleAtFixedRate(() -> {
                    // A new OtherUtilities is created for each run, so no state carries from one
                    // run to the next through it.
                    OtherUtilities otherUtilities = new OtherUtilities();
                    otherUtilities.startAllMachinesWithFolders();
                }, 0, 30, TimeUnit.SECONDS); 
                break;

            case "Start-All-Ip-Machines":{
                H2Connection h2Connection = new H2Connection();
                // The snapshot is used even when empty. Only a null snapshot falls back to the
                // database list of machines that have IP settings.
                List<Machines> allMachinesWithIps = machineSnapshot != null
                    ? machineSnapshot
                    : h2Connection.returnMachinesListWithIps();
                if (allMachinesWithIps == null || allMachinesWithIps.isEmpty()) {
                    AddToDisplay.Display("No network machines found to start.", DisplayMessageType.INFORMATION);
                    // This break leaves the outer switch, so no network machine is started.
                    break;
                }
                // Iterate over the list and call the methods on each element
                allMachinesWithIps.forEach(machine -> {
                    runMachineStartup(machine, () -> {
                    // Matches the upper-cased name with its spaces and punctuation kept, unlike
                    // the serial switch. So "Sysmex FBC Analyzer" matches, but "SysmexFBCAnalyzer"
                    // does not. A null machine or a null name throws NullPointerException here,
                    // which is reported as a failed start.
                    switch (machine.getMachineName().toUpperCase()) {
                        // Cases built like this one parse the port and the machine ID with
                        // Integer.valueOf. A null or non-numeric value throws before start, so no
                        // listener starts. The IP field is passed through as a plain string, not
                        // parsed into endpoints.
                        case "MINDRAYBC6200": {
                            MindrayBC6200 mindrayBC6200obj = new MindrayBC6200();
                            mindrayBC6200obj.setMyPort(Integer.valueOf(machine.getPort()));
                            mindrayBC6200obj.setMyIpAddress(machine.getIpaddress());
                            mindrayBC6200obj.setMachineId(Integer.valueOf(machine.getMachineId()));
                            mindrayBC6200obj.start();
                            break;
                        }

                        case "VITEKCOMPACT": {
                            VitekCompact vitekCompact = new VitekCompact();
                            vitekCompact.setMyPort(Integer.valueOf(machine.getPort()));
                            vitekCompact.setMyIpAddress(machine.getIpaddress());
                            vitekCompact.setMachineId(Integer.valueOf(machine.getMachineId()));
                            vitekCompact.start();
                            break;
                        }
                        case "SYSMEX":
                        case "SYSMEX FBC ANALYZER":
                        case "BIOBASE SEROLOGY ANALYZER (MICRO PLATE READER)":
                        case "BIOBASE SEROLOGY ANALYZER":
                        case "BIOBASE MICRO PLATE READER": {
                            // The label is chosen by prefix: any of the three BIOBASE names gets
                            // the Biobase label, while SYSMEX and SYSMEX FBC ANALYZER get the
                            // Sysmex label. All five names use the same SYSMEX listener class.
                            boolean biobaseSerology = machine.getMachineName().toUpperCase().startsWith("BIOBASE");
                            String analyzerLabel = biobaseSerology ? "Biobase Serology Analyzer (Micro Plate Reader)" : "Sysmex FBC Analyzer";
                            // Endpoints are parsed from the IP field and the port field together.
                            // One listener is started for each endpoint that has a positive port.
                            List<NetworkEndpointParser.Endpoint> sysmexEndpoints = NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());
                            if (sysmexEndpoints.isEmpty()) {
                                AddToDisplay.Display(analyzerLabel + " startup skipped because no valid network endpoint is configured for machine ID " + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            // Each endpoint gets its own listener with that endpoint's host and
                            // port. An endpoint whose port is zero or less is skipped with a
                            // warning.
                            for (NetworkEndpointParser.Endpoint endpoint : sysmexEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(analyzerLabel + " endpoint skipped because port is missing: " + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                SYSMEX sysmex = new SYSMEX();
                                sysmex.setAnalyzerName(analyzerLabel);
                                sysmex.setMyPort(endpoint.getPort());
                                sysmex.setMyIpAddress(endpoint.getHost());
                                // The machine ID is parsed again for each endpoint. If it is not
                                // numeric, the first listener is built but never started, and the
                                // exception ends this machine's startup.
                                sysmex.setMachineId(Integer.valueOf(machine.getMachineId()));
                                sysmex.start();
                            }
                            break;
                        }
                        case "MYTHIC60 SOCKET":
                        case "MYTHIC60 TCP":
                        case "MYTHIC60 TCP/IP": {
                            List<NetworkEndpointParser.Endpoint> endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Mythic60 Socket startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : endpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "Mythic60 Socket endpoint has no valid port: " + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                Mythic60Socket mythic60Socket = new Mythic60Socket();
                                mythic60Socket.setMyPort(endpoint.getPort());
                                // Only the endpoint's port is used here; the host is always passed
                                // as an empty string.
                                mythic60Socket.setMyIpAddress("");
                                mythic60Socket.setMachineId(Integer.valueOf(machine.getMachineId()));
                                mythic60Socket.start();
                            }
                            break;
                        }
                        case "HORIBA ABX MICRO ES60 FBC ANALYZER":
                        case "HORIBA ABX MICRO ES60":
                        case "ABX MICRO ES60": {
                            List<NetworkEndpointParser.Endpoint> endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());
                            if (endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Horiba ABX Micro ES60 startup skipped: no valid endpoint for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }
                            for (NetworkEndpointParser.Endpoint endpoint : endpoints) {
                                // Endpoints without a positive port are skipped without a warning
                                // here. The listener receives only a port and a machine ID, no
                                // host.
                                if (endpoint.getPort() <= 0) continue;
                                HoribaAbxMicroEs60Tcp horiba = new HoribaAbxMicroEs60Tcp();
                                horiba.setPort(endpoint.getPort());
                                horiba.setMachineId(Integer.valueOf(machine.getMachineId()));
                                horiba.start();
                            }
                            break;
                        }

                        case "BIOBASE AUTO HEMATOLOGY ANALYZER":
                        case "BIOBASE ANALYZER":
                        // The run-together form has its own label because this switch keeps
                        // spaces.
                        case "BIOBASEANALYZER": {
                            List<NetworkEndpointParser.Endpoint> endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Biobase Auto Hematology Analyzer startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : endpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "Biobase Auto Hematology Analyzer endpoint has no valid port: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                BiobaseAnalyzer biobaseAnalyzer = new BiobaseAnalyzer();
                                biobaseAnalyzer.setMyPort(endpoint.getPort());
                                biobaseAnalyzer.setMyIpAddress(endpoint.getHost());
                                biobaseAnalyzer.setMachineId(Integer.valueOf(machine.getMachineId()));
                                biobaseAnalyzer.start();
                            }
                            break;
                        }

                        case "GENRUI FBC ANALYZER":
                        case "GENRUI FBC":
                        case "GENRUI": {
                            List<NetworkEndpointParser.Endpoint> endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Genrui FBC Analyzer startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            // Same endpoint pattern as above: one listener per endpoint with a
                            // positive port, each bound with that endpoint's host.
                            for (NetworkEndpointParser.Endpoint endpoint : endpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "Genrui FBC Analyzer endpoint has no valid port: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                GenruiFbcAnalyzer genrui = new GenruiFbcAnalyzer();
                                genrui.setMyPort(endpoint.getPort());
                                genrui.setMyIpAddress(endpoint.getHost());
                                genrui.setMachineId(Integer.valueOf(machine.getMachineId()));
                                genrui.start();
                            }
                            break;
                        }

                        // Plain MYTHIC18 starts the socket listener here. The serial job has its
                        // own MYTHIC18 case, so which listener runs depends on whether the machine
                        // comes from the IP list or the serial list.
                        case "MYTHIC18":
                        case "MYTHIC18 - SOCKET CONNECTION":
                        case "MYTHIC18 SOCKET":
                        case "MYTHIC18 TCP":
                        case "MYTHIC18 TCP/IP": {
                            List<NetworkEndpointParser.Endpoint> endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Mythic18 Socket startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : endpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "Mythic18 Socket endpoint has no valid port: " + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                Mythic18Socket mythic18Socket = new Mythic18Socket();
                                mythic18Socket.setMyPort(endpoint.getPort());
                                // As in the Mythic60 socket case, only the port is taken from each
                                // endpoint.
                                mythic18Socket.setMyIpAddress("");
                                mythic18Socket.setMachineId(Integer.valueOf(machine.getMachineId()));
                                mythic18Socket.start();
                            }
                            break;
                        }
                        // In this switch the name refers to the TCPIP MindrayC3100 imported above;
                        // the serial switch names RS232.MindrayC3100 in full.
                        case "MINDRAYC3100": {
                            List<NetworkEndpointParser.Endpoint> mindrayC3100Endpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (mindrayC3100Endpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "MindrayC3100 startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : mindrayC3100Endpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "MindrayC3100 endpoint skipped because port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                MindrayC3100 mindrayC3100 = new MindrayC3100();
                                mindrayC3100.setMyPort(endpoint.getPort());
                                mindrayC3100.setMyIpAddress(endpoint.getHost());
                                mindrayC3100.setMachineId(Integer.valueOf(machine.getMachineId()));
                                mindrayC3100.start();
                            }
                            break;
                        }

                        // Port and machine ID are parsed with Integer.valueOf, the same as the
                        // MINDRAYBC6200 case.
                        case "MINDRAYBS240PRO": {
                            MindrayBs240Pro mindrayBs240Pro = new MindrayBs240Pro();
                            mindrayBs240Pro.setMyPort(Integer.valueOf(machine.getPort()));
                            mindrayBs240Pro.setMyIpAddress(machine.getIpaddress());
                            mindrayBs240Pro.setMachineId(Integer.valueOf(machine.getMachineId()));
                            mindrayBs240Pro.start();
                            break;
                        }
                        case "CYANVISION": {
                            CYANVISION cyanvision = new CYANVISION();
                            cyanvision.setMyPort(Integer.valueOf(machine.getPort()));
                            cyanvision.setMyIpAddress(machine.getIpaddress());
                            cyanvision.setMachineId(Integer.valueOf(machine.getMachineId()));
                            cyanvision.start();
                            break;
                        }

                        case "GENEXPERT": {
                            List<NetworkEndpointParser.Endpoint> geneXpertEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (geneXpertEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "GENEXPERT startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : geneXpertEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "GENEXPERT endpoint skipped because port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                GeneXpert geneXpert = new GeneXpert();
                                geneXpert.setMyPort(endpoint.getPort());
                                geneXpert.setMyIpAddress(endpoint.getHost());
                                geneXpert.setMachineId(Integer.valueOf(machine.getMachineId()));
                                geneXpert.start();
                            }
                            break;
                        }

                        // Four names share the Seamaty listener. The messages use the machine's
                        // own name, so a warning shows which variant was configured.
                        case "SEAMATY":
                        case "BIOANTIBODY CHEMISTRY ANALYZER BK120":
                        case "BIOANTIBODYCHEMISTRYANALYZERBK120":
                        case "BK120": {
                            List<NetworkEndpointParser.Endpoint> seamatyEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (seamatyEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    machine.getMachineName()
                                        + " startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : seamatyEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        machine.getMachineName()
                                            + " endpoint skipped because port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }

                                Seamaty seamaty = new Seamaty();
                                seamaty.setMyPort(endpoint.getPort());
                                seamaty.setMyIpAddress(endpoint.getHost());
                                seamaty.setMachineId(Integer.valueOf(machine.getMachineId()));
                                seamaty.start();
                            }
                            break;
                        }

                        case "MEDONICMSERIES": {
                            List<NetworkEndpointParser.Endpoint> medonicEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());
                            if (medonicEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "MedonicMseries startup skipped: no socket endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }
                            for (NetworkEndpointParser.Endpoint endpoint : medonicEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "MedonicMseries endpoint skipped because its port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }
                                MedonicMseriesSocket medonic = new MedonicMseriesSocket();
                                medonic.setMyPort(endpoint.getPort());
                                medonic.setMyIpAddress(endpoint.getHost());
                                // The machine ID goes through parseSerialInt, so a bad ID is
                                // displayed together with the serial configuration before the
                                // exception ends startup.
                                medonic.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                medonic.start();
                            }
                            break;
                        }

                        case "CHEMRAY120": {
                            List<NetworkEndpointParser.Endpoint> chemrayEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());

                            if (chemrayEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "Chemray120 startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            // Ports already started, kept in insertion order. This stops two
                            // listeners from starting on one port when several endpoints share it.
                            Set<Integer> chemrayListenerPorts = new LinkedHashSet<>();

                            for (NetworkEndpointParser.Endpoint endpoint : chemrayEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "Chemray120 endpoint skipped because port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }
                                // add returns false for a port that is already in the set. For
                                // example, hosts A:5000 and B:5000 start only one listener, bound
                                // with host A, the first one seen.
                                if (!chemrayListenerPorts.add(endpoint.getPort())) {
                                    continue;
                                }

                                Chemray120 chemray120 = new Chemray120();
                                chemray120.setMyPort(endpoint.getPort());
                                chemray120.setMyIpAddress(endpoint.getHost());
                                chemray120.setMachineId(Integer.valueOf(machine.getMachineId()));
                                chemray120.start();
                            }
                            break;
                        }

                        case "ABBOTTALINITYM":{
                            List<NetworkEndpointParser.Endpoint> alinityEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());
                            if (alinityEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "ABBOTTALINITYM startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            // Distinct listener ports, in the order first seen. Hosts are not
                            // kept, because these listeners are started with an empty IP.
                            Set<Integer> alinityListenerPorts = new LinkedHashSet<>();
                            // Parses only the port field, with an empty host, to get a fallback
                            // for endpoints that have no port of their own. The first endpoint's
                            // port is used, or -1 when nothing parses.
                            List<NetworkEndpointParser.Endpoint> configuredPort =
                                NetworkEndpointParser.parse("", machine.getPort());
                            int fallbackPort = configuredPort.isEmpty() ? -1 : configuredPort.get(0).getPort();
                            for (NetworkEndpointParser.Endpoint endpoint : alinityEndpoints) {
                                // Example: an endpoint with no port and one with port 6000, plus a
                                // port field that parses to 5000, give listener ports 5000 and
                                // 6000. With no fallback, the endpoint without a port is skipped
                                // with a warning.
                                int listenerPort = endpoint.getPort() > 0 ? endpoint.getPort() : fallbackPort;
                                if (listenerPort <= 0) {
                                    AddToDisplay.Display(
                                        "ABBOTTALINITYM endpoint skipped because port is missing: "
                                            + endpoint.toHostPort(), DisplayMessageType.WARNING);
                                    continue;
                                }
                                alinityListenerPorts.add(listenerPort);
                            }

                            for (Integer listenerPort : alinityListenerPorts) {
                                AbbottAlinitym abbottAlinitym = new AbbottAlinitym();
                                abbottAlinitym.setMyPort(listenerPort);
                                abbottAlinitym.setMyIpAddress("");
                                abbottAlinitym.setMachineId(Integer.valueOf(machine.getMachineId()));
                                abbottAlinitym.start();
                                // Pauses after each listener start, including the last one. This
                                // blocks the startup thread, so three ports add nine seconds
                                // before the next machine in the list is started.
                                try {
                                    Thread.sleep(3000); //delay of 3 seconds (3000 milliseconds)
                                } catch (InterruptedException ex) {
                                    // Restores the interrupt flag. Thread.sleep then throws at
                                    // once on later iterations, so the remaining listeners still
                                    // start, but without the pause.
                                    Thread.currentThread().interrupt();
                                    Logger.getLogger(MyThread.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            break;
                        }
                        case "BECKMAN-COULTER": {
                            // Built the same way as MINDRAYBC6200: the port field must be a single
                            // number, and the IP is passed as it is.
                            BeckManCoulter beckManCoulter = new BeckManCoulter();
                            beckManCoulter.setMyPort(Integer.valueOf(machine.getPort()));
                            beckManCoulter.setMyIpAddress(machine.getIpaddress());
                            beckManCoulter.setMachineId(Integer.valueOf(machine.getMachineId()));
                            beckManCoulter.start();
                            break;
                        }
                        case "ECHOLUMENA": {
                            List<NetworkEndpointParser.Endpoint> echolumenaEndpoints =
                                NetworkEndpointParser.parse(machine.getIpaddress(), machine.getPort());
                            // When no endpoint parses, this break leaves only the inner switch, so
                            // the machine is still reported as started.
                            if (echolumenaEndpoints.isEmpty()) {
                                AddToDisplay.Display(
                                    "ECHOLUMENA startup skipped because no valid network endpoint is configured for machine ID "
                                        + machine.getMachineId(), DisplayMessageType.WARNING);
                                break;
                            }

                            for (NetworkEndpointParser.Endpoint endpoint : echolumenaEndpoints) {
                                if (endpoint.getPort() <= 0) {
                                    AddToDisplay.Display(
                                        "ECHOLUMENA endpoint skipped because port is missing: " + endpoint.toHostPort(),
                                        DisplayMessageType.WARNING);
                                    continue;
                                }
                                ECHOLUMENA echolumena = new ECHOLUMENA();
                                echolumena.setMyPort(endpoint.getPort());
                                echolumena.setMyIpAddress(endpoint.getHost());
                                echolumena.setMachineId(Integer.valueOf(machine.getMachineId()));
                                echolumena.start();
                            }
                            break;
                        }
                        // The HUMACOUNT_30 and HUMACOUNT_80 cases are built the same way: the port
                        // and ID are parsed with Integer.valueOf, and the IP is passed unparsed.
                        case "HUMACOUNT_30": {
                            HumaCount_30 humaCount_30 = new HumaCount_30();
                            humaCount_30.setMyPort(Integer.valueOf(machine.getPort()));
                            humaCount_30.setMyIpAddress(machine.getIpaddress());
                            humaCount_30.setMachineId(Integer.valueOf(machine.getMachineId()));
                            humaCount_30.start();
                            break;
                        }
                        case "HUMACOUNT_80": {
                            HumaCount_80 humaCount_80 = new HumaCount_80();
                            humaCount_80.setMyPort(Integer.valueOf(machine.getPort()));
                            humaCount_80.setMyIpAddress(machine.getIpaddress());
                            humaCount_80.setMachineId(Integer.valueOf(machine.getMachineId()));
                            humaCount_80.start();
                            break;
                        }
                        // The underscore is part of the match: because this switch keeps
                        // punctuation, "FUJIFILM NX700" with a space would reach the default case.
                        case "FUJIFILM_NX700": {
                            FUJIFILM_NX700 fujifilm_nx700 = new FUJIFILM_NX700();
                            fujifilm_nx700.setMyPort(Integer.valueOf(machine.getPort()));
                            fujifilm_nx700.setMyIpAddress(machine.getIpaddress());
                            fujifilm_nx700.setMachineId(Integer.valueOf(machine.getMachineId()));
                            fujifilm_nx700.start();
                            break;
                        }
                        default:
                            // An unknown name starts nothing, so runMachineStartup reports it as
                            // a failed start.
                            throw new IllegalArgumentException(machine.getMachineName() + " Functionary nnot found");
                    }
                    });
                });
                break;
            }
               
            case "Start-All-Serial-Machines":{
                    H2Connection h2Connection = new H2Connection();
                    List<Machines> allMachinesWithSerial = machineSnapshot != null
                        ? machineSnapshot
                        : h2Connection.returnMachinesListWithSerial();
                    if (allMachinesWithSerial == null || allMachinesWithSerial.isEmpty()) {
                        AddToDisplay.Display("No serial machines found to start.", DisplayMessageType.INFORMATION);
                        break;
                    }
                    // Iterate over the list and call the methods on each element
                    allMachinesWithSerial.forEach(machine -> {
                        runMachineStartup(machine, () -> {
                        // Logged before the switch, so even a machine with an unknown name has its
                        // stored configuration shown before the failure.
                        logSerialStartupAttempt(machine);

                        // Names are compared without spaces, underscores or hyphens, so "Abx Micro
                        // S60" and "ABX_MICRO_S60" both match ABXMICROS60.
                        String normalizedMachineName = normalizeMachineName(machine);
                        switch (normalizedMachineName){
                        
                            // Legacy listener: its settings go through the static RS232Settings,
                            // written just before the constructor runs, and no machine ID is
                            // passed to it.
                            case "ABXMICROS60":{
                            configureLegacySerialMachine(machine, "ABXMICROS60");
                            MICROS60 abx = new MICROS60();
                            abx.start();
                            break;
                            }
                            case "HORIBAABXMICROES60FBCANALYZER":
                            case "HORIBAABXMICROES60":
                            case "ABXMICROES60": {
                            // Checks and normalizes the port, then sets every field on the
                            // instance before start. A parse failure anywhere in this sequence
                            // throws before start, so the listener never runs.
                            configureCommonSerialMachine(machine, "HORIBAABXMICROES60");
                            HoribaAbxMicroEs60 horiba = new HoribaAbxMicroEs60();
                            horiba.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                            horiba.setComPort(machine.getComport());
                            horiba.setBaudRate(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                            horiba.setDataBits(parseSerialInt(machine, "databits", machine.getDatabits()));
                            // Passing true maps a count of 1 or 2 stop bits to the jSerialComm
                            // constants.
                            horiba.setStopBits(parseStopBitsValue(machine, true));
                            horiba.setParity(parseParityValue(machine));
                            horiba.start();
                            break;
                            }
                            case "SELECTRAJUNIOR":{
                            configureLegacySerialMachine(machine, "SELECTRAJUNIOR");
                            SelectraJunior selobj = new SelectraJunior();
                            selobj.start();
                            break;
                            }
                            case "ABXPENTRA80":{
                            configureLegacySerialMachine(machine, "ABXPENTRA80");
                            ABXPentra80 pentra80Obj = new ABXPentra80();
                            pentra80Obj.start();
                            break;
                            }
                            case "MINDRAYBC3600":{
                            configureLegacySerialMachine(machine, "MINDRAYBC3600");
                            MindrayBC3600 minbc3600obj = new MindrayBC3600();
                            minbc3600obj.start();
                            break;
                            }
                            
                            case "CELLDYNRUBY":{
                                // Most cases below follow this per-instance pattern: check the
                                // port, set baud, port, parity, data bits, stop bits and machine
                                // ID on the listener, log a step, then start. Each setter parses
                                // its value when called, so failures surface in that order.
                                configureCommonSerialMachine(machine, "CELLDYNRUBY");
                                CellDynRuby cellDynRuby = new CellDynRuby();
                                cellDynRuby.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                cellDynRuby.setCOMPORT(machine.getComport());
                                cellDynRuby.setPARITY(parseParityValue(machine));
                                cellDynRuby.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                cellDynRuby.setSTOPBIT(parseStopBitsValue(machine, true));
                                cellDynRuby.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for CELLDYNRUBY");
                                cellDynRuby.start();
                                break;
                            }
                            
                            case "SIEMENSDIMENSION":{
                                configureCommonSerialMachine(machine, "SIEMENSDIMENSION");
                                SiemensDimension siemensDimension = new SiemensDimension();
                                siemensDimension.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                siemensDimension.setCOMPORT(machine.getComport());
                                // Siemens Dimension, Mythic60, Mythic18 and EpiCenterLIS read
                                // stop bits as raw integers, so a stop-bit count reaches the
                                // listener untranslated.
                                siemensDimension.setPARITY(parseParityValue(machine));
                                siemensDimension.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                // Stop bits are parsed directly, not through parseStopBitsValue,
                                // so a count of 2 arrives as 2.
                                siemensDimension.setSTOPBIT(parseSerialInt(machine, "stopbits", machine.getStopbits()));
                                siemensDimension.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for SIEMENSDIMENSION");
                                siemensDimension.start();
                                break;
                            }

                            case "NIHONKODHEN":{
                                configureCommonSerialMachine(machine, "NIHONKODHEN");
                                NihonKodhen nihonKodhen = new NihonKodhen();
                                nihonKodhen.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                nihonKodhen.setCOMPORT(machine.getComport());
                                nihonKodhen.setPARITY(parseParityValue(machine));
                                nihonKodhen.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                nihonKodhen.setSTOPBIT(parseStopBitsValue(machine, true));
                                nihonKodhen.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for NIHONKODHEN");
                                nihonKodhen.start();
                                break;
                            }

                            case "HORIBAPENTRAC200":{
                                configureCommonSerialMachine(machine, "HORIBAPENTRAC200");
                                HoribaPentraC200 horibaPentraC200 = new HoribaPentraC200();
                                horibaPentraC200.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                horibaPentraC200.setCOMPORT(machine.getComport());
                                horibaPentraC200.setPARITY(parseParityValue(machine));
                                horibaPentraC200.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                horibaPentraC200.setSTOPBIT(parseStopBitsValue(machine, true));
                                horibaPentraC200.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting dedicated listener for HORIBA PENTRA C200");
                                horibaPentraC200.start();
                                break;
                            }

                            case "BIOBASEESR":{
                                configureCommonSerialMachine(machine, "BIOBASEESR");
                                BiobaseESR biobaseESR = new BiobaseESR();
                                biobaseESR.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                biobaseESR.setCOMPORT(machine.getComport());
                                biobaseESR.setPARITY(parseParityValue(machine));
                                biobaseESR.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                biobaseESR.setSTOPBIT(parseStopBitsValue(machine, true));
                                biobaseESR.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for BIOBASEESR");
                                biobaseESR.start();
                                break;
                            }

                            case "MINDRAYC3100":
                            case "MINDRAYC3100RS232":{
                                configureCommonSerialMachine(machine, "MINDRAYC3100");
                                // Written in full because the simple name MindrayC3100 is imported
                                // from TCPIP for the network job.
                                RS232.MindrayC3100 mindrayC3100 = new RS232.MindrayC3100();
                                mindrayC3100.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                mindrayC3100.setCOMPORT(machine.getComport());
                                mindrayC3100.setPARITY(parseParityValue(machine));
                                mindrayC3100.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                mindrayC3100.setSTOPBIT(parseStopBitsValue(machine, true));
                                mindrayC3100.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for MINDRAYC3100");
                                mindrayC3100.start();
                                break;
                            }

                            // Both names start the same HumaLytePlus3 listener.
                            case "HUMALYTEPLUS":
                            case "HUMALYTEPLUS3":{
                                configureCommonSerialMachine(machine, "HumaLytePlus3");
                                HumaLytePlus3 humaLytePlus3 = new HumaLytePlus3();
                                humaLytePlus3.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                humaLytePlus3.setCOMPORT(machine.getComport());
                                humaLytePlus3.setPARITY(parseParityValue(machine));
                                humaLytePlus3.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                humaLytePlus3.setSTOPBIT(parseStopBitsValue(machine, true));
                                humaLytePlus3.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for HumaLytePlus3");
                                humaLytePlus3.start();
                                break;
                            }

                            case "HUMALYZER300":{
                                configureCommonSerialMachine(machine, "Humalyzer300");
                                Humalyzer300 humalyzer300 = new Humalyzer300();
                                humalyzer300.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                humalyzer300.setCOMPORT(machine.getComport());
                                humalyzer300.setPARITY(parseParityValue(machine));
                                humalyzer300.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                humalyzer300.setSTOPBIT(parseStopBitsValue(machine, true));
                                humalyzer300.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for Humalyzer300");
                                humalyzer300.start();
                                break;
                            }

                            case "SYSMEXCA600SERIES":{
                                configureCommonSerialMachine(machine, "SYSMEXCA600SERIES");
                                SysmexCA600Series sysmexCa600 = new SysmexCA600Series();
                                sysmexCa600.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                sysmexCa600.setCOMPORT(machine.getComport());
                                sysmexCa600.setPARITY(parseParityValue(machine));
                                sysmexCa600.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                sysmexCa600.setSTOPBIT(parseStopBitsValue(machine, true));
                                sysmexCa600.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting serial listener for Sysmex CA-600 Series");
                                sysmexCa600.start();
                                break;
                            }
                            
                            case "HUMALYZER3000SERIESANALYZER":{
                                configureCommonSerialMachine(machine, "HUMALYZER3000SERIESANALYZER");
                                Humalyzer3000SeriesAnalyzer humalyzer = new Humalyzer3000SeriesAnalyzer();
                                humalyzer.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                humalyzer.setCOMPORT(machine.getComport());
                                humalyzer.setPARITY(parseParityValue(machine));
                                humalyzer.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                humalyzer.setSTOPBIT(parseStopBitsValue(machine, true));
                                humalyzer.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting serial listener for Humalyzer 3000 Series Analyzer");
                                humalyzer.start();
                                break;
                            }
                            
                            case "MEDONICMSERIES":{
                                configureCommonSerialMachine(machine, "MEDONICMSERIES");
                                MedonicMseries medonic = new MedonicMseries();
                                medonic.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                medonic.setCOMPORT(machine.getComport());
                                medonic.setPARITY(parseParityValue(machine));
                                medonic.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                medonic.setSTOPBIT(parseStopBitsValue(machine, true));
                                medonic.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for MEDONICMSERIES");
                                medonic.start();
                                break;
                            }
                            
                            case "ABBOTM2000":{
                                configureCommonSerialMachine(machine, "ABBOTM2000");
                                AbbotM2000 abbotM2000 = new AbbotM2000();
                                abbotM2000.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                abbotM2000.setCOMPORT(machine.getComport());
                                abbotM2000.setPARITY(parseParityValue(machine));
                                abbotM2000.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                abbotM2000.setSTOPBIT(parseStopBitsValue(machine, true));
                                abbotM2000.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for ABBOTM2000");
                                abbotM2000.start();
                                break;
                            }
                            
                            // This case has no braces, so mythic60 stays in scope for the rest of
                            // the switch, and local names in later cases must not reuse it. Stop
                            // bits are passed raw.
                            case "MYTHIC60":
                                configureCommonSerialMachine(machine, "MYTHIC60");
                                Mythic60 mythic60 = new Mythic60();
                                mythic60.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                mythic60.setCOMPORT(machine.getComport());
                                mythic60.setPARITY(parseParityValue(machine));
                                mythic60.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                mythic60.setSTOPBIT(parseSerialInt(machine, "stopbits", machine.getStopbits()));
                                mythic60.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for MYTHIC60");
                                mythic60.start();
                                break;

                            // Also without braces, with the same scope rule for mythic18. Stop
                            // bits are passed raw, as for Mythic60.
                            case "MYTHIC18":
                                configureCommonSerialMachine(machine, "MYTHIC18");
                                Mythic18 mythic18 = new Mythic18();
                                mythic18.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                mythic18.setCOMPORT(machine.getComport());
                                mythic18.setPARITY(parseParityValue(machine));
                                mythic18.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                mythic18.setSTOPBIT(parseSerialInt(machine, "stopbits", machine.getStopbits()));
                                mythic18.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for MYTHIC18");
                                mythic18.start();
                                break;

                            // Without braces as well. A name that normalizes to SYSMEX reaches
                            // this serial listener only through the serial job; the network job
                            // maps SYSMEX to its TCP listener.
                            case "SYSMEX":
                            case "SYSMEXFBCANALYZER":
                                configureCommonSerialMachine(machine, "SYSMEXFBCANALYZER");
                                SysmexFbcSerial sysmexSerial = new SysmexFbcSerial();
                                sysmexSerial.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                sysmexSerial.setCOMPORT(machine.getComport());
                                sysmexSerial.setPARITY(parseParityValue(machine));
                                sysmexSerial.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                sysmexSerial.setSTOPBIT(parseStopBitsValue(machine, true));
                                sysmexSerial.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting serial listener for SYSMEX FBC ANALYZER");
                                sysmexSerial.start();
                                break;
                            
                            case "HUMASTAR600":{
                                configureCommonSerialMachine(machine, "HUMASTAR600");
                                Humastar600 humastar600 = new Humastar600();
                                humastar600.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                humastar600.setCOMPORT(machine.getComport());
                                humastar600.setPARITY(parseParityValue(machine));
                                humastar600.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                humastar600.setSTOPBIT(parseStopBitsValue(machine, true));
                                humastar600.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for HUMASTAR600");
                                humastar600.start();
                                break;
                            }
                            
                            // Both spellings start the same LansionBio listener.
                            case "LANSIONBIO":
                            case "LANIONBIO":{
                                configureCommonSerialMachine(machine, "LANSIONBIO");
                                LansionBio lansionBio = new LansionBio();
                                lansionBio.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                lansionBio.setCOMPORT(machine.getComport());
                                lansionBio.setPARITY(parseParityValue(machine));
                                lansionBio.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                lansionBio.setSTOPBIT(parseStopBitsValue(machine, true));
                                lansionBio.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for LANSIONBIO");
                                lansionBio.start();
                                break;
                            }
                            
                            case "EPICENTERLIS":{
                                configureCommonSerialMachine(machine, "EPICENTERLIS");
                                EpiCenterLIS epiCenterLIS = new EpiCenterLIS();
                                epiCenterLIS.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                epiCenterLIS.setCOMPORT(machine.getComport());
                                epiCenterLIS.setPARITY(parseParityValue(machine));
                                epiCenterLIS.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                // Stop bits are passed raw, like the other raw-integer listeners
                                // noted at the Siemens Dimension case.
                                epiCenterLIS.setSTOPBIT(parseSerialInt(machine, "stopbits", machine.getStopbits()));
                                epiCenterLIS.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for EPICENTERLIS");
                                epiCenterLIS.start();
                                break;
                            }
                            
                            // NIHONCELTAC3P is the normalized form of names such as
                            // Nihon_Celtac_3P; the label passed for logging keeps the underscores.
                            case "NIHONCELTAC3P":{
                                configureCommonSerialMachine(machine, "NIHON_CELTAC_3P");
                                Nihon_Celtac_3P nihon_Celtac_3P = new Nihon_Celtac_3P();
                                nihon_Celtac_3P.setBAUD(parseSerialInt(machine, "baudrate", machine.getBaudrate()));
                                nihon_Celtac_3P.setCOMPORT(machine.getComport());
                                nihon_Celtac_3P.setPARITY(parseParityValue(machine));
                                nihon_Celtac_3P.setDATABIT_LENGTH(parseSerialInt(machine, "databits", machine.getDatabits()));
                                nihon_Celtac_3P.setSTOPBIT(parseStopBitsValue(machine, true));
                                nihon_Celtac_3P.setMachineId(parseSerialInt(machine, "machineId", machine.getMachineId()));
                                logSerialStep(machine, "Starting listener thread for NIHON_CELTAC_3P");
                                nihon_Celtac_3P.start();
                                break;
                            }
                            
                            case "HUMACOUNT60TS":{
                            // Another legacy listener: the static settings are written first, then
                            // the listener is built with no arguments.
                            configureLegacySerialMachine(machine, "HUMACOUNT60TS");
                            HumaCount60TS humcnt60tsobj = new HumaCount60TS();
                            humcnt60tsobj.start();
                            break;
                            }
                            
                            case "BT3000PLUSCHAMELEON":{
                            // The key is the normalized form of names such as "BT3000
                            // Plus-Chameleon"; the label passed for logging keeps the spaced form.
                            configureLegacySerialMachine(machine, "BT3000 PLUS-CHAMELEON");
                            BT3000PlusChameleon btRSobj = new BT3000PlusChameleon();
                            btRSobj.start();
                            break;
                            }
                            
                            case "FLEXORE":{
                            configureLegacySerialMachine(machine, "FLEXOR E");
                            FlexorE flexObj = new FlexorE();
                            flexObj.start();
                            break;
                            }
                            // An unknown name throws, and so does the empty key from a null name,
                            // so runMachineStartup reports a failed start. The message shows the
                            // name as stored, not the normalized key.
                            default: 
                            throw new IllegalArgumentException(machine.getMachineName() + " Functionary nnot found");

                        }
                    });
                });
                break;
            }
                
            // All three result-job names share the process-wide checker guard. Whichever result
            // job runs first starts the checker, and later calls return without starting another
            // one.
            case "Post-All-Results":
            case "Check-And-Post-Results":
                // Adaptive detector-and-poster: quick while work is visible, slower when idle.
                startAdaptiveResultChecker(executor);
                break;

            // Each thread started with either name builds its own executor, so starting both runs
            // two independent one-minute schedules.
            case "Create-SDW":
            case "Create-SDW_1":
                // The same fixed-rate rules apply here: a check every minute, starting at once.
                // triggerImmediateCheck displays an exception itself, so later runs still happen.
                executor.scheduleAtFixedRate(FolderLocationRuntime::triggerImmediateCheck, 0, 1, TimeUnit.MINUTES);
                break;

            case "Post-Our-Jsons":
            	// Post-Our-Jsons runs on the same adaptive result checker as Post-All-Results.
            	startAdaptiveResultChecker(executor);
            	break;
                 
            case "Post-Alinity-Results":{
                break;
            }    
           
           case "Generate-Alinity-Results_1":{
                break; 
            }
           
            case "Post-Epicenter-Results":{
                break;
            }    
       }
       } 
    }
