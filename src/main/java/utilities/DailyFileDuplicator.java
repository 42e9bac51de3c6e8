/*
 * Copies one source file into an output directory once a day at local midnight, naming the copy
 * copy_<date>.txt. Each outcome is appended as a timestamped line to a log file. A single-thread
 * scheduler calls createDailyCopy every 24 hours, and lastExecutionDate prevents a second copy on
 * the same date. Both date formats come from caller-supplied patterns.
 */
package utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DailyFileDuplicator {

	private final String sourceFile;
	private final String outputDir;
	private final String logFile;
	private final DateTimeFormatter dateFormatter;
	private final DateTimeFormatter logFormatter;
	/**
	 * Null until the first successful copy. A failed copy leaves it unchanged, so the same-day
	 * guard never blocks a retry after failure.
	 */
	private LocalDate lastExecutionDate;

	public DailyFileDuplicator(String sourceFile, String outputDir, String logFile,

			String datePattern, String logPattern) {
		this.sourceFile = sourceFile;
		this.outputDir = outputDir;
		this.logFile = logFile;
		this.dateFormatter = DateTimeFormatter.ofPattern(datePattern);
		this.logFormatter = DateTimeFormatter.ofPattern(logPattern);
		this.lastExecutionDate = null;

		// Creates the output directory and any missing parents when the object is built.
		new File(outputDir).mkdirs();
	}

	/**
	 * The first run waits until the next midnight, then repeats every 86,400 seconds. Example:
	 * started at 23:00:00, the first copy runs after 3,600 s. Each call builds a new scheduler, so
	 * calling twice schedules two copies.
	 */
	public void startDailyDuplication() {
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

		long initialDelay = calculateInitialDelay();

		scheduler.scheduleAtFixedRate(this::createDailyCopy, initialDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);

		System.out.println("Daily file duplication scheduler started. Files will be created at midnight.");
	}

	private void createDailyCopy() {
		LocalDate today = LocalDate.now();

		if (today.equals(lastExecutionDate)) {
			log("Skipping - already executed today");
			return;
		}

		try {

			String dateString = today.format(dateFormatter);
			String destPath = outputDir + File.separator + "copy_" + dateString + ".txt";

			duplicateFile(sourceFile, destPath);

			lastExecutionDate = today;
			String message = "Created daily copy: " + destPath;
			System.out.println(message);
			log(message);

		} catch (IOException e) {
			String error = "Failed to create daily copy: " + e.getMessage();
			System.err.println(error);
			log(error);
		}
	}

	/**
	 * Files.copy without options throws FileAlreadyExistsException when the destination exists.
	 * That is an IOException, so it is logged as a failed copy.
	 */
	private void duplicateFile(String sourcePath, String destPath) throws IOException {
		Files.copy(Path.of(sourcePath), Path.of(destPath));
	}

	/**
	 * Whole seconds from now until the start of tomorrow in local time, truncating any fraction.
	 */
	private long calculateInitialDelay() {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay();
		return Duration.between(now, nextMidnight).getSeconds();
	}

	private void log(String message) {
		try {
			// Each entry is one line: the timestamp in the log pattern, " - ", then the message,
			// encoded with the platform default charset.
			String logEntry = LocalDateTime.now().format(logFormatter) + " - " + message + "\n";
			Files.write(Path.of(logFile), logEntry.getBytes(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("Failed to write to log: " + e.getMessage());
		}
	}
}
