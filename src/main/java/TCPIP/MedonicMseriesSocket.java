package TCPIP;

import dbConnection.H2Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import log.AddToDisplay;
import log.DisplayMessageType;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedonicMseriesSocket extends Thread {

    private static final byte VT = 0x0B;
    private static final byte FS = 0x1C;
    private static final byte CR = 0x0D;
    private static final int MAX_BUFFERED_BYTES = 1024 * 1024;
    /** Pause after which an unframed message that ends with a line break is taken as complete. */
    private static final int UNFRAMED_QUIET_MILLIS = 500;

    /** Configured host from the machine form; only shown in the startup log, the listener binds all interfaces. */
    private String configuredHost = "";
    private int port;
    private ServerSocket serverSocket;
    private volatile boolean stopped;
    private int machineId;
    /** Connected clients, closed by Stop so their readers end. */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public void setMyPort(Integer portNo) {
        this.port = portNo == null ? 0 : portNo;
    }

    public void setMyIpAddress(String ipAddress) {
        this.configuredHost = ipAddress == null ? "" : ipAddress.trim();
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId == null ? 0 : machineId;
    }

    @Override
    public void run() {
        if (port <= 0 || port > 65535) {
            display("Medonic M-series socket cannot start: invalid listener port " + port, DisplayMessageType.ERROR);
            return;
        }
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            display("Medonic M-series socket OPEN on 0.0.0.0:" + port
                    + "; all incoming data will be shown in the Logs tab"
                    + (configuredHost.isBlank() ? "" : " (configured endpoint " + configuredHost + ")"), DisplayMessageType.TITLE);
            while (!stopped) {
                try {
                    Socket client = serverSocket.accept();
                    client.setKeepAlive(true);
                    clients.add(client);
                    display("Medonic M-series connected: " + endpoint(client), DisplayMessageType.INFORMATION);
                    Thread receiver = new Thread(() -> receive(client), "Medonic-HL7-" + client.getPort());
                    receiver.setDaemon(true);
                    receiver.start();
                } catch (SocketException acceptError) {
                    if (!stopped) display("Medonic socket interrupted: " + acceptError.getMessage(), DisplayMessageType.WARNING);
                }
            }
        } catch (IOException ex) {
            display("Medonic M-series could not listen on port " + port + ": " + ex.getMessage(), DisplayMessageType.ERROR);
        }
    }

    public void Stop() {
        stopped = true;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignore) {}
        }
        for (Socket client : clients) {
            try { client.close(); } catch (IOException ignore) {}
        }
    }

    private void receive(Socket client) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
        boolean inMessage = false;
        try (Socket socket = client; InputStream input = socket.getInputStream()) {
            byte[] bytes = new byte[4096];
            int read;
            while (!stopped && (read = input.read(bytes)) >= 0) {
                if (read == 0) continue;
                /* Keep the exact socket evidence visible, regardless of protocol validity. */
                String rawChunk = new String(bytes, 0, read, StandardCharsets.UTF_8);
                display("Medonic M-series SOCKET RX [" + endpoint(client) + "] bytes=" + read
                        + " text=" + visible(rawChunk) + " hex=" + hex(bytes, read), DisplayMessageType.INFORMATION);
                for (int i = 0; i < read; i++) {
                    byte current = bytes[i];
                    if (current == VT) {
                        buffer.reset(); rawBuffer.reset(); inMessage = true;
                    } else if (current == FS && inMessage) {
                        String hl7 = buffer.toString(StandardCharsets.UTF_8);
                        handleHl7(client, hl7);
                        buffer.reset(); inMessage = false;
                    } else if (inMessage && (current == CR) && buffer.size() == 0) {
                        // Drop a CR that directly follows VT.
                    } else if (inMessage) {
                        buffer.write(current);
                        if (buffer.size() > MAX_BUFFERED_BYTES) {
                            display("Medonic M-series HL7 frame buffer cleared after 1 MB without FS; data was already logged.", DisplayMessageType.WARNING);
                            buffer.reset(); inMessage = false;
                        }
                    } else {
                        rawBuffer.write(current);
                        if (rawBuffer.size() > MAX_BUFFERED_BYTES) {
                            display("Medonic M-series raw receive buffer cleared after 1 MB; data was already logged.", DisplayMessageType.WARNING);
                            rawBuffer.reset();
                        }
                    }
                }
                /* HL7 received without the MLLP envelope is collected until a chunk ends with a
                 * line break and no more bytes follow within a short pause (the message may come
                 * in several writes), then handled if it contains an MSH segment. */
                if (!inMessage && rawBuffer.size() > 0 && endsWithLineBreak(bytes, read)) {
                    String rawHl7 = rawBuffer.toString(StandardCharsets.UTF_8).trim();
                    if (containsMsh(rawHl7) && quiet(input)) {
                        display("Medonic M-series UNFRAMED HL7 RX [" + endpoint(client) + "]: " + visible(rawHl7), DisplayMessageType.INFORMATION);
                        handleHl7(client, rawHl7);
                        rawBuffer.reset();
                    } else if (rawBuffer.size() > MAX_BUFFERED_BYTES) {
                        display("Medonic M-series raw receive buffer cleared after 1 MB; data was already logged.", DisplayMessageType.WARNING);
                        rawBuffer.reset();
                    }
                }
            }
        } catch (IOException ex) {
            if (!stopped) display("Medonic M-series connection error " + endpoint(client) + ": " + ex.getMessage(), DisplayMessageType.WARNING);
        } finally {
            clients.remove(client);
            display("Medonic M-series disconnected: " + endpoint(client), DisplayMessageType.WARNING);
        }
    }

    private static boolean endsWithLineBreak(byte[] bytes, int length) {
        return length > 0 && (bytes[length - 1] == CR || bytes[length - 1] == '\n');
    }

    /** True when no further bytes arrive within UNFRAMED_QUIET_MILLIS. */
    private static boolean quiet(InputStream input) throws IOException {
        try { Thread.sleep(UNFRAMED_QUIET_MILLIS); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        return input.available() == 0;
    }

    private static boolean containsMsh(String raw) {
        if (raw == null) return false;
        String normalized = raw.replace('\n', '\r');
        return normalized.startsWith("MSH|") || normalized.contains("\rMSH|");
    }

    private void handleHl7(Socket client, String hl7) {
        if (hl7 == null || !hl7.replace('\n', '\r').matches("(?s).*\\bMSH\\|.*")) {
            sendAck(client, buildAck(hl7 == null ? "" : hl7, "AR", "MSH segment is missing"));
            return;
        }
        display("Medonic M-series COMPLETE HL7 RX [" + endpoint(client) + "]: " + visible(hl7), DisplayMessageType.INFORMATION);

        /* The ACK is sent right away; parsing and database work run on a separate thread. */
        sendAck(client, buildAck(hl7, "AA", ""));
        Thread processor = new Thread(() -> processHl7Results(hl7), "Medonic-HL7-Processor");
        processor.setDaemon(true);
        processor.start();
    }

    public void processHl7Results(String hl7) {
        try {
            /* BM850 HL7 V2.7 profile: OBR-4 for the patient, OBX-3/NM for measured values,
             * OBX-6 for units, and OBX-11 for status. */
            JSONArray parsed = extractDocumentedBm850Results(hl7);
            String source = "BM850_HL7_V2.7";

            int stored = saveResults(parsed);
            display("Medonic M-series HL7 processed via " + source + ": extracted=" + parsed.length()
                        + ", saved=" + stored,
                    stored > 0 ? 0 : 2);
        } catch (Exception error) {
            display("Medonic M-series background HL7 processing failed: " + error.getMessage(), DisplayMessageType.ERROR);
        }
    }

    private int saveResults(JSONArray results) {
        int saved = 0;
        H2Connection database = new H2Connection();
        for (int i = 0; i < results.length(); i++) {
            JSONObject row = results.optJSONObject(i);
            if (row == null) continue;
            String patientId = row.optString("patient_id").trim();
            String parameter = row.optString("parameter").trim();
            String value = row.optString("value").trim();
            if (patientId.isEmpty() || parameter.isEmpty() || value.isEmpty()) continue;

            // Register the parameter for this machine before saving the result.
            try { database.saveMachineParameters(String.valueOf(machineId), parameter); }
            catch (IOException ignore) {}
            if (H2Connection.saveOtherMachineResultWithoutParameter(
                    parameter, parameter, value, LocalDate.now().toString(), String.valueOf(machineId), patientId,
                    "", "FALSE", row.optString("flags"), row.optString("status"), "",
                    row.optString("units"), row.optString("measure_range"))) {
                saved++;
            }
        }
        return saved;
    }

    private JSONArray invokeAi(String hl7) {
        Path script = Paths.get(System.getProperty("user.dir"), "ai_model", "predict_medonic_astm.py");
        if (!Files.isRegularFile(script)) return new JSONArray();
        Path extractedMessage = null;
        try {
            extractedMessage = Files.createTempFile("medonic-hl7-", ".hl7");
            Files.writeString(extractedMessage, hl7, StandardCharsets.UTF_8);
            for (String command : List.of("python", "python3", "py")) {
                try {
                    Process process = new ProcessBuilder(command, script.toString(),
                            "--file", extractedMessage.toString())
                            .redirectErrorStream(true)
                            .start();
                    boolean finished = process.waitFor(8, TimeUnit.SECONDS);
                    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!finished) {
                        process.destroyForcibly();
                        continue;
                    }
                    if (process.exitValue() == 0) return new JSONArray(output);
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {
        } finally {
            if (extractedMessage != null) {
                try { Files.deleteIfExists(extractedMessage); } catch (IOException ignore) {}
            }
        }
        return new JSONArray();
    }

    /** Fixed, documented BM850 HL7 V2.7 result extractor. */
    static JSONArray extractDocumentedBm850Results(String hl7) {
        JSONArray rows = new JSONArray();
        String patientId = "";
        for (String segment : hl7.replace('\n', '\r').split("\\r+")) {
            segment = segment.replaceFirst("^[\\u0000-\\u001F\\uFEFF]+", "");
            String[] fields = segment.split("\\|", -1);
            if (fields.length == 0) continue;
            if ("OBR".equals(fields[0])) patientId = component(field(fields, 4));
            else if ("OBX".equals(fields[0]) && fields.length > 5) {
                String valueType = field(fields, 2);
                String parameterCode = component(field(fields, 3));
                String measuredValue = fields[5].trim();
                boolean isMeasuredResult = "NM".equals(valueType)
                        && !parameterCode.endsWith("AL")
                        && !"HGRAM".equals(parameterCode);
                if (isMeasuredResult && !patientId.isBlank() && !parameterCode.isBlank() && !measuredValue.isBlank()) {
                    rows.put(new JSONObject().put("patient_id", component(patientId))
                            .put("parameter", parameterCode).put("value", measuredValue)
                            .put("units", field(fields, 6)).put("measure_range", field(fields, 7))
                            .put("flags", field(fields, 8)).put("status", field(fields, 11)));
                }
            }
        }
        return rows;
    }

    /** Builds an HL7 ACK from the received Medonic MSH segment, accepting LF or CR separators. */
    public String buildAck(String message, String ackCode, String errorText) {
        String[] msh = null;
        for (String segment : message.replace('\n', '\r').split("\\r+")) {
            segment = segment.replaceFirst("^[\\u0000-\\u001F\\uFEFF]+", "");
            if (segment.startsWith("MSH|")) {
                msh = segment.split("\\|", -1);
                break;
            }
        }
        String encodingCharacters = mshValue(msh, 1, "^~\\&");
        String sendingApplication = mshValue(msh, 2, "MEDONIC");
        String sendingFacility = mshValue(msh, 3, "");
        String receivingApplication = mshValue(msh, 4, "MilaTec");
        String receivingFacility = mshValue(msh, 5, "");
        String messageType = mshValue(msh, 8, "ORU^R01");
        String messageControlId = mshValue(msh, 9, "UNKNOWN");
        String processingId = mshValue(msh, 10, "P");
        String version = mshValue(msh, 11, "2.3.1");

        String trigger = "R01";
        String[] typeParts = messageType.split("\\^", -1);
        if (typeParts.length > 1 && !typeParts[1].isBlank()) trigger = typeParts[1];
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String ackControl = "ACK" + System.currentTimeMillis();

        String ack = "MSH|" + encodingCharacters + "|" + receivingApplication + "|" + receivingFacility
                + "|" + sendingApplication + "|" + sendingFacility + "|" + now + "||ACK^" + trigger
                + "|" + ackControl + "|" + processingId + "|" + version
                + "\rMSA|" + ackCode + "|" + messageControlId;
        if (!errorText.isBlank()) ack += "|" + errorText.replace('|', ' ');
        return ack + "\r";
    }

    private static String mshValue(String[] msh, int index, String fallback) {
        return msh == null || index >= msh.length || msh[index] == null || msh[index].isBlank()
                ? fallback : msh[index].trim();
    }

    private void sendAck(Socket client, String ackText) {
        try {
            byte[] ack = (String.valueOf((char) VT) + ackText + (char) FS + (char) CR)
                    .getBytes(StandardCharsets.UTF_8);
            client.getOutputStream().write(ack);
            client.getOutputStream().flush();
            display("Medonic M-series HL7 ACK TX [" + endpoint(client) + "]: "
                    + visible(new String(ack, StandardCharsets.UTF_8)), DisplayMessageType.INFORMATION);
            display("Medonic M-series ACK delivered: MSA-1=" + ackField(ackText, 1)
                    + ", MSA-2=" + ackField(ackText, 2), DisplayMessageType.INFORMATION);
        } catch (IOException error) {
            display("Medonic M-series ACK send failed: " + error.getMessage(), DisplayMessageType.ERROR);
        }
    }

    private static String ackField(String ackText, int index) {
        for (String segment : ackText.split("\\r+")) {
            if (segment.startsWith("MSA|")) {
                String[] fields = segment.split("\\|", -1);
                return index < fields.length ? fields[index] : "";
            }
        }
        return "";
    }

    private static String first(String[] fields, int firstIndex, int secondIndex) {
        String primary = field(fields, firstIndex);
        return primary.isBlank() ? field(fields, secondIndex) : primary;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    private static String component(String value) {
        String chosen = "";
        for (String component : value.split("\\^", -1)) if (!component.isBlank()) chosen = component.trim();
        return chosen;
    }

    private static String endpoint(Socket socket) {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    /** Exact-evidence representation useful for diagnosing Medonic framing and control bytes. */
    private static String hex(byte[] buffer, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(i == 0 ? "" : " ").append(String.format("%02X", buffer[i] & 0xFF));
        }
        return result.toString();
    }

    private static String visible(String text) {
        if (text == null) return "<null>";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            switch (character) {
                case '\r' -> result.append("<CR>");
                case '\n' -> result.append("<LF>");
                case '\t' -> result.append("<TAB>");
                case (char) VT -> result.append("<VT>");
                case (char) FS -> result.append("<FS>");
                default -> {
                    if (Character.isISOControl(character)) result.append(String.format("<0x%02X>", (int) character));
                    else result.append(character);
                }
            }
        }
        return result.toString();
    }

    private static void display(String message, int type) {
        AddToDisplay.Display(message, type);
    }
}
