/*
 * Process-wide singleton that starts the analyzer background work at most once per process and,
 * through an exclusive lock on a file in a shared directory, only in the process that holds that
 * lock. The UI and service entry points differ only in whether the UI task set, which includes
 * serial machines, or the service task set is started. A separate diagnostics mode reads a JSON
 * snapshot of serial machines and hands them to diagnostics tasks; the snapshot format is written
 * and read by the two snapshot methods here, which must stay in step. Lock fields and started
 * flags are changed inside synchronized methods.
 */
package com.milatec;

import TCPIP.GeneXpert;

import dbConnection.H2Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import log.AddToDisplay;
import log.DisplayMessageType;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.FolderLocationRuntime;
import utilities.GeneXpertDailyUploadMonitor;
import utilities.Machines;
import utilities.MultiThreadRun;

/**
 * Facade that encapsulates runtime bootstrapping.
 *
 *
 */
public final class AnalyzerRuntime {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final AnalyzerRuntime INSTANCE = new AnalyzerRuntime();
	/**
	 * Holding an OS file lock on this file in the shared directory marks this process as the
	 * runtime owner.
	 */
	private static final String LOCK_FILE_NAME = "analyzer-interface.runtime.lock";
	private static final String SERIAL_SNAPSHOT_FILE_NAME = "serial-diagnostics-machines.json";

	/**
	 * ourConnection is called on every initialization call, before the already-started check.
	 */
	private final H2Connection h2Connection = new H2Connection();
	/**
	 * Channel and lock stay open while this process owns the runtime; closing the channel would
	 * also drop the lock.
	 */
	private FileChannel lockChannel;
	private FileLock runtimeLock;
	/**
	 * Set once tasks are started and cleared by stop; it makes repeated initialization calls
	 * return without restarting anything.
	 */
	private boolean backgroundStarted;
	/**
	 * Set only after a helper process has been spawned, so at most one is launched per process.
	 */
	private boolean serialDiagnosticsLaunched;

	private AnalyzerRuntime() {
	}

	/**
	 * Singleton accessor used by UI and entry-point bootstrap.
	 *
	 * @return runtime facade singleton
	 */
	public static AnalyzerRuntime getInstance() {
		return INSTANCE;
	}

	/**
	 * Initializes runtime services for UI execution.
	 * Opens persistence connection and starts global tasks.
	 */
	public synchronized void initializeForUi() {
		initializeAndStartIfAvailable(true, true);
	}

	/**
	 * Initializes runtime services for the background Windows service.
	 *
	 * @return {@code true} when the service acquired runtime ownership
	 */
	public synchronized boolean initializeForService() {
		// Service mode still reports lock conflicts but starts the service task set, without
		// serial-port listeners.
		return initializeAndStartIfAvailable(true, false);
	}

	/**
	 * Initializes the runtime unless another process already owns it.
	 *
	 * @return {@code true} when this process owns the background runtime
	 */
	public synchronized boolean initializeAndStartIfAvailable() {
		return initializeAndStartIfAvailable(true, true);
	}

	/**
	 * Order matters: open the database connection, return early if already started, take the
	 * cross-process lock, run the bootstrap steps, then start one task set. A process that fails
	 * to get the lock returns false and starts nothing.
	 */
	private synchronized boolean initializeAndStartIfAvailable(boolean reportLockConflicts,
			boolean includeSerialMachines) {
		h2Connection.ourConnection();
		if (backgroundStarted) {
			return true;
		}

		// Failure covers both another process holding the lock and any error while opening the
		// lock file.
		if (!acquireRuntimeLock()) {
			if (reportLockConflicts) {
				AddToDisplay.Display(buildRuntimeAlreadyActiveMessage(), DisplayMessageType.WARNING);
			}
			return false;
		}

		FolderLocationRuntime.bootstrapIfRegistered();
		GeneXpertDailyUploadMonitor.bootstrapIfRegistered();
		GeneXpert.bootstrapSavedRawFileProcessingOnStartup();
		MultiThreadRun multiThreadRun = new MultiThreadRun();
		// true selects the UI task set; false falls through to the service task set.
		if (includeSerialMachines) {
			multiThreadRun.startUiTasks();
			return markRuntimeStarted();
		}

		multiThreadRun.startServiceTasks();
		AddToDisplay.Display("Service mode started without serial-port listeners.", DisplayMessageType.INFORMATION);
		return markRuntimeStarted();
	}

	/**
	 * Always returns true so callers can return its result directly.
	 */
	private boolean markRuntimeStarted() {
		backgroundStarted = true;
		AddToDisplay.Display("Analyzer runtime started.", DisplayMessageType.INFORMATION);
		return true;
	}

	/**
	 * Starts only the serial-port listeners in this isolated process.
	 *
	 * @param snapshotPath JSON file containing serial machine snapshot
	 */
	public void runSerialDiagnosticsMode(String snapshotPath) {
		// No lock or started flag is touched, so this can run beside a process that owns the
		// runtime.
		AddToDisplay.Display("Serial diagnostics helper started.", DisplayMessageType.INFORMATION);
		MultiThreadRun multiThreadRun = new MultiThreadRun();
		// A missing or unreadable snapshot yields an empty list, which is still handed to the
		// tasks.
		multiThreadRun.startSerialDiagnosticsTasks(loadSerialDiagnosticsSnapshot(snapshotPath));

		try {
			// Blocks for a fixed 15 seconds before the method returns.
			Thread.sleep(15_000);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}

		AddToDisplay.Display("Serial diagnostics helper finished.", DisplayMessageType.INFORMATION);
	}

	/**
	 * Releases runtime state owned by this process.
	 */
	public synchronized void stop() {
		// Resets only the started flag and the lock, so a later initialization call will try to
		// take the lock and start tasks again.
		backgroundStarted = false;
		releaseRuntimeLock();
	}

	private boolean acquireRuntimeLock() {
		// A still-valid lock already held by this process counts as acquired.
		if (runtimeLock != null && runtimeLock.isValid()) {
			return true;
		}

		try {
			Path lockDirectory = resolveSharedDirectory();
			// Creates the shared directory on first use so opening the lock file does not fail for
			// a missing parent.
			Files.createDirectories(lockDirectory);
			Path lockPath = lockDirectory.resolve(LOCK_FILE_NAME);
			// CREATE makes the file if absent; nothing is ever written to it, it is only locked.
			lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			// tryLock returns null at once when another process holds the lock instead of
			// blocking; an overlapping lock inside this JVM throws and lands in the catch.
			runtimeLock = lockChannel.tryLock();
			if (runtimeLock == null) {
				// Another process holds the lock: the channel opened above is closed again.
				releaseRuntimeLock();
			}
			return runtimeLock != null;
		} catch (Exception exception) {
			// Any failure closes whatever was opened, leaving both fields null.
			releaseRuntimeLock();
			return false;
		}
	}

	private void releaseRuntimeLock() {
		// Release and close errors are ignored; each field is nulled either way so the next
		// acquire starts fresh.
		if (runtimeLock != null) {
			try {
				runtimeLock.release();
			} catch (IOException ignored) {
			}
			runtimeLock = null;
		}
		if (lockChannel != null) {
			try {
				lockChannel.close();
			} catch (IOException ignored) {
			}
			lockChannel = null;
		}
	}

	/**
	 * Uses ProgramData plus MilaTec when that variable is set and not blank; otherwise falls back
	 * to a .analyzer-interface folder under the user's home directory.
	 */
	public static Path resolveSharedDirectory() {
		String programData = System.getenv("ProgramData");
		if (programData != null && !programData.isBlank()) {
			return Paths.get(programData, "MilaTec");
		}
		return Paths.get(System.getProperty("user.home"), ".analyzer-interface");
	}

	private String buildRuntimeAlreadyActiveMessage() {
		// The warning names the service only when the sc.exe query reports it running.
		if (isMilaTecServiceRunning()) {
			return "Analyzer runtime is already active in MilaTecService. Serial ports are likely already open in the service process.";
		}
		return "Analyzer runtime is already active in another process. Serial ports may already be open there.";
	}

	private boolean isMilaTecServiceRunning() {
		try {
			// Queries the Windows service controller; stderr is merged so a single stream carries
			// all output.
			Process process = new ProcessBuilder("sc.exe", "query", "MilaTecService").redirectErrorStream(true)
				.start();
			StringBuilder output = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				// Output is read to the end before waitFor so the child cannot stall on a full
				// pipe.
				while ((line = reader.readLine()) != null) {
					output.append(line).append('\n');
				}
			}
			process.waitFor();
			// Any output containing RUNNING, in any case, counts as running; every failure, such
			// as sc.exe being absent, returns false.
			return output.toString().toUpperCase().contains("RUNNING");
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Spawns a sibling Java process that executes only serial-port listeners.
	 */
	private synchronized void launchSerialDiagnosticsIfNeeded() {
		// Guard so a second call after a successful launch does nothing.
		if (serialDiagnosticsLaunched) {
			return;
		}

		List<Machines> serialMachines = h2Connection.returnMachinesListWithSerial();
		// With no serial machines there is nothing to diagnose, and the flag stays unset so a
		// later call can try again.
		if (serialMachines == null || serialMachines.isEmpty()) {
			return;
		}

		// The helper reuses this process's own executable, read from the process handle; that
		// value can be absent.
		String command = ProcessHandle.current().info().command().orElse(null);
		if (command == null || command.isBlank()) {
			AddToDisplay.Display(
					"Serial diagnostics helper could not be started because the current launcher path is unavailable.",
					DisplayMessageType.WARNING);
			return;
		}

		try {
			Path snapshotPath = writeSerialDiagnosticsSnapshot(serialMachines);
			List<String> commandLine = new ArrayList<>();
			commandLine.add(command);
			commandLine.add("--serial-diagnostics");
			// Absolute path so the helper does not depend on its working directory.
			commandLine.add("--serial-snapshot=" + snapshotPath.toAbsolutePath());

			// The child is not waited on; the flag is set only after start succeeds, so a failed
			// launch can be retried.
			new ProcessBuilder(commandLine).start();
			serialDiagnosticsLaunched = true;
			AddToDisplay.Display(
					"Serial diagnostics helper started in an isolated process. Check the program log for detailed startup errors.",
					DisplayMessageType.INFORMATION);
		} catch (Exception exception) {
			AddToDisplay.Display("Failed to start the isolated serial diagnostics helper: " + exception.getMessage(),
					DisplayMessageType.ERROR);
		}
	}

	/**
	 * Persists a JSON snapshot of serial machines for the diagnostics process.
	 *
	 * @param serialMachines machine entries currently configured for serial-port
	 *                       input
	 * @return path to generated snapshot file
	 * @throws IOException when snapshot generation fails
	 */
	private Path writeSerialDiagnosticsSnapshot(List<Machines> serialMachines) throws IOException {
		// Fixed file name in the shared directory, so each launch overwrites the previous
		// snapshot.
		Path snapshotPath = resolveSharedDirectory().resolve(SERIAL_SNAPSHOT_FILE_NAME);
		Files.createDirectories(snapshotPath.getParent());

		JSONArray machinesArray = new JSONArray();
		for (Machines machine : serialMachines) {
			JSONObject machineJson = new JSONObject();
			// Nulls become empty strings so every key is present; org.json's put with a null value
			// would remove the key instead.
			machineJson.put("machineId", valueOrEmpty(machine.getMachineId()));
			machineJson.put("machineName", valueOrEmpty(machine.getMachineName()));
			machineJson.put("serialNumber", valueOrEmpty(machine.getSerialNumber()));
			machineJson.put("filePath", valueOrEmpty(machine.getFilePath()));
			machineJson.put("transmissionType", valueOrEmpty(machine.getTransmission_type()));
			machineJson.put("ipaddress", valueOrEmpty(machine.getIpaddress()));
			machineJson.put("port", valueOrEmpty(machine.getPort()));
			machineJson.put("connectionType", valueOrEmpty(machine.getConnection_type()));
			machineJson.put("comport", valueOrEmpty(machine.getComport()));
			machineJson.put("baudrate", valueOrEmpty(machine.getBaudrate()));
			machineJson.put("stopbits", valueOrEmpty(machine.getStopbits()));
			machineJson.put("databits", valueOrEmpty(machine.getDatabits()));
			machineJson.put("parity", valueOrEmpty(machine.getParity()));
			machinesArray.put(machineJson);
		}

		// Writes UTF-8 and replaces any existing file content.
		Files.writeString(snapshotPath, machinesArray.toString());
		return snapshotPath;
	}

	/**
	 * Reconstructs machine entities from the serial diagnostics snapshot JSON.
	 *
	 * @param snapshotPath absolute/relative path to generated snapshot
	 * @return deserialized machine list (empty on missing payload)
	 */
	private List<Machines> loadSerialDiagnosticsSnapshot(String snapshotPath) {
		List<Machines> machines = new ArrayList<>();
		if (snapshotPath == null || snapshotPath.isBlank()) {
			AddToDisplay.Display("Serial diagnostics snapshot path was not provided.", DisplayMessageType.ERROR);
			return machines;
		}

		try {
			String json = Files.readString(Paths.get(snapshotPath));
			// Keys must match those written by writeSerialDiagnosticsSnapshot and the constructor
			// arguments follow the same order; a missing key reads back as an empty string.
			JSONArray machinesArray = new JSONArray(json);
			for (int i = 0; i < machinesArray.length(); i++) {
				JSONObject machineJson = machinesArray.getJSONObject(i);
				machines.add(new Machines(machineJson.optString("machineId", ""),
						machineJson.optString("machineName", ""), machineJson.optString("serialNumber", ""),
						machineJson.optString("filePath", ""), machineJson.optString("transmissionType", ""),
						machineJson.optString("ipaddress", ""), machineJson.optString("port", ""),
						machineJson.optString("connectionType", ""), machineJson.optString("comport", ""),
						machineJson.optString("baudrate", ""), machineJson.optString("stopbits", ""),
						machineJson.optString("databits", ""), machineJson.optString("parity", "")));
			}
		} catch (Exception exception) {
			// On a failure partway through, machines parsed before it remain in the returned list.
			AddToDisplay.Display("Failed to load serial diagnostics snapshot: " + exception.getMessage(), DisplayMessageType.ERROR);
		}

		return machines;
	}

	/**
	 * Normalizes nullable snapshot field values to empty string.
	 *
	 * @param value candidate value
	 * @return safe non-null string representation
	 */
	private String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}
}
