/*
 * Runs a TCP server for one analyzer connection and carries the ASTM-style exchange with it. run()
 * opens the listening socket on myPort, loads the test-code mappings for machineId, accepts a
 * connection and hands it to a ClientThread. It then sends every queued reply in OutQueue every
 * 200 ms. The static handleMessage classifies each incoming message by its first character,
 * gathers frames in ASTMMsgs and parses them at EOT or ENQ, storing results through H2Connection.
 * It also queues ACK or EOT replies into OutQueue for run() to send. setMachineId and setMyPort
 * must be called before start(), since run() reads both statics at once.
 */
package TCPIP;

import dbConnection.H2Connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MindrayBs240Pro extends Thread {

    String read;
    /**
     * Stays true until the first connection is accepted, so the outer catch in run() can tell a
     * failure to open the port apart from a later disconnect.
     */
    boolean first = true;
    DataOutputStream outToEquipment = null;
    ServerSocket welcomeSocket = null;
    Socket connSock = null;
    Iterator list = null;
    /**
     * Static, so it is shared by every instance; both producers and the sender lock on the queue
     * itself.
     */
    static Queue<String> OutQueue = new LinkedList<>();
    /**
     * Each entry is "equipmentCode;measureId", for example "GLU;12", split on ';' by the lookups
     * below.
     */
    private static List<String> testIDs = new ArrayList<>();
    /**
     * handleMessage only checks its size, to decide when to end a query exchange with EOT.
     */
    private static Queue<String> PatientTest = new LinkedList<>();
    /**
     * Holds the frames received since the last EOT, each prefixed with a carriage return.
     */
    private static String ASTMMsgs = "";
    boolean stopped = false;
    Queue<String> InQueue = new LinkedList<>();
    // ASTM Protocol characters
    private static final char CARRIAGE_RETURN = '\r';
    private static final char STX = 2;  // Start of message
    private static final char ACK = 6; // Acknowledgement
    private static final char EOT = 4;  // end of message; conversation closed
    private static final char NAK = 21;
    private static final char NUL = 0;
    private static final char ENQ = 5;
    private static final char ETX = 3;
    private static final char CR = 13;  // Carriage return
    private static final char LF = 10;  // Line feed
    /**
     * These are static, so they are shared by every instance that the setters below write to.
     */
    private static Integer myPort = null;
    private static String myIpAddress = null;
    private static Integer machineId = null;

    public Integer getMyPort() {
        return myPort;
    }

    public void setMyPort(Integer myPort) {
        // Although written through this, the assignment targets the static field.
        this.myPort = myPort;
    }

    public String getMyIpAddress() {
        return myIpAddress;
    }

    public void setMyIpAddress(String myIpAddress) {
        this.myIpAddress = myIpAddress;
    }

    /**
     * Tracks the exchange state; the ACK branch of handleMessage acts only while this is
     * SENDING_QUERY.
     */
    private static MODE appMode = MODE.IDLE;

    /**
     * Result of getMessageType; the control-character values match the first character of the
     * message.
     */
    public enum MSGTYPE {
        QUERY(0), RESULTS(1), ACK_RECEIVED(2), ACK(3), ENQ(4),
        NAK(5), EOT(6), STX(7), ETX(8), UNKNOWN(-1);
        private int Value;

        private MSGTYPE(int value) {
            this.Value = value;
        }
    }

    enum MODE {
        SENDING_QUERY, RECEIVEING_RESULTS, IDLE
    }

    /**
     * Sets stopped before closing the sockets so that the exceptions this causes inside run() skip
     * the reconnect warnings and end the loop.
     */
    public void Stop() {
        try {
            stopped = true;

            if (null != connSock) {
                connSock.close();
            }
            if (null != welcomeSocket) {
                welcomeSocket.close();
            }

            AddToDisplay.Display("MindrayBs240Pro handler stopped", DisplayMessageType.TITLE);
        } catch (IOException ex) {
            logger.Logger(ex.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            AddToDisplay.Display("MindrayBs240Pro handler started...", DisplayMessageType.TITLE);
            // Loads the mappings before any message arrives, so getMeasureID can resolve test
            // codes.
            setTestIDs(machineId);

            AddToDisplay.Display("Starting Server socket on port " + myPort, DisplayMessageType.INFORMATION);
            // If the port cannot be bound, the IOException reaches the outer catch while first is
            // still true.
            welcomeSocket = new ServerSocket(myPort);
            while (!stopped) {
                try {
                    // Only a missing or closed socket triggers a new accept; accept blocks, so the
                    // queue is not drained while waiting.
                    if (connSock == null || connSock.isClosed()) {
                        AddToDisplay.Display("Waiting for Equipment connection...", DisplayMessageType.INFORMATION);
                        connSock = welcomeSocket.accept();
                        connSock.setKeepAlive(true);
                        outToEquipment = new DataOutputStream(connSock.getOutputStream());
                        first = false;
                        ClientThread client = new ClientThread(connSock, "MINDRAYBS240PRO");
                        client.start();
                        AddToDisplay.Display("MindrayBs240Pro is now Connected...", DisplayMessageType.INFORMATION);
                    }

                    // Draining under the queue's lock keeps AddtoQueue from changing it mid-loop;
                    // writeBytes sends the low byte of each char.
                    synchronized (OutQueue) {
                        while (!OutQueue.isEmpty() && connSock != null && !connSock.isClosed()) {
                            System.out.println("Message found in sending queue");
                            AddToDisplay.Display("Message found in sending queue", DisplayMessageType.TITLE);
                            String message = OutQueue.poll();
                            outToEquipment.writeBytes(message);
                            outToEquipment.flush();
                            AddToDisplay.Display(message + " sent successfully", DisplayMessageType.INFORMATION);
                        }
                    }
                    try {
                        // Sets the polling interval for queued replies; an interrupt is treated as
                        // a stop request.
                        Thread.sleep(200);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        stopped = true;
                    }
                } catch (SocketException socketException) {
                    if (!stopped) {
                        AddToDisplay.Display("MindrayBs240Pro client disconnected. Waiting for reconnection...", DisplayMessageType.WARNING);
                        logger.Logger(socketException.getMessage());
                    }
                    closeCurrentConnection();
                } catch (IOException ioException) {
                    if (!stopped) {
                        AddToDisplay.Display("MindrayBs240Pro connection error. Waiting for reconnection...", DisplayMessageType.WARNING);
                        logger.Logger(ioException.getMessage());
                    }
                    closeCurrentConnection();
                }
            }
        } catch (IOException e) {
            if (first) {
                AddToDisplay.Display("Could not listen on port: " + myPort + " " + e.getMessage(), DisplayMessageType.ERROR);
            } else {
                AddToDisplay.Display("MindrayBs240Pro client is now disconnected!", DisplayMessageType.WARNING);
                logger.Logger(e.getMessage());
            }
        }
    }

    /**
     * Nulling both fields makes the check in run() accept a fresh connection; errors while closing
     * are ignored.
     */
    private void closeCurrentConnection() {
        if (outToEquipment != null) {
            try {
                outToEquipment.close();
            } catch (IOException ignored) {
            }
            outToEquipment = null;
        }
        if (connSock != null) {
            try {
                connSock.close();
            } catch (IOException ignored) {
            }
            connSock = null;
        }
    }

    private static void resetCon() {

    }

    /**
     * Wraps one control character as a one-character string; run() sends it on its next pass.
     */
    private static void AddtoQueue(char message) {
        synchronized (OutQueue) {
            OutQueue.add(String.valueOf(message));
        }
    }

    /**
     * The regex matches only the space character, so tabs stay; "AB 12 3" becomes "AB123".
     */
    public static String getWordsWithoutSpaces(String input) {
        // Remove all spaces from the input string
        String noSpaces = input.replaceAll(" ", "");

        return noSpaces;
    }

    /**
     * Null or empty input is returned as is; "xABC" becomes "ABC".
     */
    public static String removeFirstWithStringBuilder(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        StringBuilder sb = new StringBuilder(str);
        // Remove the character at index 0
        sb.deleteCharAt(0);
        return sb.toString();
    }

    /**
     * A null array gives null; for {"xAB", "xA", null} the result is {"AB"}, since "xA" maps to ""
     * and is dropped.
     */
    public static String[] removeFirstCharacterFromEach(String[] array) {
        if (array == null) {
            return null;
        }

        return Arrays.stream(array)
                .filter(Objects::nonNull) // Filter out null elements if present
                .map(value -> {
                    // Strings longer than 2 characters lose their first character;
                    // shorter ones become empty.
                    return value.length() > 2 ? value.substring(1) : "";
                })
                .filter(value -> !value.isEmpty()) // Filter out resulting empty strings
                .toArray(String[]::new); // Convert the resulting stream back to a String array
    }


    /**
     * Strips STX, ETX and ENQ, splits the text into records on carriage returns and reads the
     * record type from the second record. Fewer than two records, or fewer than four when not a
     * query, throw an index exception that the caller catches.
     */
    public static void processASTMMessage(String message) {
        message = message.replaceAll(String.valueOf(STX), "");
        message = message.replaceAll(String.valueOf(ETX), "");
        message = message.replaceAll(String.valueOf(ENQ), "");
        AddToDisplay.Display("My Messageuuuuuuuuuuuutttt..." + message, DisplayMessageType.TITLE);
        // Split message into lines
        String[] msgParts = message.trim().split("\r");
        // Get record type from the second line
        String[] firstRecord = msgParts[1].split("\\|");
        String recordType = firstRecord[0].trim();
        int mID;
        String result = "";
        String PatientID = "";
        mID = 0;
        boolean flag = false;

        // Any type other than "Q" is treated as results.
        if (!recordType.equalsIgnoreCase("Q")) {
            String[] testDetails = msgParts[3].split("\\|");
            for (int i = 0; i < msgParts.length; i++) {
                // Only the first P record is used; its fourth field, with spaces removed, becomes
                // the patient ID for every result.
                if (msgParts[i].startsWith("P|")) {
                    PatientID = msgParts[i].split("\\|")[3];
                    PatientID = getWordsWithoutSpaces(PatientID);
                    break;

                }
            }

            for (int i = 0; i < msgParts.length; i++) {
                if (msgParts[i].startsWith("R|")) {
                    // For "R|1|^GLU^|5.2^mg" the test code is "GLU" and, below, the result is
                    // "5.2".
                    String testCode = msgParts[i].split("\\|")[2].split("\\^")[1];
                    mID = getMeasureID(testCode);
                    // Unmapped codes (measure id 0) are still saved, with an empty measure id; the
                    // date is today's, not one from the message.
                    if (mID > 0) {
                        result = msgParts[i].split("\\|")[3].split("\\^")[0];
                        H2Connection myH2 = new H2Connection();
                        LocalDate date_local = java.time.LocalDate.now();
                        if (myH2.saveOtherMachineResultWithoutParameter(testCode, String.valueOf(mID), result, date_local.toString(), String.valueOf(machineId), PatientID, "", "", "", "", "")) {

                            flag = true;
                        }
                    } else {
                        result = msgParts[i].split("\\|")[3].split("\\^")[0];
                        H2Connection myH2 = new H2Connection();
                        LocalDate date_local = java.time.LocalDate.now();
                        if (myH2.saveOtherMachineResultWithoutParameter(testCode, "", result, date_local.toString(), String.valueOf(machineId), PatientID, "", "", "", "", "")) {

                            flag = true;
                        }
                    }

                }
            }
            AddToDisplay.Display("Finished Processing Results ... ", DisplayMessageType.INFORMATION);
        } else {
            AddToDisplay.Display("\nIdentified as a query for alis! ", DisplayMessageType.INFORMATION);
            AddToDisplay.Display("\nSamples from ALIS Sent to IPU", DisplayMessageType.INFORMATION);
        }
    }

    /**
     * Dispatches on the first character. ENQ input is cleaned and parsed at once. STX frames are
     * acknowledged and appended. EOT parses the gathered frames and resets them. NAK is only
     * reported. ETX, QUERY, RESULTS, UNKNOWN and null types do nothing.
     */
    public static void handleMessage(String message) {
        try {
            MSGTYPE type = getMessageType(message);
            if (type == MSGTYPE.ENQ) {
                // Removes STX together with the frame digit after it, then ETX followed by a
                // carriage return, leaving only record text.
                ASTMMsgs = message.replaceAll(String.valueOf(STX) + "[\\d]", "");
                ASTMMsgs = ASTMMsgs.replaceAll(String.valueOf(ETX) + String.valueOf(CARRIAGE_RETURN), "");
                processASTMMessage(ASTMMsgs);
                AddtoQueue(ACK);
                ASTMMsgs = "";
                appMode = MODE.IDLE;

            } else if (type == MSGTYPE.STX) {

                AddtoQueue(ACK);
                // The leading carriage return separates frames; processASTMMessage trims it from
                // the first.
                ASTMMsgs += "\r" + message;
                appMode = MODE.RECEIVEING_RESULTS;
            } else if (type == MSGTYPE.EOT) {
                ASTMMsgs = ASTMMsgs.replaceAll(String.valueOf(STX) + "[\\d]", "");
                ASTMMsgs = ASTMMsgs.replaceAll(String.valueOf(ETX) + String.valueOf(CARRIAGE_RETURN), "");
                AddToDisplay.Display("\nIdentified as a query for alis! " + ASTMMsgs, DisplayMessageType.INFORMATION);
                processASTMMessage(ASTMMsgs);
                ASTMMsgs = "";
                appMode = MODE.IDLE;

            } else if (type == MSGTYPE.NAK) {
                AddToDisplay.Display("NAK Response from Analyzer", DisplayMessageType.ERROR);
            } else if (type == MSGTYPE.ACK && appMode == MODE.SENDING_QUERY) {

                // Once no patient tests remain, EOT ends the exchange; the sleep delays the return
                // to IDLE.
                if (PatientTest.size() <= 0) {
                    AddtoQueue(EOT);
                    Thread.sleep(500);
                    appMode = MODE.IDLE;
                }

            }
        } catch (Exception ex) {
            AddToDisplay.Display("Processing Error Occured!" + ex.getMessage(), DisplayMessageType.ERROR);
            AddToDisplay.Display("Data format of Details received from Analyzer UNKNOWN", DisplayMessageType.ERROR);
            logger.PrintStackTrace(ex);
        }
    }

    /**
     * An empty string throws from charAt, which handleMessage catches.
     */
    private static MSGTYPE getMessageType(String msg) {
        MSGTYPE type = null;
        switch (msg.charAt(0)) {
            case STX:
                type = MSGTYPE.STX;
                break;
            case ETX:
                type = MSGTYPE.ETX;
                break;
            case EOT:
                type = MSGTYPE.EOT;
                break;
            case ENQ:
                type = MSGTYPE.ENQ;
                break;
            case ACK:
                type = MSGTYPE.ACK;
                break;
            case NAK:
                type = MSGTYPE.NAK;
                break;
            default:
                // Other text is classified by its second record: "Q|" gives QUERY, "P|" gives
                // RESULTS, anything else UNKNOWN, and a single record gives null.
                String parts[] = msg.split("\r");
                if (parts.length > 1) {
                    if (parts[1].startsWith("Q|")) {
                        type = MSGTYPE.QUERY;
                        break;
                    } else if (parts[1].startsWith("P|")) {
                        type = MSGTYPE.RESULTS;
                        break;
                    }
                    type = MSGTYPE.UNKNOWN;

                }
                break;
        }
        return type;
    }

    /**
     * Pairs each mapping's parameter_name with its parameter_id; on failure testIDs keeps its
     * previous entries, so lookups return 0 and results are saved without a measure id.
     */
    private void setTestIDs(Integer machineId) {
        try {
            H2Connection h2Connection = new H2Connection();
            JSONArray myMappings = h2Connection.returnMachineMappings(String.valueOf(machineId));

            List<String> equipmentid = new ArrayList<>();
            List<String> blismeasureid = new ArrayList<>();
            myMappings.forEach(myMapping ->
            {
                JSONObject mapping = (JSONObject) myMapping;
                equipmentid.add(mapping.get("parameter_name").toString());
                blismeasureid.add(mapping.get("parameter_id").toString());
            });

            int idSize = equipmentid.size();
            for (int i = 0; i < idSize; i++) {
                testIDs.add(equipmentid.get(i) + ";" + blismeasureid.get(i));
            }
        } catch (Exception ex) {
            AddToDisplay.Display("Failed to load MindrayBs240Pro test mappings: " + ex.getMessage(), DisplayMessageType.ERROR);
            logger.PrintStackTrace(ex);
        }
    }

    /**
     * Case-insensitive and the first match wins; returns 0 when no entry matches, and a
     * non-numeric id throws NumberFormatException to the caller.
     */
    private static int getMeasureID(String equipmentID) {
        int measureid = 0;
        for (int i = 0; i < testIDs.size(); i++) {
            if (testIDs.get(i).split(";")[0].equalsIgnoreCase(equipmentID)) {
                measureid = Integer.parseInt(testIDs.get(i).split(";")[1]);
                break;
            }
        }
        return measureid;
    }

    /**
     * Reverse of getMeasureID; returns an empty string when no measure id matches.
     */
    private static String getEquipmentID(String measureID) {
        String equipmentID = "";
        for (int i = 0; i < testIDs.size(); i++) {
            if (testIDs.get(i).split(";")[1].equalsIgnoreCase(measureID)) {
                equipmentID = testIDs.get(i).split(";")[0];
                break;
            }
        }
        return equipmentID;
    }

    public Integer getMachineId() {
        return machineId;
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }
}
