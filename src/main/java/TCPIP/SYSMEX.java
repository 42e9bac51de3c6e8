/*
 * Serves a family of ASTM analyzers over TCP. A listener instance accepts connections and
 * registers each new ClientThread with its machine id and socket. A handler later built on that
 * thread picks up the registration in its constructor. The handler buffers chunks until the
 * session ends, strips framing into records, and saves each result through the H2 database. The
 * static helpers are shared with other drivers.
 */
package TCPIP;

import dbConnection.H2Connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Machines;

/**
 * ASTM E1394 analyzers (H, P, O, R and L records, with or without E1381 framing). run() listens on
 * the port and hands each connection to ClientThread under equipmentName(), which picks its
 * reader and loads this class by reflection, on that connection's thread, as the handler. The
 * handler gathers what the reader delivers until an L record or EOT and saves the results under
 * the machine whose listener accepted the connection. Subclasses serve other names of the family.
 */
public class SYSMEX extends Thread {

    /**
     * Control characters of the ASTM low-level protocol. ETB ends an intermediate frame and ETX
     * ends the last one.
     */
    static final char STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, ETB = 0x17;

    /**
     * Machine id and socket of each connection thread, so the handler created on that thread finds
     * the machine it serves when several machines of the family run at once.
     */
    private static final Map<Thread, Object[]> CONNECTIONS = new ConcurrentHashMap<>();

    private Integer myPort = null;
    private String myIpAddress = null;
    private String analyzerName = null;
    /**
     * Filled by setMachineId on the listener, or by the constructor from the registration of the
     * connection thread; it stays null if neither applies.
     */
    protected Integer machineId = null;
    protected Socket connSock = null;
    /**
     * Persists across handleMessage calls on the same instance and is emptied only when a session
     * ends.
     */
    private final StringBuilder received = new StringBuilder();

    /**
     * On a thread with no registration, such as the one that builds the listener, the fields stay
     * null until the setters fill them.
     */
    public SYSMEX() {
        Object[] connection = CONNECTIONS.get(Thread.currentThread());
        if (connection != null) {
            machineId = (Integer) connection[0];
            connSock = (Socket) connection[1];
        }
    }

    /**
     * The name given to ClientThread; it chooses the reader and the handler class.
     */
    protected String equipmentName() {
        return "SYSMEX";
    }

    /**
     * The handler acknowledges ENQ and each frame; false where the reader of ClientThread does.
     */
    protected boolean acksFrames() {
        return true;
    }

    @Override
    public void run() {
        // A name set with setAnalyzerName only changes the display text; ClientThread always
        // receives equipmentName().
        String name = analyzerName != null ? analyzerName : equipmentName();
        AddToDisplay.Display(name + " handler started...", DisplayMessageType.TITLE);
        try (ServerSocket welcomeSocket = new ServerSocket(myPort)) {
            AddToDisplay.Display("Starting Server socket on port " + myPort, DisplayMessageType.INFORMATION);
            while (true) {
                Socket acceptedSocket = welcomeSocket.accept();
                AddToDisplay.Display(name + " client connected: " + acceptedSocket.getInetAddress().getHostAddress(), DisplayMessageType.INFORMATION);
                // Entries of finished connection threads are pruned on each accept, so the map
                // does not grow with every connection.
                CONNECTIONS.keySet().removeIf(thread -> thread.getState() == Thread.State.TERMINATED);
                ClientThread client = new ClientThread(acceptedSocket, equipmentName());
                // Registration happens before start(), so the handler constructed on the client
                // thread already finds its machine id and socket.
                CONNECTIONS.put(client, new Object[]{machineId, acceptedSocket});
                client.start();
            }
        } catch (IOException e) {
            AddToDisplay.Display("Could not listen on port: " + myPort + " " + e.getMessage(), DisplayMessageType.ERROR);
            logger.Logger(e.getMessage());
        }
    }

    public void handleMessage(String message) throws IOException {
        received.append(message);
        // A session ends on EOT anywhere in the buffer or on any record starting with "L|". The
        // whole buffer is re-split on each call, so a record split across chunks is still
        // recognized.
        boolean ended = received.indexOf(String.valueOf(EOT)) >= 0;
        for (String record : records(received.toString())) {
            ended |= record.startsWith("L|");
        }
        if (ended) {
            String session = received.toString();
            // The buffer is cleared before processing, so the next session starts empty even if
            // processing fails.
            received.setLength(0);
            if (machineId == null) {
                // Falls back to the machine stored under the equipment name when this connection
                // had no registration.
                machineId = machineNamed(equipmentName());
            }
            if (machineId == null) {
                AddToDisplay.Display(equipmentName() + ": no machine is configured for this connection, results not saved", DisplayMessageType.WARNING);
            } else {
                processASTMMessage(session, machineId);
            }
        }
        char last = message.charAt(message.length() - 1);
        // ACK is written only when this chunk ends with ENQ, ETX or ETB, and only after any
        // session processing has finished.
        if (acksFrames() && connSock != null && (last == ENQ || last == ETX || last == ETB)) {
            connSock.getOutputStream().write(ACK);
        }
    }

    /**
     * Saves the results GenruiFbcAnalyzer.analyzeBuiltIn finds in the records of an ASTM E1394
     * message. Also used by the serial drivers of the family.
     */
    public static void processASTMMessage(String message, Integer machineId) {
        Map<String, String> mappings = loadMappings(machineId);
        // Records are joined with CR and encoded as ISO-8859-1 bytes for the analyzer. Each
        // result's patient_id becomes the specimen, and its status is passed through unchanged.
        JSONArray results = GenruiFbcAnalyzer.analyzeBuiltIn(String.join("\r", records(message))
                .getBytes(StandardCharsets.ISO_8859_1)).getJSONArray("results");
        int saved = 0;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            if (saveResult(machineId, mappings, result.getString("patient_id"), result.getString("parameter"),
                    result.getString("value"), result.getString("units"), result.getString("flags"),
                    result.getString("status"))) {
                saved++;
            }
        }
        // Nothing is displayed when the message held no results.
        if (results.length() > 0) {
            AddToDisplay.Display("Saved " + saved + " of " + results.length() + " result(s) for machine ID " + machineId, DisplayMessageType.INFORMATION);
        }
    }

    /**
     * The records of a message: E1381 checksum trailers and frame numbers and all other control
     * characters removed, split at CR/LF.
     */
    static String[] records(String message) {
        // Trailers are removed before frame numbers so the checksum digits do not survive. For
        // example, STX + "1H|x" + ETX + "4F" + CR + LF reduces to "H|x". CR and LF are excluded
        // from the control-character strip so the final split still finds record ends; blank
        // records collapse because the split uses "+".
        return message.replaceAll("[\\x03\\x17][0-9A-Fa-f]{2}\r?\n?", "")
                .replaceAll("\\x02[0-7]", "")
                .replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F]", "")
                .split("[\r\n]+");
    }

    /**
     * Both the parameter name and the system code map, upper-cased, to the same parameter_id. A
     * later row overwrites an earlier one with the same key.
     */
    static Map<String, String> loadMappings(Integer machineId) {
        Map<String, String> mappings = new HashMap<>();
        JSONArray rows = new H2Connection().returnMachineMappings(String.valueOf(machineId));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            mappings.put(row.optString("parameter_name").toUpperCase(), row.optString("parameter_id"));
            mappings.put(row.optString("system_code").toUpperCase(), row.optString("parameter_id"));
        }
        return mappings;
    }

    static boolean saveResult(Integer machineId, Map<String, String> mappings, String specimen, String code,
            String value, String units, String flags, String status) {
        // Results without a test code are skipped and reported as not saved.
        if (code.isEmpty()) {
            return false;
        }
        try {
            // A failure to register the code only produces a warning; the result is still saved.
            new H2Connection().saveMachineParameters(String.valueOf(machineId), code);
        } catch (IOException e) {
            AddToDisplay.Display("Could not save test parameter " + code + ": " + e.getMessage(), DisplayMessageType.WARNING);
        }
        // Lookup is case-insensitive through the upper-cased keys. An unmapped or empty mapping
        // falls back to the code itself, and the result is dated with today's local date.
        String parameterId = mappings.getOrDefault(code.toUpperCase(), "");
        return H2Connection.saveOtherMachineResultWithoutParameter(code, parameterId.isEmpty() ? code : parameterId,
                value, LocalDate.now().toString(), String.valueOf(machineId), specimen, "", "", flags, status, "", units);
    }

    /**
     * For a connection no listener registered (utilities.MultiPortStringServer): the machine saved
     * under the equipment name.
     */
    private static Integer machineNamed(String name) {
        // The first machine whose name matches, ignoring case, wins; no match returns null.
        for (Machines machine : new H2Connection().returnMachinesList()) {
            if (name.equalsIgnoreCase(machine.getMachineName())) {
                return Integer.valueOf(machine.getMachineId());
            }
        }
        return null;
    }

    public void setAnalyzerName(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    /**
     * run() binds the server socket to this port, so it must be set before the thread starts.
     */
    public void setMyPort(Integer myPort) {
        this.myPort = myPort;
    }

    public void setMyIpAddress(String myIpAddress) {
        this.myIpAddress = myIpAddress;
    }

    /**
     * On the listener, this id is copied into the registration of every accepted connection.
     */
    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }
}
