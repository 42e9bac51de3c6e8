package RS232;

import BLIS.blis;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import configuration.xmlparser;

import dbConnection.H2Connection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

import system.settings;
import system.utilities;

public class Humastar600 extends Thread {

    private static final int AI_MODEL_TIMEOUT_SECONDS = 20;
    private static final int LANSIONBIO_AI_REPLY_TIMEOUT_SECONDS = 3;
    private static final Object AI_OBSERVATION_LOCK = new Object();

    static SerialPort DataserialPort;
    private static final Object PORT_LOCK = new Object();
    private static String activeComPortName = "";
    static int check = 0;
    static String EquipmentName = "";
    private static List<String> testIDs = new ArrayList<>();

    // Block control characters
    static final char Start_Block = 0x02;
    static final char End_Block = 0x03;
    static final char CARRIAGE_RETURN = 0x0D; // '\r'
    static final char SUB = 0x1A; // Substitute character
    private static StringBuilder datarecieved = new StringBuilder();
    private String COMPORT;
    private int BAUD;
    private int PARITY;
    private int STOPBIT;
    private int DATABIT_LENGTH;

    // ASTM Control Characters
    private static final char ENQ = 0x05; // Enquiry
    private static final char ACK = 0x06; // Acknowledge
    private static final char XON = 0x11; // Xon code
    private static final char NAK = 0x15; // Negative Acknowledge
    private static final char EOT = 0x04; // End of Transmission
    private static final char ETB = 0x17; // End of Transmission Block
    private static final char ETX = 0x03; // End of Text
    private static final char STX = 0x02; // Start of Text
    private static final char CR = 0x0D; // Carriage Return
    private static final char LF = 0x0A; // Line Feed

    private static Integer machineId = null;

    private String safeValue(Object value) {
        if (value == null) {
            return "-";
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "-" : text;
    }

    private String connectionSummary() {
        return "machineId=" + safeValue(machineId) + ", port=" + safeValue(COMPORT)
                + ", baud=" + BAUD + ", dataBits=" + DATABIT_LENGTH
                + ", stopBits=" + STOPBIT + ", parity=" + PARITY;
    }

    private void logConnectionMessage(String message, int type) {
        AddToDisplay.Display("Humastar600: " + message + " | " + connectionSummary(), type);
    }

    private boolean sendReadyAck(String context) {
        if (DataserialPort == null || !DataserialPort.isOpen()) {
            logConnectionMessage("Cannot send startup ACK because the port is not open", DisplayMessageType.ERROR);
            return false;
        }

        int bytesWritten = DataserialPort.writeBytes(new byte[] {ACK}, 1);
        if (bytesWritten == 1) {
            logConnectionMessage(context + " - startup ACK sent; ready to receive", DisplayMessageType.INFORMATION);
            writeAiConnectionObservation("ACK_SENT", context);
            return true;
        }

        logConnectionMessage(context + " - startup ACK write failed; bytesWritten=" + bytesWritten, DisplayMessageType.ERROR);
        writeAiConnectionObservation("ACK_FAILED", context + ", bytesWritten=" + bytesWritten);
        return false;
    }

    private static void writeAiConnectionObservation(String event, String detail) {
        synchronized (AI_OBSERVATION_LOCK) {
            try {
                boolean lansionBio = "LANSIONBIO".equalsIgnoreCase(EquipmentName)
                        || "LANIONBIO".equalsIgnoreCase(EquipmentName);
                String profile = lansionBio ? "LansionBioAI" : "Humastar600AI";
                Path directory = Paths.get("AnalyzerResults", profile);
                Files.createDirectories(directory);
                Path file = directory.resolve(profile + "Connections_" + LocalDate.now() + ".log");
                String entry = "[" + LocalDateTime.now() + "] machineId=" + machineId
                        + " event=" + event + " detail=" + (detail == null ? "" : detail)
                        + System.lineSeparator();
                Files.writeString(file, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // Diagnostic write failures are ignored.
            }
        }
    }

    public static String[] getSerialPorts() {
        return Arrays.stream(SerialPort.getCommPorts())
                .map(SerialPort::getSystemPortName)
                .toArray(String[]::new);
    }

    @Override
    public void run() {
        AddToDisplay.Display("Humastar600 handler started...", DisplayMessageType.TITLE);

        String[] ports = getSerialPorts();
        logConnectionMessage("Available ports: " + String.join(", ", ports), DisplayMessageType.TITLE);
        logConnectionMessage("Preparing serial startup", DisplayMessageType.INFORMATION);

        setTestIDs(machineId);

        if (openPortforDataASTM("HUMASTAR600")) {
            logConnectionMessage("Connected successfully", DisplayMessageType.INFORMATION);
        } else {
            logConnectionMessage("Connection failed", DisplayMessageType.ERROR);
        }
    }

    // =========================
    // DATA PROCESSING
    // =========================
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
            datarecieved = new StringBuilder();
            if (data.substring(endindex).length() > 1) {
                if (data.startsWith(String.valueOf(SUB))) {
                    HandleDataInput(data.substring(endindex + 2));
                } else {
                    HandleDataInput(data.substring(endindex));
                }
            }
        } else {
            datarecieved.append(data);
        }
        if (data.charAt(data.length() - 1) == End_Block) {
        }
    }

    // Formats fixed-width fields, read from offset 23, into norm[13] onwards
    private static String[] normalizeData(String data) {
        int[] normkeys = {4, 4, 4, 4, 3, 3, 3, 3, 3, 4, 4, 4, 3, 3, 4, 3, 3, 3, 4};

        String normformat[] = {"###.#", "###.#", "###.#", "###.#", "##.#", "##.#", "##.#", "#.##", "##.#", "###.#", "###.#", "###.#", "##.#", "##.#", "####", "##.#", "##.#", "#.##", "###.#"};

        String[] norm = new String[35];
        int start = 13, indstart = 23;
        for (int i = 0; i < normkeys.length; i++) {
            norm[start] = customFormat(data.substring(indstart, indstart + normkeys[i]), normformat[i]);
            indstart = indstart + normkeys[i];
            System.out.println("i:" + i + " indstart:" + indstart + "normkeys[i]:" + normkeys[i]);
            start++;
        }

        return norm;
    }
    private static String customFormat(String value, String pattern) {
        String formated = "";
        int ind = 0;
        //To return invalid number when error occurs
        try {

            formated = String.valueOf(Integer.parseInt(value));
            for (int i = pattern.length() - 1, offset = 0; i >= 0; i--, offset++) {
                if (pattern.charAt(i) == '.') {
                    ind = offset;
                    break;
                }
            }
            if (ind > 0) {
                for (int i = value.length() - 1, offset = 0; i >= 0; i--, offset++) {
                    if (offset == ind) {
                        formated = value.substring(0, i + 1) + "." + value.substring(i + 1);
                        formated = String.valueOf(Float.parseFloat(formated));
                        return formated;
                    }
                }
            }

            return formated;
        } catch (NumberFormatException ex) {
            formated = "0";
        }
        return formated;
    }

    private static String getCorrectSpecimenID(String raw) {
        String ID = "";
        //Skip leading 0s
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
        return ID;
    }
    //=========================
    // SERIAL COMMUNICATION
    //=========================

    public boolean openPortforDataASTM(String equipment) {
        if (COMPORT == null || COMPORT.isBlank()) {
            logConnectionMessage("Cannot open serial port because no COM port is configured", DisplayMessageType.ERROR);
            return false;
        }

        synchronized (PORT_LOCK) {
            EquipmentName = equipment == null ? "" : equipment.trim();

            try {
                if (DataserialPort != null && DataserialPort.isOpen()) {
                    String existingPortName = activeComPortName == null || activeComPortName.isBlank()
                            ? DataserialPort.getSystemPortName() : activeComPortName;
                    if (COMPORT.equalsIgnoreCase(existingPortName)) {
                        logConnectionMessage("Serial port already open; keeping existing analyzer connection active",
                                DisplayMessageType.INFORMATION);
                        sendReadyAck("Serial port already open");
                        return true;
                    }

                    logConnectionMessage("Configured COM port changed from " + existingPortName
                                    + "; closing old port before opening " + COMPORT,
                            DisplayMessageType.WARNING);
                    DataserialPort.removeDataListener();
                    DataserialPort.closePort();
                    activeComPortName = "";
                }
            } catch (Exception ex) {
                logConnectionMessage("Failed to prepare existing serial port before reconnect: "
                        + ex.getMessage(), DisplayMessageType.WARNING);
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
                sendReadyAck("Serial port opened");
                logConnectionMessage("Applied serial settings; connection will remain open", DisplayMessageType.TITLE);
                SerialConnectionSupport.installAdaptiveHandshake(DataserialPort, new SerialPortReaderASTM(), "Humastar600");
                writeAiConnectionObservation("LISTENER_READY", "port=" + COMPORT
                        + ", baud=" + BAUD + ", dataBits=" + DATABIT_LENGTH
                        + ", stopBits=" + STOPBIT + ", parity=" + PARITY);

                return true;
            } catch (Exception exception) {
                logConnectionMessage("Serial connection error: " + exception.getMessage(), DisplayMessageType.ERROR);
                logger.PrintStackTrace(exception);
                if (DataserialPort != null && DataserialPort.isOpen()) {
                    DataserialPort.closePort();
                }
                DataserialPort = null;
                activeComPortName = "";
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
                AddToDisplay.Display("Humastar600: Failed to close port: " + ex.getMessage(), DisplayMessageType.ERROR);
            }
        }
        return flag;
    }

    public void Stop() {
        if (closeOpenedPort()) {
            AddToDisplay.Display("Port Closed sucessfully", DisplayMessageType.INFORMATION);
        }
    }

    static class SerialPortReaderASTM implements SerialPortDataListener {

        private StringBuilder messageBuffer = new StringBuilder();

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                try {
                    int bytesAvailable = DataserialPort.bytesAvailable();
                    if (bytesAvailable > 0) {
                        byte[] buffer = new byte[bytesAvailable];
                        int bytesRead = DataserialPort.readBytes(buffer, buffer.length);

                        if (bytesRead > 0) {
                            for (int i = 0; i < bytesRead; i++) {
                                byte b = buffer[i];
                                char c = (char) (b & 0xFF);
                                messageBuffer.append(c);

                                if (c == ENQ) {
                                    AddToDisplay.Display("Received ENQ - Sending ACK", DisplayMessageType.INFORMATION);
                                    writeAiConnectionObservation("ENQ_RECEIVED", "Analyzer requested ASTM session");
                                    sendAnalyzerResponse("ENQ");
                                    messageBuffer.setLength(0); // Reset buffer after responding
                                } else if (messageBuffer.length() > 1) {
                                    char prevChar = messageBuffer.charAt(messageBuffer.length() - 2);
                                    char lastChar = messageBuffer.charAt(messageBuffer.length() - 1);

                                    boolean replyToFrame = prevChar == ETB || prevChar == ETX;
                                    if (replyToFrame) {
                                        sendAnalyzerResponse("FRAME");
                                    } else if (lastChar == EOT) {
                                        writeAiConnectionObservation("EOT_RECEIVED", "Complete ASTM message handed to AI processor");
                                        sendAnalyzerResponse("EOT");
                                        processASTMMessage(messageBuffer.toString());
                                        messageBuffer.setLength(0); // Reset buffer after processing
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AddToDisplay.Display("Error reading from serial port: " + e.getMessage(), DisplayMessageType.INFORMATION);
                    try {
                        if (isLansionBioProfile()) {
                            sendAnalyzerResponse("ERROR");
                        } else {
                            sendNAK();
                        }
                    } catch (Exception ex) {
                        AddToDisplay.Display("Failed to send NAK: " + ex.getMessage(),
                                DisplayMessageType.INFORMATION);
                        System.err.println("Failed to send NAK: " + ex.getMessage());
                    }
                }
            }
        }

        private void sendXON() {
            DataserialPort.writeBytes(new byte[]{XON}, 1);
        }

        private void sendACK() {
            DataserialPort.writeBytes(new byte[]{ACK}, 1);
        }

        private void sendAnalyzerResponse(String event) {
            if (!isLansionBioProfile()) {
                // Non-LansionBio profiles always reply with ACK.
                sendACK();
                return;
            }

            String response = decideLansionBioAiResponse(event, messageBuffer.toString());
            if ("NAK".equals(response)) {
                sendNAK();
            } else if ("ACK".equals(response)) {
                sendACK();
            }
            writeAiConnectionObservation("LANSIONBIO_AI_RESPONSE", "event=" + event + ", response=" + response);
        }

        private void sendENQ() {
            DataserialPort.writeBytes(new byte[]{ENQ}, 1);
        }

        public void processPCMessage(String message) {
            AddToDisplay("WholeMsg.... " + message, DisplayMessageType.INFORMATION);

            String[] msgParts = message.trim().split("\\s+");
            // BEFORE EACH LOOP
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());
            for (int i = 0; i < msgParts.length; i++) {
                LocalDate localDate = LocalDate.now();
                switch (i) {
                    case 2:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 3:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 4:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 5:
                        testcode = "NE%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 6:
                        testcode = "EO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 7:
                        testcode = "BA%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 8:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 9:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 10:
                        testcode = "NE";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 11:
                        testcode = "EO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 12:
                        testcode = "BA";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 13:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 14:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 15:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 16:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 17:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 18:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 19:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 20:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 21:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 22:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                    case 23:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[1], "", "");
                        break;
                }
            }
        }

        public void processOTHERMessage(String message) {
            AddToDisplay("Result Message..." + message, DisplayMessageType.INFORMATION);

            String[] msgParts = message.trim().split("\\s+");
            // BEFORE EACH LOOP
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());
            for (int i = 0; i < msgParts.length; i++) {
                LocalDate localDate = LocalDate.now();
                switch (i) {
                    case 2:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 3:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 4:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 5:
                        testcode = "GR%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 6:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 7:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 8:
                        testcode = "GR";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 9:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 10:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 11:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 12:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 13:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 14:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 15:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 16:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 17:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 18:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                    case 19:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId),
                                msgParts[1], "", "");
                        break;
                }
            }
        }

        public void processcbcdifPCMessage(String message) {
            String[] msgParts = message.trim().split("\\s+");
            // BEFORE EACH LOOP
            H2Connection h2Connection = new H2Connection();
            h2Connection.selectTestMappingsMachine(machineId.toString());
            for (int i = 0; i < msgParts.length; i++) {
                LocalDate localDate = LocalDate.now();
                switch (i) {
                    case 23:
                        String testcode = "WBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 24:
                        testcode = "NE%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 25:
                        testcode = "LY%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 26:
                        testcode = "MO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 27:
                        testcode = "EO%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 28:
                        testcode = "BA%";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 29:
                        testcode = "NE";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 30:
                        testcode = "LY";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 31:
                        testcode = "MO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 32:
                        testcode = "EO";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 33:
                        testcode = "BA";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 34:
                        testcode = "RBC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 35:
                        testcode = "HGB";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 36:
                        testcode = "HCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 37:
                        testcode = "MCV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 38:
                        testcode = "MCH";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 39:
                        testcode = "MCHC";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 40:
                        testcode = "RDW-CV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 41:
                        testcode = "PLT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 42:
                        testcode = "PCT";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 43:
                        testcode = "MPV";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                    case 44:
                        testcode = "PDW";
                        h2Connection.saveOtherMachineResult(testcode, testcode, removeLetters(msgParts[i]),
                                localDate.toString(), String.valueOf(machineId), msgParts[22], "", "");
                        break;
                }
            }
        }

        // Method to remove short strings and trim first character from remaining strings
        public static String[] removeShortStringsAndTrimFirstChar(String[] array) {
            // Handle null or empty array
            if (array == null || array.length == 0) {
                return array;
            }

            // Count strings with length >= 3
            int validCount = 0;
            for (String str : array) {
                if (str != null && str.length() >= 3) {
                    validCount++;
                }
            }

            // Create new array with appropriate size
            String[] result = new String[validCount];
            int index = 0;

            // Process the array: filter and trim
            for (String str : array) {
                if (str != null && str.length() >= 3) {
                    result[index++] = str.substring(1);
                }
            }

            return result;
        }

        // Method to remove strings with length < 3
        public static String[] removeShortStrings(String[] array) {
            // Handle null or empty array
            if (array == null || array.length == 0) {
                return array;
            }

            // Use List to collect valid strings
            List<String> resultList = new ArrayList<>();

            // Filter out strings with length < 3
            for (String str : array) {
                if (str != null && str.length() >= 3) {
                    resultList.add(str);
                }
            }

            // Convert List back to String array
            return resultList.toArray(new String[0]);
        }

        // Method to remove the first character of each string
        public static String[] removeFirstChar(String[] array) {
            // Handle null or empty array
            if (array == null || array.length == 0) {
                return array;
            }

            // Create a new array to store modified strings
            String[] result = new String[array.length];

            // Process each string in the array
            for (int i = 0; i < array.length; i++) {
                String str = array[i];
                // Check for null or empty strings
                if (str == null || str.isEmpty()) {
                    result[i] = str; // Keep null or empty strings unchanged
                } else {
                    result[i] = str.substring(1); // Remove first character
                }
            }

            return result;
        }

        public static String[] getPBlocks(String[] msgParts) {
            // Handle null or empty input array
            if (msgParts == null || msgParts.length == 0) {
                return new String[0];
            }

            // Use List to collect matching segments
            List<String> pBlocks = new ArrayList<>();
            StringBuilder currentBlock = null;

            // Iterate through the array to find "P|..." segments
            for (String segment : msgParts) {
                if (segment == null) {
                    continue; // Skip null segments
                }

                if (segment.startsWith("P|")) {
                    // If we find a new "P|...", finalize the previous block (if any)
                    if (currentBlock != null) {
                        pBlocks.add(currentBlock.toString());
                    }
                    // Start a new block with this segment
                    currentBlock = new StringBuilder(segment);
                } else if (currentBlock != null) {
                    // If we're in a block, append non-"P|..." segments
                    currentBlock.append("\n").append(segment);
                }
            }

            // Add the last block if it exists
            if (currentBlock != null) {
                pBlocks.add(currentBlock.toString());
            }

            // Convert List to String array
            return pBlocks.toArray(new String[0]);
        }

        public void processASTMMessage(String message) {
            JSONArray results = invokeHumastarAiModel(message);
            String processingSource = "PYTHON_AI";
            if (results.isEmpty()) {
                results = extractHumastarResultsFallback(message);
                processingSource = "JAVA_FALLBACK";
            }
            writeAiObservation(message, results, processingSource);
            if (results.isEmpty()) {
                AddToDisplay.Display("Humastar600 AI found no valid result rows; raw message retained for study.",
                        DisplayMessageType.WARNING);
                return;
            }

            H2Connection h2Connection = new H2Connection();
            int repairedRows = h2Connection.repairAnalyzerResultUploadStatus(String.valueOf(machineId));
            if (repairedRows > 0) {
                AddToDisplay.Display("Humastar600 repaired " + repairedRows
                        + " previously blocked result row(s) for processing.", DisplayMessageType.INFORMATION);
            }
            LocalDate resultDate = LocalDate.now();
            int saved = 0;
            int failed = 0;

            for (int index = 0; index < results.length(); index++) {
                JSONObject row = results.optJSONObject(index);
                if (row == null) {
                    continue;
                }

                String parameter = row.optString("parameter", "").trim();
                String value = row.optString("value", "").trim();
                String patientId = row.optString("patient_id", "").trim();
                String units = row.optString("units", "").trim();
                String flags = row.optString("flags", "").trim();
                if (parameter.isEmpty()) {
                    continue;
                }

                saveParameterForMapping(h2Connection, parameter);

                if (value.isEmpty()) {
                    continue;
                }

                int measureId = getMeasureID(parameter);
                String mappedParameterId = measureId > 0 ? String.valueOf(measureId) : "";

                boolean success = H2Connection.saveOtherMachineResultWithoutParameter(
                        parameter,
                        mappedParameterId,
                        value,
                        resultDate.toString(),
                        String.valueOf(machineId),
                        patientId,
                        "",
                        "FALSE",
                        flags,
                        "",
                        "",
                        units);
                if (success) {
                    saved++;
                } else {
                    failed++;
                }
            }

            AddToDisplay.Display("Humastar600 AI processed " + results.length() + " result row(s) via "
                    + processingSource + "; saved=" + saved + ", failed=" + failed,
                    failed == 0 ? 0 : 2);
        }

        private static void saveParameterForMapping(H2Connection h2Connection, String parameter) {
            try {
                h2Connection.saveMachineParameters(String.valueOf(machineId), parameter);
            } catch (IOException ex) {
                AddToDisplay.Display("Humastar600 AI could not save parameter " + parameter
                        + " for later mapping: " + ex.getMessage(), DisplayMessageType.WARNING);
            }
        }

        private static JSONArray extractHumastarResultsFallback(String message) {
            JSONArray results = new JSONArray();
            String patientId = "";
            for (String line : normalizeHumastarRecords(message)) {
                String[] fields = line.split("\\|", -1);
                if (fields.length < 2) {
                    continue;
                }
                if ("P".equals(fields[0])) {
                    patientId = firstNonBlank(field(fields, 3), field(fields, 2), patientId);
                } else if ("O".equals(fields[0])) {
                    patientId = firstNonBlank(field(fields, 2), field(fields, 3), patientId);
                } else if (fields.length >= 4 && "R".equals(fields[0])) {
                    String parameter = humastarParameterCode(fields[2]);
                    String value = field(fields, 3);
                    if (parameter.isBlank() || value.isBlank() || "DILUTION".equalsIgnoreCase(parameter)) {
                        continue;
                    }
                    JSONObject result = new JSONObject();
                    result.put("patient_id", patientId);
                    result.put("parameter", parameter);
                    result.put("value", value);
                    result.put("units", field(fields, 4));
                    result.put("flags", field(fields, 6));
                    result.put("source_line", line);
                    results.put(result);
                }
            }
            return results;
        }

        private static List<String> normalizeHumastarRecords(String message) {
            List<String> records = new ArrayList<>();
            if (message == null || message.isBlank()) {
                return records;
            }

            String normalized = message.replace("\r\n", "\n").replace('\r', '\n')
                    .replaceAll("[\\x00-\\x06\\x0E-\\x1F]", "")
                    .replaceAll("(?=\\d[HPOQRLCSM]\\|)", "\n");
            for (String rawLine : normalized.split("\\n")) {
                String line = rawLine.trim().replaceFirst("^\\d(?=[HPOQRLCSM]\\|)", "");
                if (line.matches("^[HPOQRLCSM]\\|.*")) {
                    records.add(line);
                }
            }
            return records;
        }

        private static String humastarParameterCode(String value) {
            String[] components = value == null ? new String[0] : value.split("\\^", -1);
            if (components.length > 3 && !components[3].trim().isEmpty()) {
                return components[3].trim();
            }
            for (int index = components.length - 1; index >= 0; index--) {
                if (!components[index].trim().isEmpty()) {
                    return components[index].trim();
                }
            }
            return value == null ? "" : value.trim();
        }

        private static String field(String[] fields, int index) {
            return index < fields.length ? fields[index].trim() : "";
        }

        private static String firstNonBlank(String... values) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value.trim();
                }
            }
            return "";
        }

        private static JSONArray invokeHumastarAiModel(String message) {
            Path projectRoot = Paths.get(System.getProperty("user.dir"));
            Path scriptPath = resolveAiScript(projectRoot);
            if (!Files.isRegularFile(scriptPath)) {
                AddToDisplay.Display("Humastar600 AI model script not found: " + scriptPath,
                        DisplayMessageType.WARNING);
                return new JSONArray();
            }

            Path inputFile = null;
            Path outputFile = null;
            try {
                inputFile = Files.createTempFile("humastar600-ai-", ".astm");
                Files.writeString(inputFile, message == null ? "" : message, StandardCharsets.UTF_8);
                outputFile = Files.createTempFile("humastar600-ai-", ".out");

                // Try each candidate Python command in turn; a hung or failing
                // candidate is skipped so a later command can still be tried.
                List<String> pythonCommands = new ArrayList<>();
                String configuredPython = System.getProperty("analyzer.ai.python");
                if (configuredPython == null || configuredPython.isBlank()) {
                    configuredPython = System.getenv("ANALYZER_AI_PYTHON");
                }
                if (configuredPython != null && !configuredPython.isBlank()) {
                    pythonCommands.add(configuredPython.trim());
                }
                pythonCommands.add("python");
                pythonCommands.add("py");

                for (String pythonCommand : pythonCommands) {
                    try {
                        ProcessBuilder builder = new ProcessBuilder(pythonCommand, scriptPath.toString(),
                                "--file", inputFile.toString());
                        builder.directory(projectRoot.toFile());
                        builder.redirectOutput(outputFile.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
                        Process process = builder.start();
                        boolean finished = process.waitFor(AI_MODEL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                        if (!finished) {
                            process.destroyForcibly();
                            continue;
                        }

                        String stdout = new String(Files.readAllBytes(outputFile), StandardCharsets.UTF_8).trim();
                        if (process.exitValue() == 0 && !stdout.isBlank()) {
                            return new JSONArray(stdout);
                        }
                    } catch (Exception ignored) {
                        // Try the next Python command.
                    }
                }
            } catch (Exception ex) {
                AddToDisplay.Display("Humastar600 AI invocation failed: " + ex.getMessage(),
                        DisplayMessageType.WARNING);
            } finally {
                if (inputFile != null) {
                    try {
                        Files.deleteIfExists(inputFile);
                        if (outputFile != null) {
                            Files.deleteIfExists(outputFile);
                        }
                    } catch (IOException ignored) {
                        // Best-effort cleanup only.
                    }
                }
            }
            return new JSONArray();
        }

        private static boolean isLansionBioProfile() {
            return "LANSIONBIO".equalsIgnoreCase(EquipmentName)
                    || "LANIONBIO".equalsIgnoreCase(EquipmentName);
        }

        private static String decideLansionBioAiResponse(String event, String message) {
            Path projectRoot = Paths.get(System.getProperty("user.dir"));
            Path script = resolveAiScript(projectRoot, "predict_lansionbio_astm.py");
            if (!Files.isRegularFile(script)) {
                return safeResponseFallback(event);
            }

            Path inputFile = null;
            Path outputFile = null;
            try {
                inputFile = Files.createTempFile("lansionbio-ai-", ".astm");
                Files.writeString(inputFile, message == null ? "" : message, StandardCharsets.UTF_8);
                outputFile = Files.createTempFile("lansionbio-ai-", ".out");

                List<String> commands = new ArrayList<>();
                String configured = System.getProperty("analyzer.ai.python");
                if (configured == null || configured.isBlank()) {
                    configured = System.getenv("ANALYZER_AI_PYTHON");
                }
                if (configured != null && !configured.isBlank()) {
                    commands.add(configured.trim());
                }
                commands.add("python");
                commands.add("py");

                for (String command : commands) {
                    try {
                        Process process = new ProcessBuilder(command, script.toString(),
                                "--event", event, "--file", inputFile.toString())
                                .directory(projectRoot.toFile())
                                .redirectOutput(outputFile.toFile())
                                .redirectError(ProcessBuilder.Redirect.DISCARD)
                                .start();
                        if (!process.waitFor(LANSIONBIO_AI_REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            process.destroyForcibly();
                            continue;
                        }
                        String output = new String(Files.readAllBytes(outputFile),
                                StandardCharsets.UTF_8).trim();
                        if (process.exitValue() == 0 && !output.isBlank()) {
                            String response = new JSONObject(output).optString("response", "").toUpperCase();
                            if ("ACK".equals(response) || "NAK".equals(response)
                                    || "NONE".equals(response)) {
                                return response;
                            }
                        }
                    } catch (Exception ignored) {
                        // Safe protocol response is selected below.
                    }
                }
            } catch (IOException ignored) {
                // Safe protocol response is selected below.
            } finally {
                if (inputFile != null) {
                    try {
                        Files.deleteIfExists(inputFile);
                        if (outputFile != null) {
                            Files.deleteIfExists(outputFile);
                        }
                    } catch (IOException ignored) {
                        // Best-effort cleanup.
                    }
                }
            }
            return safeResponseFallback(event);
        }

        private static String safeResponseFallback(String event) {
            return "ERROR".equalsIgnoreCase(event) ? "NAK" : "ACK";
        }

        private static Path resolveAiScript(Path workingDirectory) {
            return resolveAiScript(workingDirectory, "predict_humastar600_astm.py");
        }

        private static Path resolveAiScript(Path workingDirectory, String scriptName) {
            String relative = "ai_model" + File.separator + scriptName;
            List<Path> roots = new ArrayList<>();
            roots.add(workingDirectory);
            try {
                Path location = Paths.get(Humastar600.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                Path directory = Files.isDirectory(location) ? location : location.getParent();
                if (directory != null) {
                    roots.add(directory);
                    if (directory.getParent() != null) {
                        roots.add(directory.getParent());
                    }
                }
            } catch (Exception ignored) {
                // The working directory remains the primary lookup root.
            }
            for (Path root : roots) {
                Path candidate = root.resolve(relative);
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
            return workingDirectory.resolve(relative);
        }

        private static void writeAiObservation(String message, JSONArray results, String source) {
            synchronized (AI_OBSERVATION_LOCK) {
                try {
                    String profile = isLansionBioProfile() ? "LansionBioAI" : "Humastar600AI";
                    Path directory = Paths.get("AnalyzerResults", profile);
                    Files.createDirectories(directory);
                    Path file = directory.resolve(profile + "Observations_" + LocalDate.now() + ".log");
                    String entry = "[" + LocalDateTime.now() + "] machineId=" + machineId
                            + " source=" + source + " extractedRows=" + results.length()
                            + System.lineSeparator()
                            + (message == null ? "" : message) + System.lineSeparator()
                            + "AI_RESULTS=" + results + System.lineSeparator()
                            + "----- END HUMASTAR600 AI OBSERVATION -----" + System.lineSeparator();
                    Files.writeString(file, entry, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException ex) {
                    AddToDisplay.Display("Humastar600 AI observation could not be saved: " + ex.getMessage(),
                            DisplayMessageType.WARNING);
                }
            }
        }

        private void sendNAK() {
            DataserialPort.writeBytes(new byte[]{NAK}, 1);
            System.out.println("Sent NAK");
        }


        private String escapeControlCharacters(String input) {
            return input.replace('\u0002', '\u2402') // ␂
                    .replace('\u0003', '\u2403') // ␃
                    .replace('\u0017', '\u2417') // ␗
                    .replace('\u0004', '\u2404') // ␄
                    .replace('\u0005', '\u2405') // ␅
                    .replace('\u0006', '\u2406') // ␆
                    .replace('\u0015', '\u2415') // ␕
                    .replace('\r', '\u240D')     // ␍
                    .replace('\n', '\u240A');    // ␊
        }

        private void AddToDisplay(String message, int type) {
            AddToDisplay.Display(message, type);
        }
    }

    protected void setTestIDs(Integer machineId) {
        testIDs.clear();
        H2Connection h2Connection = new H2Connection();
        JSONArray myMappings = h2Connection.returnMachineMappings(String.valueOf(machineId));
        List<String> equipmentIds = new ArrayList<>();
        List<String> measureIds = new ArrayList<>();
        myMappings.forEach(myMapping -> {
            JSONObject jjs = (JSONObject) myMapping;
            if (jjs.length() >= 5) {
                equipmentIds.add(jjs.get("system_code").toString());
                measureIds.add(jjs.get("parameter_id").toString());
            }
        });
        // Combine Lists
        int idSize = equipmentIds.size();
        for (int i = 0; i < idSize; i++) {
            if (!equipmentIds.get(i).equals("")) {
                testIDs.add(equipmentIds.get(i) + ";" + measureIds.get(i));
            }
        }
    }

    private static String getSpecimenFilter(int whichdata) {
        String data = "";
        xmlparser p = new xmlparser("configs/mindray/mindraybc3600.xml");
        try {
            data = p.getMicros60Filter(whichdata);
        } catch (Exception ex) {
            Logger.getLogger(MICROS60.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }

    public static int getMeasureID(String equipmentID) {
        int measureid = 0;
        for (int i = 0; i < testIDs.size(); i++) {
        }
        for (int i = 0; i < testIDs.size(); i++) {
            if (testIDs.get(i).split(";")[0].equalsIgnoreCase(equipmentID)) {
                measureid = Integer.parseInt(testIDs.get(i).split(";")[1]);
                break;
            }
        }
        return measureid;
    }

    private static boolean SaveResults(String barcode, int MeasureID, float value) {
        boolean flag = false;
        String testtypeid = getSpecimenFilter(1); // 1 = Test Type ID
        if ("1".equals(blis.saveResults(barcode, MeasureID, value, testtypeid, "MindrayBC3600"))) {
            flag = true; // mark as saved
        }
        return flag;
    }

    public static boolean hasTwoSlashesInCorrectPositions(String str) {
        String[] parts = str.split("/");
        return parts.length == 3 && str.length() >= 6 && str.charAt(2) == '/' && str.charAt(5) == '/';
    }

    public Integer getMachineId() {
        return machineId;
    }

    public void setMachineId(Integer machineId) {
        Humastar600.machineId = machineId;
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
