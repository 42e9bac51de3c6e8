/*
 * Runs a serial listener for one analyzer. run opens the configured COM port, trying up to three
 * times, then registers a listener whose events feed raw bytes into handleDataInput. That method
 * rebuilds ASTM frames in a static buffer guarded by MESSAGE_LOCK, acknowledges ENQ and each frame
 * end on the port held in activeSerialPort, and hands a finished message to processAstmMessage.
 * Processing writes the raw text to a timestamped file, runs an external Python script on it,
 * parses the script's JSON output, and stores each complete result through H2Connection under
 * activeMachineId. The buffer, session flags, active port and machine ID are static, so all
 * instances share them.
 */
package RS232;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import dbConnection.H2Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horiba ABX Micro ES60 FBC serial handler.
 *
 * <p>Receives ASTM frames over a serial port, acknowledges ENQ and frame ends,
 * and hands each complete message to an external Python script for parsing.</p>
 */
public class HoribaAbxMicroEs60 extends Thread {
    /**
     * Control characters that delimit ASTM sessions and frames; handleDataInput compares each
     * received character against them.
     */
    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private static final char EOT = 0x04;
    private static final char ENQ = 0x05;
    private static final String ANALYZER_NAME = "Horiba ABX Micro ES60 FBC Analyzer";

    /**
     * Guards MESSAGE and the frame flags so that chunks from different listener callbacks never
     * interleave in the buffer.
     */
    private static final Object MESSAGE_LOCK = new Object();
    private static final StringBuilder MESSAGE = new StringBuilder();
    /**
     * serialFrameOpen is true between an STX and a frame terminator. serialAstmSession is true
     * from ENQ, or from a first STX on an empty buffer, until EOT or the fallback flush.
     */
    private static volatile boolean serialFrameOpen;
    private static volatile boolean serialAstmSession;
    /**
     * Static copies of the port and machine ID let the static ACK and save paths reach them; the
     * handler that most recently started or opened a port overwrites them.
     */
    private static volatile SerialPort activeSerialPort;
    private static volatile Integer activeMachineId;

    /**
     * Per-instance settings applied by the setters before the thread starts; the defaults are 9600
     * baud, 8 data bits, one stop bit and no parity.
     */
    private Integer machineId;
    private String comPort;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = SerialPort.ONE_STOP_BIT;
    private int parity = SerialPort.NO_PARITY;
    private volatile SerialPort serialPort;

    /**
     * Publishes this handler's machine ID before opening the port, so results saved later are
     * tagged with it. If the port cannot be opened, the thread ends without a listener. Any
     * throwable during setup closes whatever was opened.
     */
    @Override
    public void run() {
        try {
            activeMachineId = machineId;
            display("serial handler starting on " + comPort + ".", DisplayMessageType.TITLE);

            if (!openPortWithRetry()) {
                display("could not open " + comPort + ". The analyzer remains registered; "
                        + "close other programs using the port and retry.", DisplayMessageType.ERROR);
                return;
            }

            installSerialListener();
            display("serial connection registered and listening on " + comPort + ".", DisplayMessageType.INFORMATION);
        } catch (Throwable throwable) {
            closePortQuietly();
            display("serial startup failed safely: " + safeMessage(throwable), DisplayMessageType.ERROR);
            logger.PrintStackTrace(throwable);
        }
    }

    /**
     * Returns true once a port is open and stored in both serialPort and activeSerialPort. A blank
     * name fails at once; otherwise up to three attempts are made, 300 ms apart.
     */
    private boolean openPortWithRetry() {
        if (comPort == null || comPort.isBlank()) {
            display("no COM port is configured.", DisplayMessageType.ERROR);
            return false;
        }

        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                SerialPort candidate = SerialPort.getCommPort(comPort.trim());
                candidate.setComPortParameters(baudRate, dataBits, stopBits, parity);
                candidate.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                // Non-blocking reads make readBytes return only what is already buffered, which
                // suits the event listener that reads exactly bytesAvailable bytes.
                candidate.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
                if (candidate.openPort()) {
                    serialPort = candidate;
                    activeSerialPort = candidate;
                    return true;
                }
                // The last attempt reports at a different display level than the first two.
                display("driver denied access to " + comPort + " (attempt " + attempt
                        + "/3, nativeError=" + candidate.getLastErrorCode()
                        + ", location=" + candidate.getLastErrorLocation() + ").",
                        attempt == 3 ? 3 : 2);
                // Closing the failed candidate releases any native handle before the next
                // getCommPort call.
                candidate.closePort();
                if (attempt < 3) Thread.sleep(300L);
            } catch (InterruptedException interruptedException) {
                // Restoring the interrupt flag lets the caller see the interruption, and no
                // further attempts are made.
                Thread.currentThread().interrupt();
                return false;
            } catch (Throwable throwable) {
                display("port-open attempt " + attempt + " failed safely: "
                        + safeMessage(throwable), attempt == 3 ? 3 : 2);
            }
        }
        return false;
    }

    /**
     * Throws if the port closed between opening and this point; run's catch then closes the port
     * and reports the failure.
     */
    private void installSerialListener() {
        SerialPort openedPort = serialPort;
        if (openedPort == null || !openedPort.isOpen()) {
            throw new IllegalStateException("COM port did not remain open");
        }
        openedPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE
                        | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                try {
                    // A disconnect closes the port and removes this listener, so no further events
                    // arrive until a handler opens the port again.
                    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        display("serial device disconnected from " + comPort + ".", DisplayMessageType.ERROR);
                        closePortQuietly();
                        return;
                    }
                    int available = openedPort.bytesAvailable();
                    if (available <= 0) return;
                    // Reads at most 64 KiB per event, and any remainder stays buffered for a later
                    // data event. ISO-8859-1 maps each byte to one char, so control bytes arrive
                    // in the string unchanged.
                    byte[] buffer = new byte[Math.min(available, 65536)];
                    int read = openedPort.readBytes(buffer, buffer.length);
                    if (read > 0) {
                        String input = new String(buffer, 0, read, StandardCharsets.ISO_8859_1);
                        display("serial data received (" + read + " bytes).", DisplayMessageType.INFORMATION);
                        handleDataInput(input);
                    }
                } catch (Throwable throwable) {
                    display("serial receive error was contained: " + safeMessage(throwable), DisplayMessageType.ERROR);
                    logger.PrintStackTrace(throwable);
                }
            }
        });
    }

    /**
     * Clears the fields before closing, so concurrent ACK sends find no port. activeSerialPort is
     * cleared only if it still refers to this instance's port, which leaves another handler's port
     * in place.
     */
    private void closePortQuietly() {
        try {
            SerialPort openedPort = serialPort;
            serialPort = null;
            if (activeSerialPort == openedPort) activeSerialPort = null;
            if (openedPort != null) {
                openedPort.removeDataListener();
                if (openedPort.isOpen()) {
                    openedPort.closePort();
                }
            }
        } catch (Throwable throwable) {
            display("serial cleanup error was contained: " + safeMessage(throwable), DisplayMessageType.WARNING);
        }
    }

    public void stopListening() {
        closePortQuietly();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so
     * display lines never read "null".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) return "unknown error";
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /** Captures ASTM frames, acknowledges ENQ and frame ends, and processes the message on EOT. */
    public static void handleDataInput(String input) {
        // Walks the chunk one character at a time. A frame may span several calls because the
        // state lives in the static buffer and flags.
        if (input == null || input.isEmpty()) return;
        synchronized (MESSAGE_LOCK) {
            for (int i = 0; i < input.length(); i++) {
                char character = input.charAt(i);
                // ENQ discards any partial message and starts a new session; the ACK lets the
                // sender begin transmitting frames.
                if (character == ENQ) {
                    MESSAGE.setLength(0);
                    serialAstmSession = true;
                    serialFrameOpen = false;
                    sendSerialAck();
                } else if (character == STX) {
                    // An STX that arrives with no ENQ while the buffer is empty still opens a
                    // session, so senders that skip ENQ are accepted.
                    if (!serialAstmSession && MESSAGE.length() == 0) serialAstmSession = true;
                    MESSAGE.append(character);
                    serialFrameOpen = true;
                } else if (serialFrameOpen) {
                    MESSAGE.append(character);
                    // Either ETX or 0x17 closes the frame and triggers exactly one ACK for that
                    // frame.
                    if (character == ETX || character == (char) 0x17) {
                        serialFrameOpen = false;
                        sendSerialAck();
                    }
                } else if (character == EOT && serialAstmSession) {
                    String complete = MESSAGE.toString();
                    MESSAGE.setLength(0);
                    serialAstmSession = false;
                    if (!complete.isBlank()) processAstmMessage(complete);
                }
            }

            // A chunk that ends a frame without EOT and carries no ASTM header is processed as it is
            if (serialAstmSession && !serialFrameOpen && input.indexOf(ETX) >= 0
                    && input.indexOf(EOT) < 0 && !containsAstmHeader(MESSAGE)) {
                // For example, after ENQ a chunk "<STX>R|1|WBC|7.2<ETX>" leaves the session open
                // with no frame open, contains ETX and no EOT, and holds no "H|". It is therefore
                // processed now instead of waiting for EOT, while a message that began with a
                // header frame waits for EOT.
                String complete = MESSAGE.toString();
                MESSAGE.setLength(0);
                serialAstmSession = false;
                processAstmMessage(complete);
            }
        }
    }

    /**
     * True if the text contains "H|" anywhere, or an STX, a frame digit from 0 to 7 and "H|"; the
     * (?s) flag lets the match span line breaks.
     */
    private static boolean containsAstmHeader(StringBuilder message) {
        String value = message.toString();
        return value.contains("H|") || value.matches("(?s).*\\x02[0-7]H\\|.*");
    }

    /**
     * Writes a single 0x06 byte to the shared active port. Nothing is sent if no port is open, and
     * write failures are reported instead of thrown, so frame parsing continues.
     */
    private static void sendSerialAck() {
        SerialPort port = activeSerialPort;
        if (port == null || !port.isOpen()) return;
        try {
            port.writeBytes(new byte[] { 0x06 }, 1);
        } catch (Throwable throwable) {
            display("failed to send serial ASTM ACK: " + safeMessage(throwable), DisplayMessageType.ERROR);
        }
    }

    /** Stores the raw result, invokes AI preprocessing and saves valid results. */
    public static void processAstmMessage(String rawMessage) {
        // Control characters are made readable only for the display; the raw text is saved and
        // processed unchanged.
        String displayMessage = visible(rawMessage);
        display("RAW RESULT MESSAGE RECEIVED\n" + displayMessage, DisplayMessageType.INFORMATION);
        Path rawPath;
        try {
            rawPath = saveRawMessage(rawMessage);
            display("raw result saved to " + rawPath.toAbsolutePath() + ".", DisplayMessageType.INFORMATION);
        } catch (IOException ioException) {
            display("failed to save raw result: " + ioException.getMessage(), DisplayMessageType.ERROR);
            // Without a saved file the script has no input, so processing stops here.
            return;
        }

        try {
            JSONObject ai = invokeAi(rawPath);
            JSONArray results = ai.optJSONArray("results");
            // A missing "results" array counts as zero results and saves nothing.
            int count = results == null ? 0 : results.length();
            int saved = saveResults(results);
            // The display level depends on whether at least one result was stored.
            display("AI processed " + count + " result(s); saved " + saved
                    + " for machine ID " + activeMachineId + ".", saved > 0 ? 0 : 2);
        } catch (Exception exception) {
            display("AI processing failed: " + exception.getMessage(), DisplayMessageType.ERROR);
            logger.PrintStackTrace(exception);
        }
    }

    private static int saveResults(JSONArray results) {
        // Nothing is saved without a machine ID, because every stored row is keyed by it.
        if (results == null || activeMachineId == null) return 0;
        H2Connection connection = new H2Connection();
        int saved = 0;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String patientId = result.optString("patient_id").trim();
            String code = result.optString("parameter").trim();
            String value = result.optString("value").trim();
            // Entries missing a patient ID, parameter or value are skipped and not counted.
            if (patientId.isEmpty() || code.isEmpty() || value.isEmpty()) continue;
            try {
                // Registers the parameter code for the machine first; if that fails, a warning is
                // shown but the result is still saved.
                connection.saveMachineParameters(String.valueOf(activeMachineId), code);
            } catch (IOException ioException) {
                display("could not learn parameter " + code + ": " + ioException.getMessage(), DisplayMessageType.WARNING);
            }
            // The parameter code fills both code arguments, and the date is today's rather than
            // one taken from the message. Only calls that return true are counted as saved.
            boolean ok = H2Connection.saveOtherMachineResultWithoutParameter(
                    code, code, value, LocalDate.now().toString(), String.valueOf(activeMachineId),
                    patientId, "", "", result.optString("flags"), result.optString("status"),
                    "", result.optString("units"));
            if (ok) saved++;
        }
        return saved;
    }

    /**
     * Millisecond timestamps give distinct file names to messages saved in different milliseconds.
     * The directory is relative to the working directory and is created on demand.
     */
    private static Path saveRawMessage(String message) throws IOException {
        Path directory = Path.of("AnalyzerResults", "HoribaABXMicroES60");
        Files.createDirectories(directory);
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"));
        Path file = directory.resolve("HoribaABXMicroES60_" + time + ".txt");
        // ISO-8859-1 writes each char back as the byte it was read from.
        Files.writeString(file, message, StandardCharsets.ISO_8859_1);
        return file;
    }

    /**
     * Tries python, then python3, then py -3 on Windows, and returns the first run that exits with
     * status 0 and prints parseable JSON.
     */
    private static JSONObject invokeAi(Path rawFile) throws Exception {
        Path script = resolveAiScript();
        List<List<String>> commands = new ArrayList<>();
        commands.add(List.of("python", script.toString(), "--file", rawFile.toString()));
        commands.add(List.of("python3", script.toString(), "--file", rawFile.toString()));
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            commands.add(List.of("py", "-3", script.toString(), "--file", rawFile.toString()));
        }
        Exception lastException = null;
        for (List<String> command : commands) {
            Path outputFile = null;
            try {
                // Output goes to a temporary file instead of a pipe, so a large output cannot fill
                // a pipe buffer and stall the child while this thread waits.
                outputFile = Files.createTempFile("horiba-ai-", ".out");
                Process process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(outputFile.toFile()).start();
                // A run longer than 20 seconds is killed. The resulting IOException is caught
                // below, like a failure to start the interpreter, and the next command is tried.
                boolean ready = process.waitFor(20, TimeUnit.SECONDS);
                if (!ready) {
                    process.destroyForcibly();
                    throw new IOException("Horiba AI process timed out");
                }
                String response = new String(Files.readAllBytes(outputFile), StandardCharsets.UTF_8).trim();
                // A nonzero exit keeps the output as the error text and moves on to the next
                // command.
                if (process.exitValue() != 0) {
                    lastException = new IOException(response);
                    continue;
                }
                // Malformed JSON throws a JSONException, which is not an IOException. It therefore
                // leaves the loop and reaches processAstmMessage's catch without trying the
                // remaining commands.
                return new JSONObject(response);
            } catch (IOException ioException) {
                lastException = ioException;
            } finally {
                // The temporary file is deleted on every path, including timeouts and failures.
                if (outputFile != null) Files.deleteIfExists(outputFile);
            }
        }
        // Throws the last failure seen, or a generic IOException if no command recorded one.
        throw lastException == null ? new IOException("No Python runtime was available") : lastException;
    }

    private static Path resolveAiScript() throws IOException {
        // Checks the working directory and up to four of its ancestors, nearest first, for the
        // script under ai_model.
        Path start = Path.of("").toAbsolutePath();
        for (int i = 0; i < 5 && start != null; i++, start = start.getParent()) {
            Path candidate = start.resolve("ai_model").resolve("predict_horiba_abx_micro_es60.py");
            if (Files.isRegularFile(candidate)) return candidate;
        }
        throw new IOException("ai_model/predict_horiba_abx_micro_es60.py was not found");
    }

    /**
     * For example, "A\rB" becomes "A<CR>\nB", so each record shows on its own display line. ENQ
     * and EOT are left as they are.
     */
    private static String visible(String text) {
        return text.replace(String.valueOf(STX), "<STX>")
                   .replace(String.valueOf(ETX), "<ETX>")
                   .replace("\n", "<LF>\n")
                   .replace("\r", "<CR>\n");
    }

    /**
     * Prefixes every message with the analyzer name before passing it to the shared display.
     */
    private static void display(String message, int level) {
        AddToDisplay.Display(ANALYZER_NAME + ": " + message, level);
    }

    public void setMachineId(Integer machineId) { this.machineId = machineId; }
    public Integer getMachineId() { return machineId; }
    /**
     * Static setter that changes the machine ID used by every handler's save path.
     */
    public static void setActiveMachineId(Integer machineId) { activeMachineId = machineId; }
    public void setComPort(String comPort) { this.comPort = comPort; }
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
    public void setDataBits(int dataBits) { this.dataBits = dataBits; }
    public void setStopBits(int stopBits) { this.stopBits = stopBits; }
    public void setParity(int parity) { this.parity = parity; }
}
