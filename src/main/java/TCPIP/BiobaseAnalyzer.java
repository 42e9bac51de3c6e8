package TCPIP;

import dbConnection.H2Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiobaseAnalyzer extends Thread {
    private static final byte MLLP_START = 0x0B;
    private static final byte MLLP_END = 0x1C;
    private static final byte CARRIAGE_RETURN = 0x0D;
    private static final Object RECEIVE_LOG_LOCK = new Object();
    private static final DateTimeFormatter LOG_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final ExecutorService clients = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Biobase-Analyzer-Client");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Socket, Boolean> connectedClients = new ConcurrentHashMap<>();
    private final Map<String, String> testMappings = new ConcurrentHashMap<>();
    private volatile boolean stopped;
    private volatile ServerSocket serverSocket;

    private Integer myPort;
    private String myIpAddress;
    private Integer machineId;

    @Override
    public void run() {
        loadTestMappings();
        if (myPort == null || myPort <= 0) {
            AddToDisplay.Display("Biobase Auto Hematology Analyzer cannot start because its TCP port is invalid.",
                    DisplayMessageType.ERROR);
            return;
        }

        try (ServerSocket listener = new ServerSocket()) {
            serverSocket = listener;
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(myPort));
            AddToDisplay.Display("Biobase Auto Hematology Analyzer listening on all network interfaces at port " + myPort
                    + "; multiple analyzers may connect.", DisplayMessageType.TITLE);
            while (!stopped) {
                try {
                    Socket client = listener.accept();
                    client.setKeepAlive(true);
                    client.setTcpNoDelay(true);
                    connectedClients.put(client, Boolean.TRUE);
                    AddToDisplay.Display("Biobase Auto Hematology Analyzer connected: " + endpoint(client),
                            DisplayMessageType.INFORMATION);
                    clients.execute(() -> handleClient(client));
                } catch (SocketException exception) {
                    if (!stopped) {
                        logFailure("accepting analyzer connection", exception);
                    }
                }
            }
        } catch (IOException exception) {
            if (!stopped) {
                logFailure("opening TCP port " + myPort, exception);
            }
        } finally {
            serverSocket = null;
        }
    }

    /**
     * The Biobase analyzer transmits HL7 over MLLP. A single TCP socket may carry
     * multiple framed messages. Completed messages are handed to the Python AI
     * module first; its structured response determines whether the LIS should write
     * a lightweight communication ACK back to the analyzer.
     */
    private void handleClient(Socket socket) {
        ByteArrayOutputStream mllpMessage = new ByteArrayOutputStream();
        boolean insideFrame = false;
        try (socket; InputStream input = socket.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while (!stopped && (read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    logReceivedData(socket, buffer, read);
                }
                for (int index = 0; index < read; index++) {
                    byte value = buffer[index];
                    if (value == MLLP_START) {
                        mllpMessage.reset();
                        insideFrame = true;
                    } else if (insideFrame && value == MLLP_END) {
                        processCompletedMessage(mllpMessage.toByteArray(), socket);
                        mllpMessage.reset();
                        insideFrame = false;
                    } else if (insideFrame) {
                        mllpMessage.write(value);
                    }
                }
            }
        } catch (IOException exception) {
            if (!stopped) {
                logFailure("communicating with " + endpoint(socket), exception);
            }
        } finally {
            connectedClients.remove(socket);
            AddToDisplay.Display("Biobase Auto Hematology Analyzer disconnected: " + endpoint(socket),
                    DisplayMessageType.WARNING);
        }
    }

    private void logReceivedData(Socket socket, byte[] data, int length) {
        StringBuilder printable = new StringBuilder(length * 2);
        StringBuilder hexadecimal = new StringBuilder(length * 3);
        for (int index = 0; index < length; index++) {
            int unsigned = Byte.toUnsignedInt(data[index]);
            if (unsigned >= 0x20 && unsigned <= 0x7E) {
                printable.append((char) unsigned);
            } else {
                printable.append(switch (unsigned) {
                    case MLLP_START -> "<MLLP_START>";
                    case MLLP_END -> "<MLLP_END>";
                    case CARRIAGE_RETURN -> "<CR>";
                    case 0x0A -> "<LF>";
                    default -> String.format("<0x%02X>", unsigned);
                });
            }
            if (index > 0) {
                hexadecimal.append(' ');
            }
            hexadecimal.append(String.format("%02X", unsigned));
        }
        String entry = LOG_TIMESTAMP.format(LocalDateTime.now())
                + " | endpoint=" + endpoint(socket)
                + " | bytes=" + length
                + " | data=" + printable
                + " | hex=" + hexadecimal
                + System.lineSeparator();
        Path logFile = Path.of("logs", "BiobaseAnalyzer", "BiobaseReceived_" + LocalDate.now() + ".log");
        synchronized (RECEIVE_LOG_LOCK) {
            try {
                Files.createDirectories(logFile.getParent());
                Files.writeString(logFile, entry, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                AddToDisplay.Display("Biobase Auto Hematology Analyzer could not write received-data log: "
                        + exception.getMessage(), DisplayMessageType.ERROR);
            }
        }
    }

    private void processCompletedMessage(byte[] payload, Socket socket) {
        displayReceivedMessageBeforeProcessing(payload, socket);
        try {
            JSONObject decision = invokeAiWithFallback(payload, socket);
            logAiObservation(socket, decision);

            JSONObject communication = decision.getJSONObject("communication");
            JSONArray results = decision.optJSONArray("results");
            if (results == null || results.isEmpty()) {
                AddToDisplay.Display("Biobase AI found no reportable FBC results from " + endpoint(socket),
                        DisplayMessageType.WARNING);
                sendAiAcknowledgement(socket, communication);
                return;
            }

            H2Connection db = new H2Connection();
            int saved = 0;
            int skipped = 0;
            for (int index = 0; index < results.length(); index++) {
                JSONObject result = results.getJSONObject(index);
                String patientId = result.optString("patient_id").trim();
                String parameter = result.optString("parameter").trim();
                String value = result.optString("value").trim();
                if (patientId.isEmpty() || parameter.isEmpty() || value.isEmpty()) {
                    skipped++;
                    continue;
                }
                try {
                    db.saveMachineParameters(String.valueOf(machineId), parameter);
                } catch (IOException exception) {
                    logFailure("saving parameter " + parameter, exception);
                }
                String parameterId = testMappings.getOrDefault(parameter.toUpperCase(), parameter);
                boolean stored = H2Connection.saveOtherMachineResultWithoutParameter(
                        parameter, parameterId, value, LocalDate.now().toString(), String.valueOf(machineId),
                        patientId, "", "", result.optString("flags"), result.optString("status"), "",
                        result.optString("units"));
                if (stored) {
                    saved++;
                }
            }
            AddToDisplay.Display("Biobase AI processed " + results.length() + " FBC result(s); saved "
                    + saved + " for machine " + machineId + ".",
                    saved > 0 ? 0 : 2);
            if (saved + skipped == results.length()) {
                sendAiAcknowledgement(socket, communication);
            } else {
                AddToDisplay.Display("Biobase HL7 ACK withheld because not all AI-processed results were saved; the analyzer may retry the message.",
                        DisplayMessageType.ERROR);
            }
        } catch (Exception exception) {
            logFailure("processing completed HL7 message from " + endpoint(socket), exception);
        }
    }

    protected JSONObject invokeAiWithFallback(byte[] payload, Socket socket) throws Exception {
        try {
            JSONObject decision = invokeAi(payload);
            JSONArray results = decision.optJSONArray("results");
            if (results != null && !results.isEmpty()) {
                decision.put("processor", "python_ai");
                return decision;
            }

            JSONObject fallback = analyzeBiobaseMessage(payload);
            JSONArray fallbackResults = fallback.optJSONArray("results");
            if (fallbackResults != null && !fallbackResults.isEmpty()) {
                AddToDisplay.Display("Biobase AI returned no results; built-in learned parser recovered "
                        + fallbackResults.length() + " result(s) from " + endpoint(socket) + ".",
                        DisplayMessageType.WARNING);
                return fallback;
            }

            decision.put("processor", "python_ai");
            return decision;
        } catch (Exception aiFailure) {
            JSONObject fallback = analyzeBiobaseMessage(payload);
            fallback.put("ai_failure", aiFailure.getMessage() == null
                    ? aiFailure.getClass().getSimpleName() : aiFailure.getMessage());
            AddToDisplay.Display("Biobase Python AI was unavailable; built-in learned parser is processing the message from "
                    + endpoint(socket) + ". Cause: " + fallback.optString("ai_failure"),
                    DisplayMessageType.WARNING);
            return fallback;
        }
    }

    static JSONObject analyzeBiobaseMessage(byte[] payload) {
        String text = new String(payload, StandardCharsets.ISO_8859_1)
                .replace("\u000B", "")
                .replace("\u001C", "")
                .replace("\r\n", "\r")
                .replace('\n', '\r');
        String[] segments = text.split("\r");
        JSONArray results = new JSONArray();
        String patientId = "";
        String[] msh = new String[0];

        for (String segment : segments) {
            String line = segment.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            String type = field(fields, 0);
            if ("MSH".equals(type)) {
                msh = fields;
            } else if ("PID".equals(type)) {
                String identifier = !field(fields, 3).isEmpty() ? field(fields, 3) : field(fields, 2);
                patientId = firstComponent(identifier);
                if ("MR".equalsIgnoreCase(patientId)) {
                    patientId = "";
                }
            } else if ("OBR".equals(type) && patientId.isEmpty()) {
                String identifier = !field(fields, 3).isEmpty() ? field(fields, 3) : field(fields, 2);
                patientId = firstComponent(identifier);
            } else if ("OBX".equals(type)) {
                String valueType = field(fields, 2);
                String parameter = testCode(field(fields, 3));
                String value = field(fields, 5);
                String status = field(fields, 11);
                boolean reportablePatient = !patientId.isEmpty()
                        && !List.of("BACKGROUND", "BLANK", "QC", "CONTROL", "MR").contains(patientId.toUpperCase());
                if (reportablePatient && "NM".equals(valueType) && !parameter.isEmpty() && !value.isEmpty()
                        && (status.isEmpty() || "F".equals(status) || "C".equals(status))) {
                    results.put(new JSONObject()
                            .put("patient_id", patientId.replaceAll("\\s+", ""))
                            .put("parameter", parameter)
                            .put("value", value)
                            .put("units", field(fields, 6))
                            .put("flags", field(fields, 8))
                            .put("status", status));
                }
            }
        }

        JSONObject communication = new JSONObject()
                .put("protocol", "HL7_MLLP")
                .put("response", msh.length == 0 ? "NONE" : "HL7_ACK")
                .put("ack_code", msh.length == 0 ? "" : "AA")
                .put("response_message", buildAcknowledgement(msh));
        return new JSONObject()
                .put("processor", "built_in_learned_parser")
                .put("communication", communication)
                .put("results", results);
    }

    private static String buildAcknowledgement(String[] msh) {
        if (msh.length == 0) {
            return "";
        }
        String controlId = field(msh, 9);
        String messageType = field(msh, 8);
        String[] parts = messageType.split("\\^", -1);
        String triggerEvent = parts.length > 1 ? parts[1] : "";
        String acknowledgementType = triggerEvent.isEmpty() ? "ACK" : "ACK^" + triggerEvent;
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String[] acknowledgementFields = {
                "MSH", "^~\\&",
                field(msh, 4).isEmpty() ? "LIS" : field(msh, 4), field(msh, 5),
                field(msh, 2), field(msh, 3),
                timestamp, "", acknowledgementType,
                "ACK-" + controlId + "-" + timestamp,
                field(msh, 10).isEmpty() ? "P" : field(msh, 10),
                field(msh, 11).isEmpty() ? "2.3.1" : field(msh, 11),
                "", "", "", "", "",
                field(msh, 17).isEmpty() ? "UNICODE" : field(msh, 17)
        };
        return String.join("|", acknowledgementFields) + "\rMSA|AA|" + controlId + "\r";
    }

    private static String field(String[] fields, int index) {
        return index >= 0 && index < fields.length ? fields[index].trim() : "";
    }

    private static String firstComponent(String value) {
        for (String component : value.split("\\^", -1)) {
            if (!component.trim().isEmpty()) {
                return component.trim();
            }
        }
        return value.trim();
    }

    private static String testCode(String value) {
        String[] components = value.split("\\^", -1);
        if (components.length > 2 && List.of("LN", "99MRC", "L", "LOCAL")
                .contains(components[2].trim().toUpperCase()) && !components[1].trim().isEmpty()) {
            return components[1].trim();
        }
        return components.length == 0 ? value.trim() : components[0].trim();
    }

    static void sendAiAcknowledgement(Socket socket, JSONObject communication) {
        if ("HL7_ACK".equalsIgnoreCase(communication.optString("response"))) {
            String message = communication.optString("response_message");
            sendMllpMessage(socket, message);
            AddToDisplay.Display("Biobase AI generated and sent HL7 AA acknowledgement to " + endpoint(socket)
                    + System.lineSeparator() + message.replace('\r', '\n'), DisplayMessageType.INFORMATION);
        }
    }

    private void displayReceivedMessageBeforeProcessing(byte[] payload, Socket socket) {
        String message = new String(payload, StandardCharsets.UTF_8)
                .replace("\r\n", "\n")
                .replace('\r', '\n');
        AddToDisplay.Display("Biobase Auto Hematology Analyzer RECEIVED HL7 MESSAGE (before processing) | endpoint="
                        + endpoint(socket) + " | bytes=" + payload.length + System.lineSeparator()
                        + "<MLLP_START>" + System.lineSeparator()
                        + message + (message.endsWith("\n") ? "" : System.lineSeparator())
                        + "<MLLP_END><CR>" + System.lineSeparator()
                        + "Biobase Auto Hematology Analyzer END RECEIVED HL7 MESSAGE",
                DisplayMessageType.INFORMATION);
    }

    private JSONObject invokeAi(byte[] payload) throws Exception {
        Path scriptPath = resolveAiScript();
        Path temporaryFile = Files.createTempFile("biobase-astm-", ".dat");
        Path outputFile = Files.createTempFile("biobase-ai-", ".out");
        try {
            Files.write(temporaryFile, payload);
            List<List<String>> commands = new ArrayList<>();
            commands.add(List.of("python", scriptPath.toString(), "--file", temporaryFile.toString()));
            commands.add(List.of("python3", scriptPath.toString(), "--file", temporaryFile.toString()));
            if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                commands.add(List.of("py", "-3", scriptPath.toString(), "--file", temporaryFile.toString()));
            }
            Exception lastFailure = null;
            for (List<String> command : commands) {
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true)
                            .redirectOutput(outputFile.toFile()).start();
                    boolean completed = process.waitFor(20, TimeUnit.SECONDS);
                    String output = new String(Files.readAllBytes(outputFile), StandardCharsets.UTF_8).trim();
                    if (!completed) {
                        process.destroyForcibly();
                        throw new IOException("AI process timed out");
                    }
                    if (process.exitValue() == 0) {
                        return new JSONObject(output);
                    }
                    lastFailure = new IOException(output);
                } catch (IOException commandException) {
                    lastFailure = commandException;
                }
            }
            throw lastFailure == null ? new IOException("No Python runtime was available") : lastFailure;
        } finally {
            Files.deleteIfExists(temporaryFile);
            Files.deleteIfExists(outputFile);
        }
    }

    private Path resolveAiScript() throws IOException {
        Path current = Path.of("").toAbsolutePath();
        for (int depth = 0; depth < 5 && current != null; depth++, current = current.getParent()) {
            Path candidate = current.resolve("ai_model").resolve("predict_biobase_astm.py");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IOException("ai_model/predict_biobase_astm.py was not found");
    }

    private void loadTestMappings() {
        testMappings.clear();
        try {
            H2Connection db = new H2Connection();
            JSONArray mappings = db.returnMachineMappings(String.valueOf(machineId));
            for (int index = 0; index < mappings.length(); index++) {
                JSONObject mapping = mappings.getJSONObject(index);
                testMappings.put(mapping.get("parameter_name").toString().trim().toUpperCase(),
                        mapping.get("parameter_id").toString().trim());
            }
        } catch (Exception exception) {
            logFailure("loading test mappings", exception);
        }
    }

    private static void sendMllpMessage(Socket socket, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        try {
            synchronized (socket) {
                OutputStream output = socket.getOutputStream();
                output.write(MLLP_START);
                output.write(message.getBytes(StandardCharsets.UTF_8));
                output.write(MLLP_END);
                output.write(CARRIAGE_RETURN);
                output.flush();
            }
        } catch (IOException exception) {
            logFailure("sending HL7 ACK to " + endpoint(socket), exception);
        }
    }

    private void logAiObservation(Socket socket, JSONObject decision) {
        AddToDisplay.Display("Biobase AI [" + endpoint(socket) + "]: " + decision, DisplayMessageType.INFORMATION);
    }

    private static void logFailure(String operation, Exception exception) {
        AddToDisplay.Display("Biobase Auto Hematology Analyzer failed while " + operation
                + ": " + exception.getMessage(), DisplayMessageType.ERROR);
        logger.PrintStackTrace(exception);
    }

    private static String endpoint(Socket socket) {
        if (socket == null || socket.getInetAddress() == null) {
            return "unknown endpoint";
        }
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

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

    public Integer getMyPort() { return myPort; }
    public void setMyPort(Integer myPort) { this.myPort = myPort; }
    public String getMyIpAddress() { return myIpAddress; }
    public void setMyIpAddress(String myIpAddress) { this.myIpAddress = myIpAddress; }
    public Integer getMachineId() { return machineId; }
    public void setMachineId(Integer machineId) { this.machineId = machineId; }
}
