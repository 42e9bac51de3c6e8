package TCPIP;

import dbConnection.H2Connection;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives Mythic60 multi-line result exports.
 *
 * <p>The integration uses one TCP listener socket; multiple analyzers may connect at once.
 * Every accepted connection owns an isolated receive buffer; a shared executor processes
 * completed messages so parsing work does not block any reader. Messages are terminated by
 * the {@code END_RESULT} line.</p>
 */
public class Mythic60Socket extends Thread {
    /** Terminator sent by Mythic60 at the end of a result block. */
    private static final String END_MARKER = "END_RESULT";

    /** Per-connection receive limit guards against an endpoint that floods data without a delimiter. */
    private static final int MAX_MESSAGE_SIZE = 1024 * 1024;
    /**
     * Read timeout for each client socket. After 500 ms without data, a marker not yet followed by
     * a line break still ends a message, and the read loop checks the stopped flag again.
     */
    private static final int MESSAGE_IDLE_TIMEOUT_MILLIS = 500;
    /** Application folder for dated raw protocol logs. */
    private static final Path LOG_DIRECTORY = Path.of("AnalyzerResults", "Mythic60Socket");

    /**
     * One raw log file per calendar day. The date is taken at each write, so entries move to a new
     * file at midnight.
     */
    private static final DateTimeFormatter LOG_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Static, so client threads and the result thread of every instance write whole entries to the
     * shared daily file one at a time.
     */
    private static final Object LOG_LOCK = new Object();
    /**
     * Parameters saved even when the database has no mapping for them; they are stored with an
     * empty parameter ID.
     */
    private static final Set<String> STANDARD_RESULT_PARAMETERS = Set.of(
            "WBC", "LYMP", "MONP", "NEUP", "EOSP", "BASP", "IMMP", "ALYP",
            "LYM", "MON", "NEU", "EOS", "BAS", "IMM", "ALY",
            "RBC", "HGB", "HCT", "MCV", "MCH", "MCHC", "RDW-CV", "RDW-SD", "PLT",
            "MPV", "PCT", "PDW", "PLCR"
    );

    /** Sessions are removed on disconnect, preventing unbounded growth for reconnecting analyzers. */
    private final Map<Socket, ClientSession> clients = new ConcurrentHashMap<>();
    /**
     * One daemon thread per accepted connection, with no upper bound. Daemon threads do not keep
     * the JVM alive.
     */
    private final ExecutorService clientExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Mythic60-Socket-Client");
        thread.setDaemon(true);
        return thread;
    });
    /** Processes completed results one at a time. */
    private final ExecutorService resultExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Mythic60-Socket-Results");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger activeConnections = new AtomicInteger();
    private volatile boolean stopped;
    /** Retained so {@link #Stop()} can unblock the accept loop. */
    private volatile ServerSocket serverSocket;

    /**
     * Must be set to 1..65535 before start(), or run() logs an error and returns without
     * listening.
     */
    private Integer myPort;
    private String myIpAddress = "";
    private Integer machineId;

    @Override
    public void run() {
        if (myPort == null || myPort < 1 || myPort > 65535) {
            display("listener port is missing or invalid", DisplayMessageType.ERROR);
            return;
        }

        // Created unbound so SO_REUSEADDR is set before bind; the option has no effect once the
        // socket is bound.
        try (ServerSocket listener = new ServerSocket()) {
            serverSocket = listener;
            // Allows a fast restart while an old listener socket is in TIME_WAIT.
            listener.setReuseAddress(true);
            // A null or blank address binds the wildcard address, so the listener accepts on every
            // interface.
            InetSocketAddress address = myIpAddress == null || myIpAddress.isBlank()
                    ? new InetSocketAddress(myPort)
                    : new InetSocketAddress(myIpAddress.trim(), myPort);
            listener.bind(address);
            display("listening on " + address + "; multiple analyzers may connect", DisplayMessageType.TITLE);

            while (!stopped) {
                // Blocks until a peer connects. Stop() closing the listener makes this throw and
                // ends the loop.
                Socket socket = listener.accept();
                // Keepalive detects a silent failed peer; the read timeout yields idle boundaries.
                try {
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                    socket.setSoTimeout(MESSAGE_IDLE_TIMEOUT_MILLIS);
                } catch (IOException exception) {
                    // A peer that reset at once: its socket is closed and the listener goes on.
                    closeQuietly(socket);
                    continue;
                }
                ClientSession session = new ClientSession();
                // Registered before the reader starts, so Stop() can close a socket whose reader
                // has not run yet.
                clients.put(socket, session);
                int count = activeConnections.incrementAndGet();
                logConnection(socket, "connected; active connections=" + count, 0);
                clientExecutor.execute(() -> receive(socket, session));
            }
        } catch (IOException exception) {
            // Once Stop() has run, the exception from the closed listener is expected and not
            // reported.
            if (!stopped) {
                display("listener failed: " + exception.getMessage(), DisplayMessageType.ERROR);
                logger.PrintStackTrace(exception);
            }
        } finally {
            serverSocket = null;
        }
    }

    /**
     * Reads one remote endpoint until it closes, decoding the stream as UTF-8 into the connection
     * buffer; a character split across two chunks is decoded whole.
     */
    private void receive(Socket socket, ClientSession session) {
        char[] chars = new char[4096];
        try (InputStreamReader input = new InputStreamReader(
                new BufferedInputStream(socket.getInputStream()), StandardCharsets.UTF_8)) {
            while (!stopped) {
                try {
                    int count = input.read(chars);
                    if (count == -1) {
                        // Peer closed: a trailing marker without a line break still ends a message.
                        drainCompleteMessages(socket, session, true);
                        break;
                    }
                    appendAndProcess(socket, session, new String(chars, 0, count));
                } catch (SocketTimeoutException idleTimeout) {
                    // Idle read: a marker without a line break now ends a message.
                    drainCompleteMessages(socket, session, true);
                }
            }
            // Reached when the peer closes or Stop() sets the flag. A read error skips this line
            // and goes to the catch block.
            logConnection(socket, "remote endpoint closed the connection", 2);
        } catch (IOException exception) {
            if (!stopped) {
                logConnection(socket, "receive error: " + exception.getMessage(), 3);
            }
        } finally {
            // Runs on close, error and shutdown alike, so the session map and counter stay in step
            // with live readers.
            clients.remove(socket);
            closeQuietly(socket);
            // Clamped so the reported count never goes below zero.
            int count = activeConnections.updateAndGet(value -> Math.max(0, value - 1));
            display("active analyzer connections=" + count, DisplayMessageType.INFORMATION);
        }
    }

    private void appendAndProcess(Socket socket, ClientSession session, String chunk) {
        synchronized (session) {
            session.buffer.append(chunk);
            // Checked after appending, on the character count of the buffer. The partial message
            // is discarded and the connection stays open.
            if (session.buffer.length() > MAX_MESSAGE_SIZE) {
                logConnection(socket, "receive buffer exceeded " + MAX_MESSAGE_SIZE
                        + " bytes and was cleared", 3);
                session.buffer.setLength(0);
                return;
            }
            // Here a marker ends a message only once its line break has arrived, because the rest
            // of the marker line may still be in transit.
            drainCompleteMessages(socket, session, false);
        }
    }

    /**
     * Removes complete terminated messages. A connection is the transport unit, so concurrent
     * results from different analyzers remain isolated in their own buffers.
     */
    private void drainCompleteMessages(Socket socket, ClientSession session, boolean allowIdleBoundary) {
        synchronized (session) {
            int markerPosition;
            // Loops so one chunk carrying several terminated results queues each of them
            // separately.
            while ((markerPosition = session.buffer.indexOf(END_MARKER)) >= 0) {
                int markerEnd = markerPosition + END_MARKER.length();
                // Example: for "PID;1\nEND_RESULT\r\nPID;2" the marker is at 6, markerEnd is 16,
                // and messageEnd is 16 at the '\r'. The message is "PID;1\nEND_RESULT" and the
                // buffer keeps "PID;2".
                int messageEnd = endOfMarkerLine(session.buffer, markerEnd);
                if (messageEnd < 0) {
                    if (!allowIdleBoundary) {
                        return;
                    }
                    // On idle or close, everything after the marker counts as the rest of the
                    // marker line.
                    messageEnd = session.buffer.length();
                }

                String message = session.buffer.substring(0, messageEnd);
                session.buffer.delete(0, messageEnd);
                discardLeadingLineBreaks(session.buffer);

                // Resolved now, because the socket may be closed before the result thread runs.
                String endpoint = endpoint(socket);
                logRawMessage(endpoint, message);
                logConnection(socket, "complete result received; characters="
                        + message.length(), 0);
                // The single result thread handles messages in the order they are queued.
                resultExecutor.execute(() -> processResult(message, endpoint));
            }
        }
    }

    public void processResult(String rawMessage, String endpoint) {
        // Each '\r' becomes '\n', so CRLF yields an empty line that later splits skip. Every other
        // ASCII control character, including tab, is removed.
        String normalized = rawMessage
                .replace('\r', '\n')
                .replaceAll("[\\p{Cntrl}&&[^\\n]]", "");

        // Only sections containing a PID line are returned. A message without one saves nothing
        // and exists only in the raw log.
        List<String> patientSections = splitPatientSections(normalized);
        if (patientSections.isEmpty()) {
            display("result from " + endpoint + " contained no patient section", DisplayMessageType.WARNING);
            return;
        }
        for (String patientSection : patientSections) {
            processPatientSection(patientSection, endpoint);
        }
        display("completed " + patientSections.size() + " separate patient result section(s) from "
                + endpoint, DisplayMessageType.INFORMATION);
    }

    private void processPatientSection(String patientSection, String endpoint) {
        String patientId = "";
        String serialNumber = "";
        int saved = 0;
        int failed = 0;
        // Splitting on runs of '\n' skips blank lines. The first pass keeps the last PID and SN
        // values found in the section.
        String[] lines = patientSection.split("\\n+");

        for (String line : lines) {
            MythicResultField field = parseResultField(line);
            if (field == null) {
                continue;
            }
            if ("PID".equalsIgnoreCase(field.parameter())) {
                patientId = field.value();
            }
            if ("SN".equalsIgnoreCase(field.parameter())) {
                serialNumber = field.value();
            }
        }
        if (patientId.isBlank()) {
            display("result from " + endpoint + " has no PID; data retained in the raw log", DisplayMessageType.WARNING);
        }

        // The database supplies Mythic60 keys and their application-wide parameter IDs.
        Map<String, String> mappings = loadMappings();
        H2Connection database = new H2Connection();
        // The stored date is the processing date; no date is read from the message.
        LocalDate resultDate = LocalDate.now();

        for (String line : lines) {
            MythicResultField field = parseResultField(line);
            if (field == null) {
                continue;
            }
            String parameter = field.parameter();
            String value = field.value();
            // Header and terminator lines are not results.
            if (parameter.isEmpty()
                    || "PID".equalsIgnoreCase(parameter)
                    || "SN".equalsIgnoreCase(parameter)
                    || "END_RESULT".equalsIgnoreCase(parameter)
                    || "END_RESULT".equalsIgnoreCase(value)) {
                continue;
            }

            String normalizedParameter = parameter.toUpperCase();
            String parameterId = mappings.getOrDefault(normalizedParameter, "");
            // Keys in the mapping are upper-cased too. Unmapped lines outside the standard set,
            // such as export headers, are dropped.
            if (parameterId.isBlank() && !STANDARD_RESULT_PARAMETERS.contains(normalizedParameter)) {
                continue;
            }

            try {
                // Failure here is only reported; the result itself is still saved.
                database.saveMachineParameters(String.valueOf(machineId), parameter);
            } catch (IOException exception) {
                display("could not save parameter " + parameter + " for mapping: "
                        + exception.getMessage(), DisplayMessageType.WARNING);
            }

            boolean success = H2Connection.saveOtherMachineResultWithoutParameter(
                    parameter,
                    parameterId,
                    value,
                    resultDate.toString(),
                    String.valueOf(machineId),
                    patientId,
                    serialNumber,
                    "",
                    field.flags(),
                    "",
                    ""
            );
            if (success) {
                saved++;
            } else {
                failed++;
            }
        }

        // Shown as a warning when any line failed to save.
        display("processed result from " + endpoint + " for PID=" + safe(patientId)
                + "; saved=" + saved + "; failed=" + failed, failed == 0 ? 0 : 2);
    }

    /**
     * Splits a single TCP stream into patient reports. A line starting with "M60;" or a line
     * reading "RESULT" starts a new block once the current block has a PID. A second PID also
     * starts a block, allowing sequential analyses sent without reconnecting.
     */
    private static List<String> splitPatientSections(String message) {
        List<String> sections = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean currentHasPatient = false;

        // The limit -1 keeps trailing empty strings, so every received line, blank or not, is
        // appended to the section text.
        for (String rawLine : message.split("\\n", -1)) {
            String line = rawLine.trim();
            boolean startsNewExport = line.startsWith("M60;")
                    || "RESULT".equalsIgnoreCase(line);
            // A new-export line splits only after a PID has been seen, so header lines before the
            // first PID stay with that patient.
            if (startsNewExport && currentHasPatient && current.length() > 0) {
                sections.add(current.toString());
                current.setLength(0);
                currentHasPatient = false;
            }

            current.append(rawLine).append('\n');
            if (line.regionMatches(true, 0, "PID;", 0, 4)) {
                if (currentHasPatient) {
                    // Start of the PID line just appended. Example: "PID;1\nWBC;5\nPID;2\n" has
                    // length 18, and 18 - 5 - 1 = 12 is where "PID;2" begins.
                    int secondPidStart = current.length() - rawLine.length() - 1;
                    String completed = current.substring(0, secondPidStart);
                    if (!completed.isBlank()) {
                        sections.add(completed);
                    }
                    current.delete(0, secondPidStart);
                }
                currentHasPatient = true;
            }
        }

        // Trailing text without a PID, such as a lone header, is dropped.
        if (currentHasPatient && !current.toString().isBlank()) {
            sections.add(current.toString());
        }
        return sections;
    }

    /** Returns the parameter, value and result-flag columns from one Mythic60 data line. */
    private static MythicResultField parseResultField(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        // The limit -1 keeps empty columns, so the flag column stays at index 3. Example:
        // "WBC;6.5;x;H" gives WBC, 6.5 and flag H; the third column is ignored.
        String[] fields = line.trim().split(";", -1);
        if (fields.length < 2) {
            return null;
        }
        String parameter = fields[0].trim();
        String value = fields[1].trim();
        String flags = fields.length > 3 ? fields[3].trim() : "";
        // A line with an empty value, such as "PID;", yields no field.
        if (value.isEmpty() || parameter.isEmpty()) {
            return null;
        }
        return new MythicResultField(parameter, value, flags);
    }

    /**
     * Bundles a result parameter with its value and the flag column.
     *
     * @param parameter Mythic60 parameter identifier.
     * @param value measured value.
     * @param flags fourth column of the line, or an empty string.
     */
    private record MythicResultField(String parameter, String value, String flags) {}

    private Map<String, String> loadMappings() {
        // optString never returns null, so the put calls below are valid for a ConcurrentHashMap.
        Map<String, String> mappings = new ConcurrentHashMap<>();
        JSONArray rows = new H2Connection().returnMachineMappings(String.valueOf(machineId));
        rows.forEach(value -> {
            JSONObject row = (JSONObject) value;
            // Either the parameter name or the system code may match a received parameter.
            String parameterName = row.optString("parameter_name", "").trim();
            String systemCode = row.optString("system_code", "").trim();
            String parameterId = row.optString("parameter_id", "").trim();
            // Keys are upper-cased to match the lookup. When names or codes of different rows
            // coincide, the later row wins.
            if (!parameterName.isEmpty()) {
                mappings.put(parameterName.toUpperCase(), parameterId);
            }
            if (!systemCode.isEmpty()) {
                mappings.put(systemCode.toUpperCase(), parameterId);
            }
        });
        return mappings;
    }

    private void logRawMessage(String endpoint, String message) {
        synchronized (LOG_LOCK) {
            try {
                Path file = currentLogFile();
                try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    writer.write("[" + LocalDateTime.now().format(LOG_TIME)
                            + "] endpoint=" + endpoint + " machineId=" + safe(machineId));
                    writer.newLine();
                    writer.write(message);
                    writer.newLine();
                    writer.write("----- END MYTHIC60 RESULT -----");
                    writer.newLine();
                }
            } catch (IOException exception) {
                display("could not write raw result log: " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        }
    }

    /** Stores connection lifecycle events such as connect, close and receive errors. */
    private void logEvent(String endpoint, String message) {
        synchronized (LOG_LOCK) {
            try {
                Path file = currentLogFile();
                try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    writer.write("[" + LocalDateTime.now().format(LOG_TIME)
                            + "] endpoint=" + endpoint
                            + " machineId=" + safe(machineId)
                            + " event=" + message);
                    writer.newLine();
                }
            } catch (IOException exception) {
                display("could not write connection log: " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        }
    }

    private static Path currentLogFile() throws IOException {
        Files.createDirectories(LOG_DIRECTORY);
        return LOG_DIRECTORY.resolve("Mythic60Socket_" + LocalDate.now().format(LOG_DATE) + ".log");
    }

    /** Cooperative shutdown: closes all client sockets and the listener. */
    public void Stop() {
        // Set first, so the readers and the listener treat the exceptions from the closes below as
        // shutdown, not errors.
        stopped = true;
        for (Socket socket : clients.keySet()) {
            closeQuietly(socket);
        }
        clients.clear();
        closeQuietly(serverSocket);
        // Interrupts the readers. shutdown() on the result executor still lets queued results
        // finish.
        clientExecutor.shutdownNow();
        resultExecutor.shutdown();
        display("listener stopped", DisplayMessageType.TITLE);
    }

    /** Separates repeated transmissions without discarding bytes that belong to the next message. */
    private static void discardLeadingLineBreaks(StringBuilder buffer) {
        // Removes only CR and LF, so the first real character of the next message is kept.
        while (buffer.length() > 0 && (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n')) {
            buffer.deleteCharAt(0);
        }
    }

    /** Returns the index of the line break ending the marker line, or -1 if none has arrived yet. */
    private static int endOfMarkerLine(StringBuilder buffer, int markerEnd) {
        // The first CR or LF after the marker ends the message; text between the marker and the
        // break stays in the message.
        for (int index = markerEnd; index < buffer.length(); index++) {
            char value = buffer.charAt(index);
            if (value == '\r' || value == '\n') {
                return index;
            }
        }
        return -1;
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // A socket may already be closed after the peer resets the connection.
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Listener shutdown is best effort.
        }
    }

    private void logConnection(Socket socket, String message, int type) {
        String remoteEndpoint = endpoint(socket);
        display("[" + remoteEndpoint + "] " + message, type);
        logEvent(remoteEndpoint, message);
    }

    private void display(String message, int type) {
        AddToDisplay.Display("Mythic60 Socket: " + message, type);
    }

    private static String endpoint(Socket socket) {
        if (socket == null || socket.getRemoteSocketAddress() == null) {
            return "unknown";
        }
        return socket.getRemoteSocketAddress().toString().replaceFirst("^/", "");
    }

    private static String safe(Object value) {
        // Null or blank values print as "-" in logs and the display.
        return value == null || String.valueOf(value).isBlank() ? "-" : String.valueOf(value);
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

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }

    private static final class ClientSession {
        /** Every access is guarded by synchronizing on this session. */
        private final StringBuilder buffer = new StringBuilder();
    }
}
