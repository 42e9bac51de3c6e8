/*
 * Runs a TCP server thread that accepts analyser connections and hands each socket to a pooled
 * daemon thread. On that thread a byte-level state machine pulls out HL7 MLLP blocks or
 * multi-frame ASTM transfers. Each complete message goes to an external Python script, with the
 * built-in parser used when the script fails or returns no results. Results are saved per machine
 * through H2Connection, with parameter names mapped to system codes loaded when run starts, and an
 * HL7 ACK is sent back only when every result row was saved. Port and machine id must be set
 * before start; Stop sets the shared stopped flag and closes the sockets so blocked accept and
 * read calls return.
 */
package TCPIP;

import dbConnection.H2Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TCP/IP listener for Genrui FBC analysers.
 *
 * <p>Analysers connect to the listener and send HL7 (MLLP framed) or ASTM
 * result messages. Parsed result values are saved for the selected
 * {@code machine_id}.</p>
 */
public class GenruiFbcAnalyzer extends Thread {
    /**
     * ASTM link-layer control bytes recognised by the client state machine; ENQ and ETX or ETB are
     * answered with ACK.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte ETB = 0x17;
    /**
     * MLLP framing: VT opens a block and FS closes it; CR follows FS only in outgoing blocks.
     */
    private static final byte MLLP_START = 0x0B;
    private static final byte MLLP_END = 0x1C;
    private static final byte CR = 0x0D;

    /**
     * A cached pool gives each connection its own thread; daemon threads do not keep the JVM
     * running while analysers stay connected.
     */
    private final ExecutorService clients =
            Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable,
                        "Genrui-FBC-Client");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Used as a concurrent set of open client sockets so Stop can close them; the Boolean value
     * carries no meaning.
     */
    private final Map<Socket, Boolean> connectedClients =
            new ConcurrentHashMap<>();
    /**
     * Maps an upper-cased parameter name to its parameter_id; it is filled when run starts and
     * read by client threads, hence the concurrent map.
     */
    private final Map<String, String> testMappings =
            new ConcurrentHashMap<>();
    /**
     * Volatile because Stop is called from a different thread than the accept and client loops
     * that poll it.
     */
    private volatile boolean stopped;
    /**
     * Published so Stop can close it, which makes the blocked accept throw and ends the loop.
     */
    private volatile ServerSocket serverSocket;

    private Integer myPort;
    private String myIpAddress;
    private Integer machineId;

    @Override
    public void run() {
        // A failed load is only logged and leaves the map empty, so parameter names are then
        // stored unchanged as system codes.
        loadTestMappings();
        if (myPort == null || myPort <= 0) {
            display("cannot start because its TCP port is invalid.",
                    DisplayMessageType.ERROR);
            return;
        }
        try (ServerSocket listener = new ServerSocket(myPort)) {
            serverSocket = listener;
            listener.setReuseAddress(true);
            display("listening on all network interfaces at port " + myPort
                    + "; multiple analyzers may connect.",
                    DisplayMessageType.TITLE);

            // Stop alone cannot end the loop while accept blocks; it also closes the listener,
            // which makes accept throw.
            while (!stopped) {
                try {
                    Socket socket = listener.accept();
                    // No-delay makes each single ACK byte go out at once instead of being held for
                    // coalescing.
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                    // Registered before the handler is queued, so Stop can close the socket even
                    // if its handler has not begun.
                    connectedClients.put(socket, Boolean.TRUE);
                    display("connected: " + endpoint(socket),
                            DisplayMessageType.INFORMATION);
                    clients.execute(() -> handleClient(socket));
                } catch (SocketException exception) {
                    if (!stopped) {
                        logFailure("accepting a connection", exception);
                    }
                }
            }
        } catch (IOException exception) {
            // Failures after Stop come from closing the socket on purpose, so they are not
            // reported.
            if (!stopped) {
                logFailure("opening TCP port " + myPort, exception);
            }
        } finally {
            // Cleared so a later Stop does not try to close a listener that is already closed.
            serverSocket = null;
        }
    }

    /**
     * Bytes drive a small state machine. An MLLP block runs from VT to FS, and a new VT discards
     * any partial block. ASTM text is gathered only between STX and ETX or ETB. The buffer is kept
     * across frames and handed over at EOT, so a multi-frame transfer is parsed as one message.
     * Bytes after ETX or ETB, such as the checksum and CR LF, fall outside a frame and are
     * dropped. A frame after ETB continues the record, so its frame number is dropped too.
     */
    private void handleClient(Socket socket) {
        // One buffer serves both protocols: it holds either the current MLLP block or ASTM text
        // gathered across frames.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        boolean mllpMessage = false;
        boolean astmFrame = false;
        boolean continuation = false;
        try (Socket clientSocket = socket; InputStream input = socket.getInputStream()) {
            int value;
            // A return of -1 at end of stream ends the loop; stopped is checked only between
            // bytes, so Stop depends on closing the socket to end a blocked read.
            while (!stopped && (value = input.read()) >= 0) {
                // VT resets the buffer unconditionally, so ASTM text gathered so far is also lost.
                if (value == MLLP_START) {
                    message.reset();
                    mllpMessage = true;
                } else if (mllpMessage && value == MLLP_END) {
                    processMessage(message.toByteArray(), socket);
                    message.reset();
                    mllpMessage = false;
                } else if (mllpMessage) {
                    message.write(value);
                } else if (value == ENQ) {
                    // ENQ and each ETX or ETB are answered with a single ACK byte; no frame is
                    // answered with NAK.
                    sendByte(socket, ACK);
                } else if (value == STX) {
                    // The continuation flag from a previous ETB stays set, so the first byte of
                    // this frame, its frame number, is skipped.
                    astmFrame = true;
                } else if (astmFrame && (value == ETX || value == ETB)) {
                    astmFrame = false;
                    // For a frame ending in ETB followed by one starting with the digit 2 and
                    // ending in ETX, the 2 is dropped and the text joins the same record; after
                    // ETX the next frame number is kept and stripped later by analyzeBuiltIn.
                    continuation = value == ETB;
                    sendByte(socket, ACK);
                } else if (value == EOT) {
                    // Processing happens on EOT even if a frame is still open; an empty buffer,
                    // such as after an MLLP block, is skipped.
                    if (message.size() > 0) {
                        processMessage(message.toByteArray(), socket);
                    }
                    message.reset();
                    // Closing the frame here stops bytes of an unterminated frame from being added
                    // to the next transfer.
                    astmFrame = false;
                } else if (astmFrame && continuation) {
                    // Only one byte is skipped, which matches a single-digit frame number.
                    continuation = false;
                } else if (astmFrame) {
                    message.write(value);
                }
            }
        } catch (IOException exception) {
            if (!stopped) {
                logFailure("communicating with " + endpoint(socket), exception);
            }
        } finally {
            // Runs on every exit, so Stop never tries to close a socket whose handler has already
            // finished.
            connectedClients.remove(socket);
            display("disconnected: " + endpoint(socket),
                    DisplayMessageType.WARNING);
        }
    }

    /**
     * Runs on the client thread, so reading further bytes waits until the Python attempts (up to
     * 20 seconds each) and the saves finish.
     */
    private void processMessage(byte[] payload, Socket socket) {
        try {
            JSONObject aiResult = invokeAiWithFallback(payload);
            JSONArray results = aiResult.optJSONArray("results");
            int saved = 0;
            if (results != null) {
                // One H2Connection is created per message and reused for every row.
                H2Connection connection = new H2Connection();
                for (int index = 0; index < results.length(); index++) {
                    JSONObject result = results.getJSONObject(index);
                    String patient = result.optString("patient_id").trim();
                    String parameter = result.optString("parameter").trim();
                    String value = result.optString("value").trim();
                    // Skipped rows still count in received below, so any incomplete row causes the
                    // acknowledgement to be withheld.
                    if (patient.isEmpty() || parameter.isEmpty()
                            || value.isEmpty()) {
                        continue;
                    }
                    try {
                        // A failure to register the parameter is logged and the result is still
                        // saved.
                        connection.saveMachineParameters(
                                String.valueOf(machineId), parameter);
                    } catch (IOException exception) {
                        logFailure("saving parameter " + parameter, exception);
                    }
                    // Keys are upper-cased to match loadTestMappings: with mapping wbc to 12,
                    // parameter WBC gives system code 12, and an unmapped parameter is used as its
                    // own code.
                    String systemCode = testMappings.getOrDefault(
                            parameter.toUpperCase(), parameter);
                    // The date is today's ISO date from LocalDate.toString; only a true return
                    // counts as saved.
                    if (H2Connection.saveOtherMachineResultWithoutParameter(
                            parameter, systemCode, value, LocalDate.now().toString(),
                            String.valueOf(machineId), patient, "", "",
                            result.optString("flags"), result.optString("status"),
                            "", result.optString("units"))) {
                        saved++;
                    }
                }
            }
            // Counts every returned row, including those skipped for missing fields.
            int received = results == null ? 0 : results.length();
            display("AI processed " + received + " FBC result(s); saved "
                    + saved + ".",
                    saved > 0 ? 0 : 2);
            /* Acknowledge only when every result was saved. */
            if (saved == received) {
                // When zero rows arrive and zero are saved, the counts match and the response is
                // still sent; a result without a communication object throws and is logged below.
                sendAiResponse(socket, aiResult.getJSONObject("communication"));
            } else {
                display("response withheld because not all results were saved;"
                        + " analyzer may retry.", DisplayMessageType.ERROR);
            }
        } catch (Exception exception) {
            // Catching every exception keeps one bad message from ending the connection's read
            // loop.
            logFailure("processing message from " + endpoint(socket), exception);
        }
    }

    /**
     * Prefers a script result with rows; otherwise the built-in result when it has rows, and if
     * neither has any, the script result is kept so its communication block is used.
     */
    private JSONObject invokeAiWithFallback(byte[] payload) throws Exception {
        try {
            JSONObject result = invokeAi(payload);
            JSONArray results = result.optJSONArray("results");
            if (results != null && !results.isEmpty()) {
                result.put("processor", "python_ai");
                return result;
            }
            JSONObject builtIn = analyzeBuiltIn(payload);
            JSONArray builtInResults = builtIn.optJSONArray("results");
            return builtInResults != null && !builtInResults.isEmpty()
                    ? builtIn : result;
        } catch (Exception exception) {
            JSONObject result = analyzeBuiltIn(payload);
            // Records the script failure in the result, using the exception class name when there
            // is no message.
            result.put("ai_failure", exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
            display("Python AI unavailable; built-in learned parser is"
                    + " processing this message.", DisplayMessageType.WARNING);
            return result;
        }
    }

    /**
     * Works only from the payload bytes and no instance state, so it can be called without a
     * running listener.
     */
    static JSONObject analyzeBuiltIn(byte[] payload) {
        /* Strip framing control characters and treat line feeds as record
         * separators. */
        String text = new String(payload, StandardCharsets.ISO_8859_1)
                .replaceAll("[\\x00-\\x06\\x0B\\x0E-\\x1F]", "")
                .replace('\n', '\r');
        List<String> frames = new ArrayList<>();
        // Runs of CR are split as one separator, so blank lines yield no empty frames.
        for (String raw : text.split("\\r+")) {
            String frame = raw.trim();
            /* ASTM frames may prefix a frame number to the record type. */
            if (frame.length() > 1 && Character.isDigit(frame.charAt(0))
                    && "HPORCQL".indexOf(frame.charAt(1)) >= 0) {
                frame = frame.substring(1);
            }
            if (!frame.isEmpty()) {
                frames.add(frame);
            }
        }
        // A single MSH segment anywhere switches every record to HL7 field positions.
        boolean hl7 = frames.stream().anyMatch(frame -> frame.startsWith("MSH|"));
        JSONArray results = new JSONArray();
        String patientId = "";
        // Stays empty when no MSH segment is seen, which makes buildHl7Ack return an empty string.
        String[] msh = new String[0];
        for (String frame : frames) {
            String[] fields = frame.split("\\|", -1);
            String type = field(fields, 0);
            if ("MSH".equals(type)) {
                msh = fields;
            } else if (hl7 && "PID".equals(type)) {
                // PID-3 is preferred over PID-2, and its first non-blank component is used:
                // 12345^^^MRN gives 12345; PID always overwrites, even with an empty value.
                patientId = firstComponent(firstNonBlank(
                        field(fields, 3), field(fields, 2)));
            } else if (hl7 && "OBR".equals(type)) {
                // OBR and the ASTM P and O records replace the patient id only with a non-blank
                // value.
                patientId = firstNonBlank(firstComponent(firstNonBlank(
                        field(fields, 3), field(fields, 2))), patientId);
            } else if (!hl7 && "P".equals(type)) {
                patientId = firstNonBlank(firstComponent(firstNonBlank(
                        field(fields, 3), field(fields, 2))), patientId);
            } else if (!hl7 && "O".equals(type)) {
                // The O record checks field 2 before field 3, the reverse of P.
                patientId = firstNonBlank(firstComponent(firstNonBlank(
                        field(fields, 2), field(fields, 3))), patientId);
            } else if ((hl7 && "OBX".equals(type)) || (!hl7 && "R".equals(type))) {
                // HL7 OBX takes code, value, units, flags and status from fields 3, 5, 6, 8 and
                // 11; ASTM R takes them from 2, 3, 4, 6 and 8.
                String parameter = testCode(field(fields, hl7 ? 3 : 2));
                String value = field(fields, hl7 ? 5 : 3);
                String valueType = hl7 ? field(fields, 2).toUpperCase() : "";
                // Spaces are removed before matching, so WBC Histogram becomes WBCHISTOGRAM and
                // matches HISTOGRAM.
                String probe = parameter.toUpperCase().replace(" ", "");
                /* Raw image and graph records are not patient measurements. */
                boolean vendorRawData = "ED".equals(valueType)
                        || List.of("HISTOGRAM", "SCATTER", "_BMP", ".BMP",
                        "BINARY", "AXISSIZE", "AXISNAME", ".RANGE")
                                .stream().anyMatch(probe::contains);
                if (!patientId.isEmpty() && !parameter.isEmpty()
                        && !value.isEmpty() && !vendorRawData) {
                    // The patient id carries over to all later results until another record
                    // changes it; spaces are removed from it only here.
                    results.put(new JSONObject()
                            .put("patient_id", patientId.replace(" ", ""))
                            .put("parameter", parameter)
                            .put("value", value)
                            .put("units", field(fields, hl7 ? 6 : 4))
                            .put("flags", field(fields, hl7 ? 8 : 6))
                            .put("status", field(fields, hl7 ? 11 : 8)));
                }
            }
        }
        /* Only HL7 transfers get an acknowledgement message. */
        String response = hl7 ? buildHl7Ack(msh) : "";
        // Uses the same results and communication layout as the script output, so processMessage
        // handles either result alike.
        return new JSONObject()
                .put("processor", "built_in_learned_parser")
                .put("results", results)
                .put("communication", new JSONObject()
                        .put("protocol", hl7 ? "HL7_MLLP" : "ASTM")
                        .put("response", hl7 ? "HL7_ACK"
                                : (frames.isEmpty() ? "NONE" : "ASTM_COMPLETE"))
                        .put("response_message", response));
    }

    /**
     * Field indexes are the HL7 field number minus one, since splitting consumes the separator
     * after MSH: for MSH|^~\&|Genrui|...|ORU^R01|42, index 8 is ORU^R01 and index 9 is 42, giving
     * ACK^R01 and MSA|AA|42.
     */
    private static String buildHl7Ack(String[] msh) {
        if (msh.length == 0) {
            return "";
        }
        String controlId = field(msh, 9);
        String messageType = field(msh, 8).toUpperCase();
        // The whole upper-cased type is matched, so ORU^R01^ORU_R01 falls to the default ACK^R01.
        String ackType = switch (messageType) {
            case "ORR^O02" -> "ACK^O02";
            case "SSU^U03" -> "ACK^U03";
            default -> "ACK^R01";
        };
        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // Fields copied from the incoming header fall back to fixed defaults when blank.
        String[] ack = new String[]{"MSH", firstNonBlank(field(msh, 1), "^~\\&"),
            firstNonBlank(field(msh, 2), "Genrui"), "LisServer", "", "",
            timestamp, "", ackType, controlId,
            firstNonBlank(field(msh, 10), "P"), firstNonBlank(field(msh, 11), "2.3.1"),
            "", "", "", "", firstNonBlank(field(msh, 16), "CHA"),
            firstNonBlank(field(msh, 17), "UTF-8"), "", ""};
        // Segments end with CR; MLLP framing is added by sendAiResponse.
        return String.join("|", ack) + "\rMSA|AA|" + controlId + "||||0|\r";
    }

    private static String field(String[] fields, int index) {
        // Out-of-range indexes give an empty string, so short records never throw; values are
        // trimmed.
        return index >= 0 && index < fields.length ? fields[index].trim() : "";
    }

    /**
     * Never returns null; an empty string means every value was null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String firstComponent(String value) {
        // The limit of -1 keeps empty components, so ^^ABC^D gives ABC.
        for (String part : value.split("\\^", -1)) {
            if (!part.isBlank()) {
                return part.trim();
            }
        }
        return "";
    }

    private static String testCode(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : value.split("\\^", -1)) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        /*
         * Use the second component when the first one is a numeric code or
         * the last one names the LN/99MRC coding system.
         */
        if (parts.size() > 1 && (parts.get(0).replace("-", "").matches("\\d+")
                || List.of("LN", "99MRC").contains(
                        parts.get(parts.size() - 1).toUpperCase()))) {
            // For 6690-2^WBC^LN the first part without its hyphen is numeric, so WBC is returned;
            // a lone WBC returns itself.
            return parts.get(1);
        }
        return parts.isEmpty() ? "" : parts.get(0);
    }

    /**
     * Each interpreter is tried in turn with a 20-second limit. A missing interpreter makes start
     * throw IOException, and the next command is tried. Stderr is merged into stdout, which goes to
     * a temporary file so a long output cannot fill a pipe and block the script; a non-zero exit
     * reports the script's output as the failure. The temporary files are deleted in every case.
     */
    private JSONObject invokeAi(byte[] payload) throws Exception {
        // The script is located before any temporary file is created, so a missing script throws
        // without leaving files.
        Path script = resolveAiScript();
        Path temporary = Files.createTempFile("genrui-fbc-", ".dat");
        Path outputFile = Files.createTempFile("genrui-fbc-", ".out");
        try {
            Files.write(temporary, payload);
            List<List<String>> commands = new ArrayList<>();
            commands.add(List.of("python", script.toString(),
                    "--file", temporary.toString()));
            commands.add(List.of("python3", script.toString(),
                    "--file", temporary.toString()));
            // The py launcher is added only on Windows hosts.
            if (System.getProperty("os.name", "").toLowerCase()
                    .contains("win")) {
                commands.add(List.of("py", "-3", script.toString(),
                        "--file", temporary.toString()));
            }
            Exception lastFailure = null;
            for (List<String> command : commands) {
                try {
                    Process process = new ProcessBuilder(command)
                            .redirectErrorStream(true)
                            .redirectOutput(outputFile.toFile()).start();
                    // On timeout the process is killed and the thrown IOException is caught below,
                    // so the next interpreter is tried.
                    boolean complete = process.waitFor(20, TimeUnit.SECONDS);
                    if (!complete) {
                        process.destroyForcibly();
                        throw new IOException("AI process timed out");
                    }
                    // Each attempt's redirect overwrites the shared output file, so only the
                    // current run's output is read.
                    String output = new String(Files.readAllBytes(outputFile),
                            StandardCharsets.UTF_8).trim();
                    if (process.exitValue() == 0) {
                        // Non-JSON output throws JSONException, which is not caught here and makes
                        // invokeAiWithFallback use the built-in parser.
                        return new JSONObject(output);
                    }
                    lastFailure = new IOException(output);
                } catch (IOException exception) {
                    lastFailure = exception;
                }
            }
            // Rethrows the last recorded failure after every command has been tried.
            throw lastFailure == null
                    ? new IOException("No Python runtime was available")
                    : lastFailure;
        } finally {
            Files.deleteIfExists(temporary);
            Files.deleteIfExists(outputFile);
        }
    }

    /**
     * Checks the working directory and up to four of its ancestors, stopping early at the
     * filesystem root.
     */
    private Path resolveAiScript() throws IOException {
        Path directory = Path.of("").toAbsolutePath();
        for (int depth = 0; depth < 5 && directory != null; depth++,
                directory = directory.getParent()) {
            Path candidate = directory.resolve("ai_model").resolve(
                    "predict_genrui_fbc.py");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IOException("ai_model/predict_genrui_fbc.py was not found");
    }

    private void sendAiResponse(Socket socket, JSONObject communication) {
        String responseType = communication.optString("response");
        String response = communication.optString("response_message");
        // Only an HL7_ACK with a non-blank message is written; ASTM is answered only by the ACK
        // bytes from handleClient.
        if (!"HL7_ACK".equalsIgnoreCase(responseType) || response.isBlank()) {
            return;
        }
        try {
            // Locking the socket keeps the whole MLLP block from mixing with other writes to the
            // same socket.
            synchronized (socket) {
                OutputStream output = socket.getOutputStream();
                output.write(MLLP_START);
                output.write(response.getBytes(StandardCharsets.UTF_8));
                output.write(MLLP_END);
                output.write(CR);
                output.flush();
            }
            display("sent " + responseType + " for message control ID "
                    + extractAcknowledgedControlId(response)
                    + " to " + endpoint(socket) + ".",
                    DisplayMessageType.INFORMATION);
        } catch (IOException exception) {
            logFailure("sending HL7 ACK", exception);
        }
    }

    /**
     * For MSA|AA|42||||0| the third field is 42; a missing or blank field gives unknown.
     */
    private String extractAcknowledgedControlId(String response) {
        for (String segment : response.split("\\r")) {
            if (segment.startsWith("MSA|")) {
                String[] fields = segment.split("\\|", -1);
                return fields.length > 2 && !fields[2].isBlank()
                        ? fields[2] : "unknown";
            }
        }
        return "unknown";
    }

    /**
     * Failures are logged instead of thrown, so the read loop continues.
     */
    private void sendByte(Socket socket, byte value) {
        try {
            synchronized (socket) {
                socket.getOutputStream().write(value);
                socket.getOutputStream().flush();
            }
        } catch (IOException exception) {
            logFailure("sending protocol response to "
                    + endpoint(socket), exception);
        }
    }

    /**
     * Cleared first so a new run loads fresh mappings; an exception ends the load but keeps
     * mappings already added, and parameter_id is read through toString so numeric ids also work.
     */
    private void loadTestMappings() {
        testMappings.clear();
        try {
            JSONArray mappings = new H2Connection()
                    .returnMachineMappings(String.valueOf(machineId));
            for (int index = 0; index < mappings.length(); index++) {
                JSONObject mapping = mappings.getJSONObject(index);
                testMappings.put(
                        mapping.getString("parameter_name").trim().toUpperCase(),
                        mapping.get("parameter_id").toString().trim());
            }
        } catch (Exception exception) {
            logFailure("loading test mappings", exception);
        }
    }

    private String endpoint(Socket socket) {
        // Gives the remote address and port, or unknown when the socket is null or not connected.
        return socket == null || socket.getInetAddress() == null
                ? "unknown" : socket.getInetAddress().getHostAddress()
                + ":" + socket.getPort();
    }

    private void display(String message, int type) {
        // Prefixes every message with the analyser name.
        AddToDisplay.Display("Genrui FBC Analyzer " + message, type);
    }

    private void logFailure(String operation, Exception exception) {
        // Shows the message on the display and sends the stack trace to the logger.
        display("failed while " + operation + ": " + exception.getMessage(),
                DisplayMessageType.ERROR);
        logger.PrintStackTrace(exception);
    }

    /**
     * The flag is set before closing so the failures this causes are not reported; shutdownNow
     * then interrupts the client threads.
     */
    public void Stop() {
        stopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket socket : connectedClients.keySet()) {
                socket.close();
            }
        } catch (IOException exception) {
            logFailure("stopping listener", exception);
        }
        clients.shutdownNow();
    }

    public Integer getMyPort() {
        return myPort;
    }

    public void setMyPort(Integer myPort) {
        this.myPort = myPort;
    }

    public String getMyIpAddress() {
        return myIpAddress;
    }

    public void setMyIpAddress(String myIpAddress) {
        this.myIpAddress = myIpAddress;
    }

    public Integer getMachineId() {
        return machineId;
    }

    /**
     * Used for the mapping load in run and for every database call, converted with String.valueOf.
     */
    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }
}
