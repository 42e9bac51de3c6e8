package RS232;

import BLIS.blis;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import configuration.xmlparser;

import dbConnection.H2Connection;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

import system.settings;
import system.utilities;

public class AbbotM2000 extends Thread {

    static SerialPort DataserialPort;
    private static final Object PORT_LOCK = new Object();
    private static String activeComPortName = "";
    private static final ExecutorService RESULT_RECEIVER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AbbotM2000-ResultReceiver");
        thread.setDaemon(true);
        return thread;
    });
    static int check = 0;
    static String EquipmentName = "";
    private static List<String> testIDs = new ArrayList<>();
    static final char Start_Block = '\u0002'; //STX
    static final char End_Block = '\u0003'; //ETX
    static final char CARRIAGE_RETURN = '\r';
    static final char SUB = 26;
    private static StringBuilder datarecieved = new StringBuilder();
    private String COMPORT;
    private int BAUD;
    private int PARITY;
    private int STOPBIT;
    private int DATABIT_LENGTH;
    private static final char ENQ = 5;
    private static final char ACK = 6;
    private static final char XON = 17;
    private static final char NAK = 21;
    private static final char EOT = 4;
    private static final char ETB = 0x17;
    private static final char ETX = 3;
    private static final char STX = 2;
    private static final char CR = 13;
    private static final char LF = 10;
    private static Integer machineId = null;

    private String safeValue(Object value) {
        if (value == null) {
            return "-";
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "-" : text;
    }

    private String buildConnectionSummary() {
        return "machineId=" + safeValue(machineId)
                + ", port=" + safeValue(COMPORT)
                + ", baud=" + BAUD
                + ", dataBits=" + DATABIT_LENGTH
                + ", stopBits=" + STOPBIT
                + ", parity=" + PARITY;
    }

    private void logConnectionMessage(String message, int type) {
        AddToDisplay.Display("AbbotM2000: " + message + " | " + buildConnectionSummary(), type);
    }

    public static String[] getSerialPorts() {
        // Get all serial ports
        SerialPort[] ports = SerialPort.getCommPorts();
        return Arrays.stream(ports)
                .map(SerialPort::getSystemPortName)
                .toArray(String[]::new);
    }

    @Override
    public void run() {
        setTestIDs(machineId);
        AddToDisplay.Display("AbbotM2000 handler started...", DisplayMessageType.TITLE);
        String[] ports = getSerialPorts();
        logConnectionMessage("Available ports: " + String.join(", ", ports), DisplayMessageType.TITLE);
        logConnectionMessage("Preparing serial startup", DisplayMessageType.INFORMATION);
        if (openPortforDataASTM("AbbotM2000")) {
            logConnectionMessage("Connected successfully", DisplayMessageType.INFORMATION);
        } else {
            logConnectionMessage("Connection failed", DisplayMessageType.ERROR);

        }
    }

    public static String removeLetters(String input) {

        String cleaned = input.replaceAll("[A-Za-z]", "");
        return cleaned.replace("*", "");

    }

    public static ArrayList<String> getWordsWithoutSpaces(String input) {

        String noSpaces = input.replaceAll(" ", "");
        ArrayList<String> result = new ArrayList<>();
        result.add(noSpaces);
        return result;
    }

    public static void HandleDataInput(String data) {
        if (data.charAt(0) == STX) {
            datarecieved = new StringBuilder();
        }
        if (data.contains(String.valueOf(SUB))) {

            int endindex = data.indexOf(String.valueOf(SUB));
            datarecieved.append(data.substring(0, endindex));
            processMessage();
            datarecieved = new StringBuilder();
            if ((data.substring(endindex)).length() > 1) {
                if (data.startsWith(String.valueOf(SUB))) {
                    HandleDataInput((data.substring(endindex + 2)));
                } else {
                    HandleDataInput(data.substring(endindex));
                }
            }
        } else {
            datarecieved.append(data);
        }
        if (data.charAt(data.length() - 1) == ETX) {
            processMessage();
        }
    }

    static String[] normalizeData(String data) {
        int[] normkeys = new int[]{4, 4, 4, 4, 3, 3, 3, 3, 3, 4, 4, 4, 3, 3, 4, 3, 3, 3, 4};
        String[] normformat = new String[]{"###.#", "###.#", "###.#", "###.#", "##.#", "##.#", "##.#", "#.##", "##.#", "###.#", "###.#", "###.#", "##.#", "##.#", "####", "##.#", "##.#", "#.##", "###.#"};

        String[] norm = new String[35];
        int i = 0;
        int start = 13;
        int indstart = 23;
        while (i < normkeys.length) {
            norm[start] = customFormat(data.substring(indstart, indstart + normkeys[i]), normformat[i]);
            indstart += normkeys[i];
            System.out.println("i:" + i + " indstart:" + indstart + "normkeys[i]:" + normkeys[i]);
            i++;
            start++;
        }
        return norm;
    }

    private static String customFormat(String value, String pattern) {

        String formated = "";
        int ind = 0;
        try {
            formated = String.valueOf(Integer.parseInt(value));
            int i = pattern.length() - 1;
            int in = 0;
            while (i >= 0) {
                if (pattern.charAt(i) == '.') {
                    ind = in;
                    break;
                }
                i--;
                in++;
            }

            if (ind > 0) {
                i = value.length() - 1;
                in = 0;
                while (i >= 0) {
                    if (in == ind) {
                        formated = value.substring(0, i + 1) + "." + value.substring(i + 1);
                        formated = String.valueOf(Float.parseFloat(formated));
                        break;
                    }
                    i--;
                    in++;
                }
            }

        } catch (NumberFormatException ex) {
            formated = "0";
        }

        return formated;
    }

    static String getCorrectSpecimenID(String raw) {
        String ID = "";
        while (raw.startsWith("0")) {
            raw = raw.substring(1);
        }
        if (settings.AUTO_SPECIMEN_ID) {
            if (raw.length() == 9) {
                ID = utilities.getSystemDate("yyyy").substring(0, 2) + raw;
            } else {
                ID = raw;
            }
        }
        return settings.AUTO_SPECIMEN_ID ? ID : raw;
    }

    private static void processMessage() {
        if (null != datarecieved.toString() && !datarecieved.toString().isEmpty()) {
            String DataTrimed = datarecieved.toString().substring(12);
            int mID = 0;
            float value = 0;
            boolean flag = false;
            String specimen_id = DataTrimed.substring(0, 10);
            specimen_id = getCorrectSpecimenID(specimen_id);

            String[] DataParts = normalizeData(DataTrimed);
            for (int i = 13; i < DataParts.length; i++) {
                mID = getMeasureID(i);
                if (mID > 0) {
                    try {
                        value = Float.parseFloat(DataParts[i].trim());
                    } catch (NumberFormatException e) {
                        try {
                            value = Float.parseFloat(DataParts[i].trim());
                        } catch (NumberFormatException ex) {
                        }
                    }
                    if (SaveResults(specimen_id, mID, value)) {
                        flag = true;
                    }
                }
            }
            if (flag) {
                AddToDisplay.Display("Results with Code: " + specimen_id + " sent to BLIS sucessfully", DisplayMessageType.INFORMATION);
            } else {
                AddToDisplay.Display("Test with Code: " + specimen_id + " not Found on BLIS", DisplayMessageType.WARNING);
            }

        }
    }

    public boolean openPortforDataASTM(String equipment) {
        if (COMPORT == null || COMPORT.isBlank()) {
            logConnectionMessage("Cannot open serial port because no COM port is configured", DisplayMessageType.ERROR);
            return false;
        }

        synchronized (PORT_LOCK) {
            try {
                if (DataserialPort != null && DataserialPort.isOpen()) {
                    String existingPortName = activeComPortName != null && !activeComPortName.isBlank()
                            ? activeComPortName : DataserialPort.getSystemPortName();
                    if (COMPORT.equalsIgnoreCase(existingPortName)) {
                        logConnectionMessage("Serial port already open; keeping existing analyzer connection active", DisplayMessageType.INFORMATION);
                        return true;
                    }
                    logConnectionMessage("Configured COM port changed from " + existingPortName
                            + "; closing old port before opening " + COMPORT, DisplayMessageType.WARNING);
                    DataserialPort.removeDataListener();
                    DataserialPort.closePort();
                    activeComPortName = "";
                }
            } catch (Exception ex) {
                logConnectionMessage("Failed to prepare existing serial port before reconnect: " + ex.getMessage(), DisplayMessageType.WARNING);
                logger.PrintStackTrace(ex);
            }

            DataserialPort = SerialPort.getCommPort(COMPORT);
            try {
                logConnectionMessage("Opening serial port and keeping it open for analyzer traffic", DisplayMessageType.INFORMATION);
                DataserialPort.setComPortParameters(BAUD, DATABIT_LENGTH, STOPBIT, PARITY);
                DataserialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
                DataserialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
                if (!DataserialPort.openPort()) {
                    logConnectionMessage("Serial connection error: openPort returned false", DisplayMessageType.ERROR);
                    DataserialPort = null;
                    activeComPortName = "";
                    return false;
                }
                activeComPortName = COMPORT;
                SerialConnectionSupport.installAdaptiveHandshake(
                        DataserialPort,
                        new SerialPortReaderASTM(),
                        "AbbotM2000");
                logConnectionMessage("Applied serial settings; waiting for analyzer ENQ", DisplayMessageType.TITLE);
                return true;
            } catch (Exception ex) {
                logConnectionMessage("Serial connection error: " + ex.getMessage(), DisplayMessageType.ERROR);
                logger.PrintStackTrace(ex);
                return false;
            }
        }
    }

    public static boolean closeOpenedPort() {
        boolean flag = false;
        synchronized (PORT_LOCK) {
            try {
                if (DataserialPort != null) {
                    DataserialPort.removeDataListener();
                    DataserialPort.closePort();
                    DataserialPort = null;
                    activeComPortName = "";
                }
                flag = true;
            } catch (Exception ex) {
                logger.PrintStackTrace(ex);
                AddToDisplay.Display("AbbotM2000: Failed to close port: " + ex.getMessage(), DisplayMessageType.ERROR);
            }
        }
        return flag;
    }

    public void Stop() {
        if (closeOpenedPort()) {
            AddToDisplay.Display("Port Closed sucessfully", DisplayMessageType.INFORMATION);
        }
    }

    public static int getMeasureID(String equipmentID) {
        int measureid = 0;
        for (int i = 0; i < testIDs.size(); i++) {
        }
        for (int i = 0; i < testIDs.size(); i++) {
            if ((testIDs.get(i).split(";")[0]).equalsIgnoreCase(equipmentID)) {
                measureid = Integer.parseInt(testIDs.get(i).split(";")[1]);
                break;
            }
        }

        return measureid;
    }

    private void setTestIDs(Integer machineId) {
        H2Connection h2Connection = new H2Connection();
        JSONArray myMappings = h2Connection.returnMachineMappings(String.valueOf(machineId));
        List<String> equipmentid_1 = new ArrayList<>();
        List<String> blismeasureid_1 = new ArrayList<>();
        myMappings.forEach(myMapping -> {
            JSONObject jjs = (JSONObject) myMapping;
            if (jjs.length() >= 5) {
                equipmentid_1.add(jjs.get("system_code").toString());
                blismeasureid_1.add(jjs.get("parameter_id").toString());
            }
        });

        int idSize = equipmentid_1.size();
        for (int i = 0; i < idSize; i++) {
            if (!(equipmentid_1.get(i).equals(""))) {
                testIDs.add(equipmentid_1.get(i) + ";" + blismeasureid_1.get(i));
            }

        }
    }

    private static String getSpecimenFilter(int whichdata) {
        String data = "";
        xmlparser parser = new xmlparser("configs/mindray/mindraybc3600.xml");
        try {
            data = parser.getMicros60Filter(whichdata);
        } catch (Exception ex) {
            Logger.getLogger(MICROS60.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }

    private static int getMeasureID(int equipmentID) {
        int measureid = 0;
        for (int i = 0; i < testIDs.size(); i++) {
            if ((testIDs.get(i).split(";")[0]).equalsIgnoreCase("" + equipmentID)) {
                measureid = Integer.parseInt(testIDs.get(i).split(";")[1]);
                break;
            }
        }

        return measureid;
    }

    private static boolean SaveResults(String barcode, int MeasureID, float value) {
        boolean flag = false;
        String testtypeid = getSpecimenFilter(1);
        if ("1".equals(blis.saveResults(barcode, MeasureID, value, testtypeid, "MindrayBC3600"))) {
            flag = true;
        }
        return flag;
    }

    public static boolean hasTwoSlashesInCorrectPositions(String str) {
        String[] parts = str.split("/");
        return parts.length == 3
                && str.length() >= 6
                && str.charAt(2) == '/'
                && str.charAt(5) == '/';
    }

    static class SerialPortReaderASTM implements SerialPortDataListener {

        private static final int MAX_MESSAGE_SIZE = 1_048_576;
        private final StringBuilder messageBuffer = new StringBuilder();
        private final StringBuilder frameBuffer = new StringBuilder();
        private boolean receivingFrame;
        private boolean frameTerminatorSeen;
        private int checksumCharactersRemaining;
        private int expectedChecksum;
        private int receivedChecksum;

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {

            if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                try {
                    int bytesAvailable = DataserialPort.bytesAvailable();
                    if (bytesAvailable <= 0) {
                        return;
                    }

                    byte[] buffer = new byte[bytesAvailable];
                    int bytesRead = DataserialPort.readBytes(buffer, buffer.length);
                    if (bytesRead > 0) {
                        for (int index = 0; index < bytesRead; index++) {
                            acceptByte((char) (buffer[index] & 0xFF));
                        }
                    }
                } catch (Exception e) {
                    AddToDisplay.Display("Error reading from serial port: " + e.getMessage(), DisplayMessageType.INFORMATION);
                    try {
                        sendNAK();
                    } catch (Exception ex) {
                        AddToDisplay.Display("Failed to send NAK: " + ex.getMessage(), DisplayMessageType.INFORMATION);
                        System.err.println("Failed to send NAK: " + ex.getMessage());
                    }
                }

            }
        }

        private void acceptByte(char value) {
            if (value == ENQ) {
                resetFrame();
                messageBuffer.setLength(0);
                AddToDisplay.Display("AbbotM2000: Received ASTM ENQ; ready for result frames", DisplayMessageType.INFORMATION);
                sendACK();
                return;
            }

            if (value == EOT) {
                resetFrame();
                if (messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    messageBuffer.setLength(0);
                    AddToDisplay.Display("AbbotM2000: Complete ASTM result received (" + completeMessage.length() + " characters)", DisplayMessageType.INFORMATION);
                    RESULT_RECEIVER.execute(() -> {
                        try {
                            processASTMMessageAbbotM2000(completeMessage);
                        } catch (RuntimeException exception) {
                            AddToDisplay.Display("AbbotM2000: Result processing failed: " + exception.getMessage(), DisplayMessageType.ERROR);
                            logger.PrintStackTrace(exception);
                        }
                    });
                }
                return;
            }

            if (value == STX) {
                frameBuffer.setLength(0);
                receivingFrame = true;
                frameTerminatorSeen = false;
                checksumCharactersRemaining = 0;
                return;
            }

            if (!receivingFrame) {
                return;
            }

            if (!frameTerminatorSeen) {
                if (value == ETX || value == ETB) {
                    frameTerminatorSeen = true;
                    checksumCharactersRemaining = 2;
                    expectedChecksum = (frameBuffer.chars().sum() + value) & 0xFF;
                    receivedChecksum = 0;
                } else {
                    frameBuffer.append(value);
                }
                return;
            }

            if (checksumCharactersRemaining > 0) {
                if (!isHexCharacter(value)) {
                    rejectFrame("invalid checksum character");
                    return;
                }
                receivedChecksum = receivedChecksum * 16 + Character.digit(value, 16);
                checksumCharactersRemaining--;
                if (checksumCharactersRemaining == 0 && receivedChecksum != expectedChecksum) {
                    rejectFrame("checksum mismatch");
                }
                return;
            }

            if (value != CR && value != LF) {
                rejectFrame("missing frame terminator");
                return;
            }
            if (value == CR) {
                acceptFrame();
            }
        }

        private void acceptFrame() {
            receivingFrame = false;
            if (frameBuffer.length() > 0 && Character.isDigit(frameBuffer.charAt(0))) {
                frameBuffer.deleteCharAt(0);
            }
            if (messageBuffer.length() + frameBuffer.length() > MAX_MESSAGE_SIZE) {
                messageBuffer.setLength(0);
                rejectFrame("message exceeds " + MAX_MESSAGE_SIZE + " bytes");
                return;
            }
            messageBuffer.append(frameBuffer);
            frameBuffer.setLength(0);
            sendACK();
        }

        private void rejectFrame(String reason) {
            AddToDisplay.Display("AbbotM2000: Rejected ASTM frame: " + reason, DisplayMessageType.ERROR);
            resetFrame();
            sendNAK();
        }

        private void resetFrame() {
            receivingFrame = false;
            frameTerminatorSeen = false;
            checksumCharactersRemaining = 0;
            frameBuffer.setLength(0);
        }

        private boolean isHexCharacter(char value) {
            return (value >= '0' && value <= '9')
                    || (value >= 'A' && value <= 'F')
                    || (value >= 'a' && value <= 'f');
        }

        private void sendXON() {
            // Send XON byte to serial port
            byte[] xonByte = new byte[]{XON};
            DataserialPort.writeBytes(xonByte, 1);
        }

        private void sendACK() {
            // Send acknowledgment (ACK) byte to serial port
            byte[] ackByte = new byte[]{ACK}; // ASCII value for ACK
            DataserialPort.writeBytes(ackByte, 1);
        }

        private void sendENQ() {
            // Send enquiry (ENQ) byte to serial port
            byte[] enqByte = new byte[]{ENQ};
            DataserialPort.writeBytes(enqByte, 1);
        }

        public void processPCMessage(String message) {
            AddToDisplay("WholeMsg.... " + message, DisplayMessageType.INFORMATION);

            // Split the message by spaces
            String[] msgParts = message.trim().split("\\s+");
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());

            for (int i = 0; i < msgParts.length; i++) {
                LocalDate local_date = LocalDate.now();
                switch (i) {
                    case 2:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 3:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 4:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 5:
                        testcode = "NE%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 6:
                        testcode = "EO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 7:
                        testcode = "BA%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 8:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 9:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 10:
                        testcode = "NE";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 11:
                        testcode = "EO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 12:
                        testcode = "BA";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 13:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 14:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 15:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 16:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 17:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 18:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 19:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 20:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 21:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 22:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 23:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    default:
                        break;
                }

            }
        }

        public void processOTHERMessage(String message) {
            AddToDisplay("Result Message..." + message, DisplayMessageType.INFORMATION);

            // Split the message by spaces
            String[] msgParts = message.trim().split("\\s+");
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());

            for (int i = 0; i < msgParts.length; i++) {
                LocalDate local_date = LocalDate.now();
                switch (i) {
                    case 2:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 3:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 4:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 5:
                        testcode = "GR%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 6:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 7:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 8:
                        testcode = "GR";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 9:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 10:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 11:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 12:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 13:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 14:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 15:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 16:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 17:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 18:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 19:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    default:
                        break;
                }

            }
        }
        
        
        public void processcbcdifPCMessage(String message) {
            // Split the message by spaces
            String[] msgParts = message.trim().split("\\s+");
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());

            for (int i = 0; i < msgParts.length; i++) {
                LocalDate local_date = LocalDate.now();
                switch (i) {
                    case 23:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 24:
                        testcode = "NE%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 25:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 26:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 27:
                        testcode = "EO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 28:
                        testcode = "BA%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 29:
                        testcode = "NE";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 30:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 31:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 32:
                        testcode = "EO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 33:
                        testcode = "BA";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 34:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 35:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 36:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 37:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 38:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 39:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 40:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 41:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 42:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 43:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 44:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]), local_date.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    default:
                        break;
                }

            }
        }

        public static void processASTMMessage(String message) {

            message = message + "\r" + message;
            message = message.replaceAll(String.valueOf(STX), "");
            message = message.replaceAll(String.valueOf(ETX), "");
            AddToDisplay.Display("My Messageuuuuuuuuuuuu..." + message, DisplayMessageType.TITLE);
            //Split the message by Carriage Return "\r"
            String[] msgParts = message.trim().split("\r");
            String[] firstRecord = msgParts[1].split("\\|");
            String recordType = firstRecord[0].trim();
            String PatientID = "";
            int mID = 0;
            float value = 0;
            boolean flag = false;

            if (recordType.equalsIgnoreCase("Q")) {
                AddToDisplay.Display("\nIdentified as a query for alis! ", DisplayMessageType.INFORMATION);
                //	Sending samples to ALIS interface
                AddToDisplay.Display("\nSamples from ALIS Sent to IPU", DisplayMessageType.INFORMATION);

            } else {
                String[] patientIdParts = msgParts[3].split("\\|");
                PatientID = getWordsWithoutSpaces(patientIdParts[1].trim().split("\\^")[2]).toString();
                AddToDisplay.Display("Processing Results For Patient --- " + PatientID + " ---", DisplayMessageType.INFORMATION);
                AddToDisplay.Display("Finished Processing Results ... ", DisplayMessageType.INFORMATION);
            }
            
        }

        public static String[] getHBlocks(String[] msgParts) {
            if (msgParts == null || msgParts.length == 0) {
                return new String[0];
            }

            List<String> hBlocks = new ArrayList<>();
            StringBuilder currentBlock = null;

            for (String segment : msgParts) {
                if (segment == null) {
                    continue;
                }

                if (segment.startsWith("H|")) {
                    // Start a new block for each line starting with "H|"
                    if (currentBlock != null) {
                        // Add the previous block to the list
                        hBlocks.add(currentBlock.toString());
                    }

                    // Create a new block starting with the current line
                    currentBlock = new StringBuilder(segment);
                } else if (currentBlock != null) {
                    // If we are currently building a block, append other lines
                    currentBlock.append("\n").append(segment);
                }
            }

            // Add the last block to the list
            if (currentBlock != null) {
                hBlocks.add(currentBlock.toString());
            }

            // Convert the list to an array
            return hBlocks.toArray(new String[0]);
        }

        public static boolean isNumeric(String str) {
            if (str == null || str.isEmpty()) {
                return false;
            }

            try {
                // Attempt to convert the string to a double
                Double.parseDouble(str);
                return true;
            } catch (NumberFormatException e) {
                // The string is not numeric
                return false;
            }
        }

        private void saveMachineParameterForMapping(H2Connection h2Connection, String parameter) {
            if (h2Connection == null || machineId == null || parameter == null || parameter.isBlank()) {
                return;
            }
            try {
                if (!h2Connection.saveMachineParameters(String.valueOf(machineId), parameter.trim())) {
                    AddToDisplay.Display("AbbotM2000: Could not save test parameter " + parameter
                            + " for later mapping", DisplayMessageType.ERROR);
                }
            } catch (Exception exception) {
                AddToDisplay.Display("AbbotM2000: Failed to save test parameter " + parameter
                        + " for later mapping: " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        }

        public void processASTMMessageAbbotM2000(String message) {
            if (message == null || message.isBlank()) {
                return;
            }

            boolean flag = false;
            String finalMsg = message;
            finalMsg = finalMsg.replaceAll(String.valueOf(STX) + "[\\d]", "");
            finalMsg = finalMsg.replaceAll(String.valueOf(ETB), "");
            finalMsg = finalMsg.replaceAll(String.valueOf(ETX), "");
            finalMsg = finalMsg.replace(CR, '\n');
            finalMsg = finalMsg.replaceAll(String.valueOf(EOT), "");
            //Split the message by each line
            String[] msgParts = finalMsg.trim().split("\\n+");
            if (msgParts.length < 3) {
                AddToDisplay.Display("AbbotM2000: ASTM result has too few records to process", DisplayMessageType.ERROR);
                return;
            }
            String assayName = "";
            String AssayNameVL = "HIV0.2ml";
            String AssayNameEID = "HIV-1";
            int timeOfLoop = 0;
            if (msgParts[2].contains(AssayNameVL)) {
                assayName = "HIV0.2ml";
                timeOfLoop = 2;
            } else if (msgParts[2].contains(AssayNameEID)) {
                assayName = "HIV-1";
                timeOfLoop = 1;
            }
            if (timeOfLoop == 0) {
                AddToDisplay.Display("AbbotM2000: Unsupported ASTM assay in result: " + msgParts[2], DisplayMessageType.WARNING);
                return;
            }

            // For viral load only every second H block is processed
            String[] hMainBlocks = getHBlocks(msgParts);
            for (int k = 0; k < hMainBlocks.length; k += timeOfLoop) {

                String[] NewhMainBlocks = (hMainBlocks[k]).trim().split("\n");
                if (NewhMainBlocks.length < 2) {
                    continue;
                }
                String pidd = "";
                String result_1 = "";
                String result_2 = "";
                String result = "";
                for (int j = 0; j < NewhMainBlocks.length; j++) {

                    if (NewhMainBlocks[j].startsWith("O|1|")) {
                        pidd = NewhMainBlocks[j].split("\\|")[2];
                        AddToDisplay.Display("PID :  ... " + pidd, DisplayMessageType.INFORMATION);

                    }

                    if (NewhMainBlocks[j].startsWith("R|1|")) {
                        AddToDisplay.Display("Results:  ... " + NewhMainBlocks[j], DisplayMessageType.INFORMATION);
                        result_1 = NewhMainBlocks[j].split("\\|")[3];
                        result_2 = NewhMainBlocks[j].split("\\|")[4];
                        result = "";
                        if (isNumeric(result_1) || result_1.contains(">") || result_1.contains("<")) {
                            result = result_1.concat(" ").concat(result_2);
                        } else {
                            result = result_1;
                        }
                    }
                }
                H2Connection h2Connection = new H2Connection();
                saveMachineParameterForMapping(h2Connection, assayName);
                LocalDate local_date = LocalDate.now();

                if (H2Connection.saveOtherMachineResultWithoutParameter(assayName, "", result, local_date.toString(), String.valueOf(machineId), pidd, "", "", "", "", "")) {
                    flag = true;
                }

            }

            String[] firstRecord = msgParts[1].split("\\|");
            if (firstRecord.length <= 5) {
                return;
            }
            String recordType = firstRecord[0].trim();
            String PatientID = "";

            int mID = 0;
            float value = 0;
            if (recordType.equalsIgnoreCase("Q")) {
                AddToDisplay.Display("\nIdentified as a query for alis! ", DisplayMessageType.INFORMATION);
                //	Sending samples to ALIS interface
                AddToDisplay.Display("\nSamples from ALIS Sent to IPU", DisplayMessageType.INFORMATION);

            } else {
                String[] patientIdParts = msgParts[1].split("\\|");
                PatientID = patientIdParts[4].trim();
                AddToDisplay.Display("Processing Results For Patient --- " + PatientID + " ---", DisplayMessageType.INFORMATION);
                for (int i = 7; i < 32 && i < msgParts.length; i++) {
                    if (!msgParts[i].startsWith("R|")) {
                        continue;
                    }
                    String equipmet_id_old = msgParts[i].split("\\|")[2];
                    String equipmet_id = equipmet_id_old.split("\\^")[3];
                    mID = 1;
                    new AbbotM2000();

                    H2Connection h2Connection = new H2Connection();
                    saveMachineParameterForMapping(h2Connection, equipmet_id);
                    mID = getMeasureID(equipmet_id);
                    if (mID > 0) {
                        String result = msgParts[i].split("\\|")[3];
                        try {
                            value = Float.parseFloat(result);
                        } catch (NumberFormatException e) {
                            try {
                                value = 0;
                            } catch (NumberFormatException ex) {
                            }
                        }

                        LocalDate local_date = LocalDate.now();
                        h2Connection.saveOtherMachineResult(equipmet_id, String.valueOf(mID), String.valueOf(value), local_date.toString(), String.valueOf(machineId), PatientID, "", "");
                    }
                }
                AddToDisplay.Display("Finished Processing Results ... ", DisplayMessageType.INFORMATION);

            }
        }

        private void setTestIDs(Integer machineId) {
            //Retrieve test mappings from the database
            H2Connection h2Connection = new H2Connection();
            JSONArray myMappings = h2Connection.returnMachineMappings(String.valueOf(machineId));
            List<String> equipmentid_1 = new ArrayList<>();
            List<String> blismeasureid_1 = new ArrayList<>();

            myMappings.forEach(myMapping -> {
                JSONObject jjs = (JSONObject) myMapping;
                equipmentid_1.add(jjs.get("parameter_name").toString());
                blismeasureid_1.add(jjs.get("parameter_id").toString());

            });

            int idSize = equipmentid_1.size();
            for (int i = 0; i < idSize; i++) {
                testIDs.add(equipmentid_1.get(i) + ";" + blismeasureid_1.get(i));
            }

        }

        private void sendNAK() {
            // Send NAK (Negative Acknowledgment) byte to serial port
            byte[] nakByte = new byte[]{NAK};
            DataserialPort.writeBytes(nakByte, 1);
            System.out.println("Sent NAK");
        }

        private String escapeControlCharacters(String input) {
            return input
                    .replace(STX, '\u2402') // STX
                    .replace(ETX, '\u2403') // ETX
                    .replace(ETB, '\u2417') // ETB
                    .replace(EOT, '\u2404') // EOT
                    .replace(ENQ, '\u2405') // ENQ
                    .replace(ACK, '\u2406') // ACK
                    .replace(NAK, '\u2415') // NAK
                    .replace(CR, '\u240D') // CR
                    .replace(LF, '\u240A'); // LF
        }

        private void AddToDisplay(String message, int type) {
            AddToDisplay.Display(message, type);
        }
    }

    public Integer getMachineId() {
        return machineId;
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }

    public String getCOMPORT() {
        return COMPORT;
    }

    public void setCOMPORT(String aCOMPORT) {
        COMPORT = aCOMPORT;
    }

    public int getBAUD() {
        return BAUD;
    }

    public void setBAUD(int aBAUD) {
        BAUD = aBAUD;
    }

    public int getPARITY() {
        return PARITY;
    }

    public void setPARITY(int aPARITY) {
        PARITY = aPARITY;
    }

    public int getSTOPBIT() {
        return STOPBIT;
    }

    public void setSTOPBIT(int aSTOPBIT) {
        STOPBIT = aSTOPBIT;
    }

    public int getDATABIT_LENGTH() {
        return DATABIT_LENGTH;
    }

    public void setDATABIT_LENGTH(int aDATABIT_LENGTH) {
        DATABIT_LENGTH = aDATABIT_LENGTH;
    }

}
