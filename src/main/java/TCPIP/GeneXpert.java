package TCPIP;

import BLIS.blis;

import configuration.xmlparser;

import dbConnection.H2Connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Machines;

public class GeneXpert extends Thread {

    String read;
    boolean first = true;
    DataOutputStream outToEquipment = null;
    ServerSocket welcomeSocket = null;
    Socket connSock = null;
    Iterator list = null;

    static Queue<String> OutQueue = new LinkedList<>();
    private static List<String> testIDs = new ArrayList<>();
    private static Queue<String> PatientTest = new LinkedList<>();
    private static String ASTMMsgs = "";

    boolean stopped = false;
    Queue<String> InQueue = new LinkedList<>();
    private static final char CARRIAGE_RETURN = '\r';
    private static final char STX = (char) 0x02;//stx
    private static final char ACK = (char) 0x06;
    private static final char EOT = (char) 0x04;
    private static final char NAK = (char) 0x15;
    private static final char NUL = (char) 0x00;
    private static final char ENQ = (char) 0x05; 
    private static final char ETX = (char) 0x03;
    private static final char ETB = (char) 0x17;
    private static final char CR = (char) 0x0D;
    private static final char LF = (char) 0x0A;
   
     
    private static final String RAW_MESSAGE_LOG_PREFIX = "GeneXpert_handleMessage_";
     private static final String RAW_MESSAGE_LOG_PREFIX_ERROR = "GeneXpert_Error_";
    private static final String RAW_MESSAGE_LOG_EXTENSION = ".txt";
    private static final String RAW_MESSAGE_RESULTS_FOLDER = "AnalyzerResults";
     private static final String RAW_MESSAGE_RESULTS_FOLDER_ERROR = "AnalyzerErrors";
    private static final String UNPROCESSED_RESULT_SEPARATOR = ".......UnprocessedResult......";
    private static final String NEW_RESULT_SEPARATOR = "..........NewResult............";
private static final int GENEXPERT_AI_MODEL_TIMEOUT_SECONDS = 30;

    private Integer myPort = null;
    private String myIpAddress = null;
    private static Integer machineId = null;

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

    private static MODE appMode = MODE.IDLE;

    public enum MSGTYPE {

        QUERY(0), RESULTS(1), ACK_RECEIVED(2), ACK(3), ENQ(4), NAK(5), EOT(6), STX(7), ETX(8), UNKNOWN(-1);

        private int Value;

        MSGTYPE(int value) {
            Value = value;
        }
    }

    enum MODE {

        SENDING_QUERY, RECEIVEING_RESULTS, IDLE
    }

    public void Stop() {
        try {
            stopped = true;
            if (null != connSock) {
                connSock.close();
            }
            if (null != welcomeSocket) {
                welcomeSocket.close();
            }
            AddToDisplay.Display("GeneXpert handler stopped", DisplayMessageType.TITLE);
        } catch (IOException ex) {
            logger.Logger(ex.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            Integer configuredMachineId = resolveConfiguredMachineId();
            if (configuredMachineId != null) {
                machineId = configuredMachineId;
                setTestIDs(machineId);
            }

            AddToDisplay.Display("GeneXpert handler started...", DisplayMessageType.TITLE);
            AddToDisplay.Display("Starting Server socket on port " + myPort, DisplayMessageType.INFORMATION);
            welcomeSocket = new ServerSocket(myPort);
            welcomeSocket.setReuseAddress(true);
            while (!stopped) {
                AddToDisplay.Display("Waiting for Equipment connection...", DisplayMessageType.INFORMATION);
                Socket acceptedSocket = welcomeSocket.accept();
                first = false;
                connSock = acceptedSocket;
                AddToDisplay.Display("GeneXpert client connected: " + acceptedSocket.getInetAddress().getHostAddress() + ":" + acceptedSocket.getPort(), DisplayMessageType.INFORMATION);
                ClientThread client = new ClientThread(acceptedSocket, "GENEXPERT");
                client.start();
            }
        } catch (IOException e) {
            if (first && !stopped) {
                AddToDisplay.Display("Could not listen on port: " + myPort + " " + e.getMessage(), DisplayMessageType.ERROR);
            } else if (!stopped) {
                AddToDisplay.Display("GeneXpert accept loop stopped: " + e.getMessage(), DisplayMessageType.WARNING);
                logger.Logger(e.getMessage());
            }
        }
    }

    private static void resetCon() {
    }

    private static void AddtoQueue(char value) {

        synchronized (OutQueue) {
            OutQueue.add(String.valueOf(value));
        }

    }

    public static String getWordsWithoutSpaces(String input) {
        // Remove all spaces from the string
        String noSpaces = input.replaceAll(" ", "");

        return noSpaces;
    }
    
    public static String[] processLines(String input) {
        if (input == null || input.trim().isEmpty()) return new String[0];

        String[] lines = input.split("\\r?\\n");
        List<String> resultList = new ArrayList<>();

        StringBuilder currentLine = new StringBuilder();

        for (String line : lines) {
            line = line.trim(); // remove extra whitespace

            if (line.isEmpty()) continue;

            boolean isNewSegment = line.matches("^[A-Z0-9]{1,2}\\|.*");

            if (isNewSegment) {
                if (currentLine.length() > 0) {
                    resultList.add(currentLine.toString());
                }
                currentLine = new StringBuilder(line);
            } else {
                if (currentLine.length() > 0) {
                    currentLine.append(line); // Reconstruct full line (no extra space)
                } else {
                    currentLine = new StringBuilder(line); // fallback
                }
            }
        }

        if (currentLine.length() > 0) {
            resultList.add(currentLine.toString());
        }

        return resultList.toArray(new String[0]);
    }
    
    public static String[] getRLines(String input) {
        // First, call processLines to split input into reconstructed lines
        String[] allLines = processLines(input);

        List<String> rLinesList = new ArrayList<>();

        // Filter lines that start with "R|"
        for (String line : allLines) {
            if (line.startsWith("R|")) {
                rLinesList.add(line);
            }
        }

        // Convert the list to a string array
        return rLinesList.toArray(new String[0]);
    }

    public static String[] getRBlocks(String[] msgParts) {
        if (msgParts == null || msgParts.length == 0) return new String[0];

        List<String> rBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;
        boolean foundR1 = false;

        for (String segment : msgParts) {
            if (segment == null) continue;

            String segmentStart = segment.replaceFirst("^[\\n\\r]+", "");

            if (segmentStart.startsWith("R|")) {
                if (currentBlock != null) {
                    rBlocks.add(currentBlock.toString());
                }
                currentBlock = new StringBuilder(segment);
                if (segmentStart.startsWith("R|1|")) {
                    foundR1 = true;
                }
            } else {
                if (currentBlock != null) {
                    currentBlock.append(segment); // Preserve structure
                }
            }
        }

        if (currentBlock != null) {
            rBlocks.add(currentBlock.toString());
        }

        if (foundR1) {
            List<String> filteredBlocks = new ArrayList<>();
            boolean afterR1 = false;

            for (String block : rBlocks) {
                String blockStart = block.replaceFirst("^[\\n\\r]+", "");

                if (!afterR1 && blockStart.startsWith("R|1|")) {
                    afterR1 = true;
                }

                if (afterR1) {
                    filteredBlocks.add(block);
                }
            }

            return filteredBlocks.toArray(new String[0]);
        }

        return rBlocks.toArray(new String[0]);
    }

    public static String[] getOBXBlocks(String[] msgParts) {
        if (msgParts == null || msgParts.length == 0) return new String[0];

        List<String> obxBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;
        boolean foundOBX1 = false;

        for (String segment : msgParts) {
            if (segment == null) continue;

            String segmentStart = segment.replaceFirst("^[\\n\\r]+", "");

            if (segmentStart.startsWith("OBX|")) {
                if (currentBlock != null) {
                    obxBlocks.add(currentBlock.toString());
                }
                currentBlock = new StringBuilder(segment);
                if (segmentStart.startsWith("OBX|1|")) {
                    foundOBX1 = true;
                }
            } else {
                if (currentBlock != null) {
                    currentBlock.append(segment); // Preserve structure
                }
            }
        }

        if (currentBlock != null) {
            obxBlocks.add(currentBlock.toString());
        }

        if (foundOBX1) {
            List<String> filteredBlocks = new ArrayList<>();
            boolean afterOBX1 = false;

            for (String block : obxBlocks) {
                String blockStart = block.replaceFirst("^[\\n\\r]+", "");

                if (!afterOBX1 && blockStart.startsWith("OBX|1|")) {
                    afterOBX1 = true;
                }

                if (afterOBX1) {
                    filteredBlocks.add(block);
                }
            }

            return filteredBlocks.toArray(new String[0]);
        }

        return obxBlocks.toArray(new String[0]);
    }

    public static String[] getOBlocks(String[] msgParts) {
        if (msgParts == null || msgParts.length == 0) return new String[0];

        List<String> oBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;

        for (String segment : msgParts) {
            if (segment == null) continue;

            if (segment.startsWith("O|")) {
                // Save the previous block if any
                if (currentBlock != null) {
                    oBlocks.add(currentBlock.toString());
                }
                // Start a new block
                currentBlock = new StringBuilder(segment);
            } else if (currentBlock != null) {
                // Append to the current block
                currentBlock.append("\n").append(segment);
            }
        }

        // Add the last block if it exists
        if (currentBlock != null) {
            oBlocks.add(currentBlock.toString());
        }

        // Convert List<String> to String array
        return oBlocks.toArray(new String[0]);
    }
    
    public static String[] getPBlocks(String[] msgParts) {
        if (msgParts == null || msgParts.length == 0) return new String[0];

        List<String> pBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;

        for (String segment : msgParts) {
            if (segment == null) continue;

            if (segment.startsWith("P|")) {
                // Save the previous block if any
                if (currentBlock != null) {
                    pBlocks.add(currentBlock.toString());
                }
                // Start a new block
                currentBlock = new StringBuilder(segment);
            } else if (currentBlock != null) {
                // Append to the current block
                currentBlock.append("\n").append(segment);
            }
        }

        // Add the last block if it exists
        if (currentBlock != null) {
            pBlocks.add(currentBlock.toString());
        }

        // Convert List<String> to String array
        return pBlocks.toArray(new String[0]);
    }
    
    public static String[] getPIDBlocks(String[] msgParts) {
        if (msgParts == null || msgParts.length == 0) return new String[0];

        List<String> pidBlocks = new ArrayList<>();
        StringBuilder currentBlock = null;

        for (String segment : msgParts) {
            if (segment == null) continue;

            if (segment.startsWith("PID|")) {
                // Save the previous block if any
                if (currentBlock != null) {
                    pidBlocks.add(currentBlock.toString());
                }
                // Start a new block
                currentBlock = new StringBuilder(segment);
            } else if (currentBlock != null) {
                // Append to the current block
                currentBlock.append("\n").append(segment);
            }
        }

        // Add the last block if it exists
        if (currentBlock != null) {
            pidBlocks.add(currentBlock.toString());
        }

        // Convert List<String> to String array
        return pidBlocks.toArray(new String[0]);
    }

    public static void processASTMMessageHL7_Compact(String message,Boolean isCompact) throws IOException {
       if (isCompact){
            processASTMMessage(message);            
        }else{
            processHL7Message(message);  
        }
    }
    public static String[] removeNulls(String[] array) {
        return Arrays.stream(array)
                     .filter(Objects::nonNull)
                     .toArray(String[]::new);
    }
    public static void processASTMMessage(String message) throws IOException {

        try {
            String[] msgParts = message.trim().split("\\r");
            String[] resultBlocks = getRBlocks(msgParts);
            String[] patientBlocks = getPBlocks(msgParts);
            String[] firstRecord = msgParts[1].split("\\|");
            String recordType = firstRecord[0].trim();
            String PatientID = "";

            String assayName = "";
            int mID = 0;

            
            boolean flag = false;

            if (recordType.equalsIgnoreCase("Q")) {
                AddToDisplay.Display("\nIdentified as a query for alis! ", DisplayMessageType.INFORMATION);
                AddToDisplay.Display("\nSamples from ALIS Sent to IPU",DisplayMessageType.INFORMATION);
                return;
            } else {
               H2Connection h2Connection = new H2Connection();
            String resolvedMachineId = resolveConfiguredMachineIdText();
            if (resolvedMachineId.isBlank()) {
                AddToDisplay.Display("GENEXPERT machine id was not found while saving results.", DisplayMessageType.ERROR);
                return;
            }

            String facilityId = msgParts[0].split("\\|")[4].split("\\^")[0];
            String mappedFacilityId = h2Connection.isFacilitiesEnabled()
                    ? h2Connection.resolveFacilityIdForMappings(facilityId)
                    : "";
            refreshTestIdsForFacility(resolvedMachineId, mappedFacilityId);

            PatientID = patientBlocks[0].split("\\|")[4].replaceAll("\\s+","");
            AddToDisplay.Display("\nProcessing Results For! " + PatientID, DisplayMessageType.INFORMATION);
            assayName = resultBlocks[0].split("\\|")[10];
                List<String> mySearchableBlocks = new ArrayList<>();
                
                for (int i = 0; i < msgParts.length; i++) {
                if (msgParts[i].contains(assayName) && msgParts[i].startsWith("R|")) {
                    mySearchableBlocks.add(msgParts[i]);
                }
            }
                String[] mySearchableBlocks_SA= mySearchableBlocks.toArray(new String[0]);
               
                if (mySearchableBlocks_SA[0].contains("MTB-XDR")) {
                    
                     String param = "MTB-XDR RESULT";
                     String rawResult = "";
                    String[] rawResultArray = new String[mySearchableBlocks_SA.length];
                    h2Connection.saveMachineParameters(resolvedMachineId, param);
                    for (int i = 0; i < mySearchableBlocks_SA.length; i++) {
                        int resultFieldLength = mySearchableBlocks_SA[i].split("\\|")[3].length();
                        if (resultFieldLength>=2) {
                            rawResultArray[i] = mySearchableBlocks_SA[i].split("\\|")[2].split("\\^")[6] + " | " + mySearchableBlocks_SA[i].split("\\|")[3].split("\\^")[0];
                        }  
                    }
                    rawResult = String.join("\n", removeNulls(rawResultArray));
                    
                   mID = getMeasureID(param, mappedFacilityId, h2Connection.isFacilitiesEnabled());
                     if (mID > 0) {
                             
         
                            LocalDate local_date = LocalDate.now();
                            
                          if (H2Connection.saveOtherMachineResultWithoutParameter(param, String.valueOf(mID),rawResult,
                            local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                              flag = true;
                          }
                               
                        } else {
                               
           
                               LocalDate local_date = LocalDate.now();
                              if(H2Connection.saveOtherMachineResultWithoutParameter(param, param,rawResult,
                                           local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                  flag = true;
                              }
                              
                        }
                    
                } else {

                     for (int i = 0; i < mySearchableBlocks_SA.length; i++) {
                    String param = "";
                    String rawResult = "";
                    int resultFieldLength = mySearchableBlocks_SA[i].split("\\|")[3].length();
                        if (resultFieldLength>=2) {
                        rawResult = mySearchableBlocks_SA[i].split("\\|")[3].split("\\^")[0];
                         param = mySearchableBlocks_SA[i].split("\\|")[2].split("\\^")[3];
                        AddToDisplay.Display(PatientID + " : " + param +": " +rawResult,DisplayMessageType.ERROR);

                         h2Connection.saveMachineParameters(resolvedMachineId, param);
                          mID = getMeasureID(param, mappedFacilityId, h2Connection.isFacilitiesEnabled());
                       if (mID > 0) {
                               
           
                              LocalDate local_date = LocalDate.now();
                              
                            if (H2Connection.saveOtherMachineResultWithoutParameter(param, String.valueOf(mID),rawResult,
                              local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                flag = true;
                            }
                                 
                          } else {
             
                                 LocalDate local_date = LocalDate.now();
                                if(H2Connection.saveOtherMachineResultWithoutParameter(param, param,rawResult,
                                             local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                   flag = true;
                                }    
                          }
                    }
                    
                    
                }
            }
                
                
               AddToDisplay.Display("Finished Processing Results For ... " +  PatientID, DisplayMessageType.INFORMATION);

                
            }
        } catch (Exception ex) {
            saveUnprocessedResultForToday(message);
            AddToDisplay.Display("MyRBlocks Size ...... ... " + message, DisplayMessageType.TITLE);
        }
    }

     public static void processHL7Message(String message) throws IOException {

        try {
            String[] msgParts = message.trim().split("\\n");
            String[] resultBlocks = getOBXBlocks(msgParts);
            String[] patientBlocks = getPIDBlocks(msgParts);
            String[] firstRecord = msgParts[1].split("\\|");
            String recordType = firstRecord[0].trim();
            String PatientID = "";

            String assayName = "";
            int mID = 0;

            
            boolean flag = false;

            if (recordType.equalsIgnoreCase("Q")) {
                AddToDisplay.Display("\nIdentified as a query for alis! ", DisplayMessageType.INFORMATION);
                AddToDisplay.Display("\nSamples from ALIS Sent to IPU",DisplayMessageType.INFORMATION);
                return;
            } else {
               H2Connection h2Connection = new H2Connection();
            String resolvedMachineId = resolveConfiguredMachineIdText();
            if (resolvedMachineId.isBlank()) {
                AddToDisplay.Display("GENEXPERT machine id was not found while saving results.", DisplayMessageType.ERROR);
                return;
            }

            String facilityId = msgParts[0].split("\\|")[2].split("\\^")[0];
            String mappedFacilityId = h2Connection.isFacilitiesEnabled()
                    ? h2Connection.resolveFacilityIdForMappings(facilityId)
                    : "";
            refreshTestIdsForFacility(resolvedMachineId, mappedFacilityId);

            PatientID = patientBlocks[0].split("\\|")[3].replaceAll("\\s+","");
                        assayName = resultBlocks[0].split("\\|")[16].split("\\^")[1];
                        List<String> mySearchableBlocks = new ArrayList<>();
                        
                        for (int i = 0; i < msgParts.length; i++) {
                            if (msgParts[i].contains(assayName) && msgParts[i].startsWith("OBX|")) {
                                mySearchableBlocks.add(msgParts[i]);
                            }
                        }
                        String[] mySearchableBlocks_SA= mySearchableBlocks.toArray(new String[0]);
                        
                       if (mySearchableBlocks_SA[0].contains("MTB-XDR")) {
                            String param = "MTB-XDR RESULT";
                            String rawResult = "";
                            String[] rawResultArray = new String[mySearchableBlocks_SA.length];
                            h2Connection.saveMachineParameters(resolvedMachineId, param);
                            for (int i = 0; i < mySearchableBlocks_SA.length; i++) {
                                int resultFieldLength = mySearchableBlocks_SA[i].split("\\|")[5].length();
                                if (resultFieldLength>=2) {
                                    rawResultArray[i]= mySearchableBlocks_SA[i].split("\\|")[5].split("\\^")[0] ;
                                }  
                            }
                            
                            rawResult = String.join("\n", removeNulls(rawResultArray));
                            
                          mID = getMeasureID(param, mappedFacilityId, h2Connection.isFacilitiesEnabled());
                            if (mID > 0) {
                                    
                
                                   LocalDate local_date = LocalDate.now();
                                   
                                 if (H2Connection.saveOtherMachineResultWithoutParameter(param, String.valueOf(mID),rawResult,
                                   local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                     flag = true;
                                 }
                                      
                               } else {
                                      
                  
                                      LocalDate local_date = LocalDate.now();
                                     if (H2Connection.saveOtherMachineResultWithoutParameter(param, param,rawResult,
                                                  local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                         flag = true;
                                     }
                                 }
                          
                       }else{
                           
                        for (int i = 0; i < mySearchableBlocks_SA.length; i++) {
                            int resultFieldLength = mySearchableBlocks_SA[i].split("\\|")[5].length();
                            if (resultFieldLength>=2) {
                            String rawResult = "";
                            String param = "";
                            rawResult = mySearchableBlocks_SA[i].split("\\|")[5].split("\\^")[0];
                             param = mySearchableBlocks_SA[i].split("\\|")[4].split("\\&")[0];
                             h2Connection.saveMachineParameters(resolvedMachineId, param);
                              mID = getMeasureID(param, mappedFacilityId, h2Connection.isFacilitiesEnabled());
                           if (mID > 0) {
                            
                                  
                                  LocalDate local_date = LocalDate.now();
                                  
                                if (H2Connection.saveOtherMachineResultWithoutParameter(param, String.valueOf(mID),rawResult,
                                  local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                    flag = true;
                                }
                                     
                              } else {
                                     
        
                                     LocalDate local_date = LocalDate.now();
                                    if(H2Connection.saveOtherMachineResultWithoutParameter(param, param,rawResult,
                                                 local_date.toString(), resolvedMachineId, PatientID, "", "", "", "", facilityId)){
                                        flag = true;
                                    }    
                              }
                        }
                        }
                       
                   }
                             
                                AddToDisplay.Display("Finished Processing Results ... ", DisplayMessageType.INFORMATION);
               

                
            }
        } catch (Exception ex) {
            saveUnprocessedResultForToday(message);
            AddToDisplay.Display("MyRBlocks Size ...... ... " + message, DisplayMessageType.TITLE);
        }
    }

    public static synchronized void handleMessage(String message) {

        try {
            // ClientThread hands over an ASTM E1381 session one frame or control character at
            // a time; the pieces are gathered until the session ends (EOT) and then read whole.
            ASTMMsgs += message;
            char last = message.isEmpty() ? EOT : message.charAt(message.length() - 1);
            if (last == ENQ || last == STX || last == ETX || last == ETB) {
                return;
            }
            message = ASTMMsgs;
            ASTMMsgs = "";
            // Persist the raw payload immediately so no readings are lost before processing.
            saveIncomingMessage(message);
            processIncomingMessageWithAi(message);
        } catch (Exception ex) {
            AddToDisplay.Display("Processing Error Occured!" + ex.getMessage(), DisplayMessageType.ERROR);
            AddToDisplay.Display("Data format of Details received from Analyzer UNKNOWN", DisplayMessageType.ERROR);
            logger.PrintStackTrace(ex);
        }
    }

    public static synchronized void handleMessage(String message, Socket ignoredSocket) {
        handleMessage(message);
    }

    /**
     * Normalizes a GeneXpert/TBXpert payload and passes it directly to the
     * compact (ASTM) or HL7 parser. Payloads that fail to process are written
     * to the AnalyzerErrors log.
     */
    public static void processIncomingMessageImmediately(String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        Boolean compactFormat = TBXpertParser.isCompactFormat(message);
        String normalizedSegment;
        if (compactFormat) {
            GeneXpertResultProcessorCR processor = new GeneXpertResultProcessorCR();
            String normalizedSegmentInitial = processor.process(message);
            normalizedSegment = GeneXpertResultProcessorCR.keepFromLastRMarker(normalizedSegmentInitial);
        } else {
            GeneXpertResultProcessorOBX processor = new GeneXpertResultProcessorOBX();
            normalizedSegment = processor.process(message);
        }

        if (normalizedSegment == null || normalizedSegment.isBlank()) {
            return;
        }

        try {
            processASTMMessageHL7_Compact(normalizedSegment, compactFormat);
        } catch (Exception ex) {
            saveUnprocessedResultForToday(message);
            AddToDisplay.Display("Failed to process GENEXPERT incoming message immediately: " + ex.getMessage(), DisplayMessageType.ERROR);
            logger.PrintStackTrace(ex);
        }
    }

    /**
     * Processes incoming GeneXpert/MTB-RIF payloads through the AI-assisted
     * extraction layer and saves each final parameter value. Payloads that
     * yield no saved results are written to the AnalyzerErrors log.
     */
    public static int processIncomingMessageWithAi(String message) {
        if (message == null || message.isBlank()) {
            return 0;
        }

        try {
            List<AiGeneXpertResult> results = extractGeneXpertResultsWithAi(message);
            if (results.isEmpty()) {
                saveUnprocessedResultForToday(message);
                AddToDisplay.Display("AI GeneXpert processor found no final result rows.", DisplayMessageType.WARNING);
                return 0;
            }

            H2Connection h2Connection = new H2Connection();
            String resolvedMachineId = resolveConfiguredMachineIdText();
            if (resolvedMachineId.isBlank()) {
                saveUnprocessedResultForToday(message);
                AddToDisplay.Display("GENEXPERT machine id was not found while AI processor was saving results.", DisplayMessageType.ERROR);
                return 0;
            }

            boolean facilitiesEnabled = h2Connection.isFacilitiesEnabled();
            String lastMappedFacilityId = null;
            int savedResults = 0;
            Map<String, Boolean> seenResults = new LinkedHashMap<>();

            for (AiGeneXpertResult result : results) {
                if (result.patientId.isBlank()
                        || result.parameter.isBlank()
                        || (result.value.isBlank() && !isReportableEmptyGeneXpertAiParameter(result.parameter))) {
                    continue;
                }

                String mappedFacilityId = facilitiesEnabled
                        ? h2Connection.resolveFacilityIdForMappings(result.facilityId)
                        : "";
                if (!Objects.equals(lastMappedFacilityId, mappedFacilityId)) {
                    refreshTestIdsForFacility(resolvedMachineId, mappedFacilityId);
                    lastMappedFacilityId = mappedFacilityId;
                }

                h2Connection.saveMachineParameters(resolvedMachineId, result.parameter);
                int measureId = getMeasureID(result.parameter, mappedFacilityId, facilitiesEnabled);
                String measureOrParameterId = measureId > 0 ? String.valueOf(measureId) : result.parameter;
                String duplicateKey = buildAiGeneXpertDuplicateKey(
                        resolvedMachineId,
                        result.patientId,
                        result.parameter,
                        result.value,
                        result.facilityId
                );
                if (seenResults.putIfAbsent(duplicateKey, true) != null) {
                    AddToDisplay.Display(
                            "AI skipped duplicate GeneXpert result in incoming message: patient="
                                    + result.patientId + ", parameter=" + result.parameter,
                            0
                    );
                    continue;
                }
                if (h2Connection.isAiGeneXpertResultAlreadySaved(
                        resolvedMachineId,
                        result.patientId,
                        result.parameter,
                        result.value,
                        result.facilityId
                )) {
                    AddToDisplay.Display(
                            "AI skipped already saved GeneXpert result: patient="
                                    + result.patientId + ", parameter=" + result.parameter,
                            0
                    );
                    continue;
                }

                if (H2Connection.saveOtherMachineResultWithoutParameter(
                        result.parameter,
                        measureOrParameterId,
                        result.value,
                        LocalDate.now().toString(),
                        resolvedMachineId,
                        result.patientId,
                        "",
                        "FALSE",
                        "",
                        "",
                        result.facilityId
                )) {
                    savedResults++;
                    AddToDisplay.Display(
                            "AI saved GeneXpert result: patient=" + result.patientId
                                    + ", parameter=" + result.parameter
                                    + ", value=" + result.value,
                            0
                    );
                }
            }

            if (savedResults == 0) {
                saveUnprocessedResultForToday(message);
                AddToDisplay.Display("AI GeneXpert processor extracted rows but saved no results.", DisplayMessageType.WARNING);
                return 0;
            }

            AddToDisplay.Display("AI finished processing " + savedResults + " GeneXpert result(s).", DisplayMessageType.INFORMATION);
            return savedResults;
        } catch (Exception ex) {
            saveUnprocessedResultForToday(message);
            AddToDisplay.Display("AI GeneXpert processing failed: " + ex.getMessage(), DisplayMessageType.ERROR);
            logger.PrintStackTrace(ex);
            return 0;
        }
    }

    private static String buildAiGeneXpertDuplicateKey(
            String machineId,
            String patientId,
            String parameter,
            String value,
            String facilityId
    ) {
        return String.join(
                "|",
                normalizeAiDuplicatePart(machineId),
                normalizeAiDuplicatePart(patientId),
                normalizeAiDuplicatePart(parameter),
                normalizeAiDuplicatePart(value),
                normalizeAiDuplicatePart(facilityId)
        );
    }

    private static String normalizeAiDuplicatePart(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", "").toUpperCase();
    }

    private static List<AiGeneXpertResult> extractGeneXpertResultsWithAi(String message) {
        List<AiGeneXpertResult> modelResults = invokeGeneXpertPythonAiModel(message);
        if (!modelResults.isEmpty()) {
            AddToDisplay.Display("Python AI model extracted " + modelResults.size() + " GeneXpert result row(s).", DisplayMessageType.INFORMATION);
            return modelResults;
        }

        String normalized = normalizeGeneXpertAiMessageUsingImmediateProcessor(message);
        if (normalized.isBlank()) {
            return List.of();
        }
        if (normalized.contains("MSH|") && normalized.contains("OBX|")) {
            return extractGeneXpertHl7AiResults(normalized);
        }
        return extractGeneXpertAstmAiResults(normalized);
    }

    private static List<AiGeneXpertResult> invokeGeneXpertPythonAiModel(String message) {
        if (message == null || message.isBlank()) {
            return List.of();
        }

        Path projectRoot = Paths.get(System.getProperty("user.dir"));
        Path scriptPath = projectRoot.resolve("ai_model").resolve("predict_genexpert_astm.py");
        if (!Files.exists(scriptPath)) {
            AddToDisplay.Display("GeneXpert Python AI model script was not found: " + scriptPath, DisplayMessageType.WARNING);
            return List.of();
        }

        Path inputPath = null;
        Path outputPath = null;
        Path errorPath = null;
        try {
            inputPath = Files.createTempFile("genexpert-ai-input-", ".txt");
            outputPath = Files.createTempFile("genexpert-ai-output-", ".json");
            errorPath = Files.createTempFile("genexpert-ai-error-", ".log");
            Files.writeString(inputPath, message, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);

            String configuredPython = System.getProperty("analyzer.ai.python");
            if (configuredPython == null || configuredPython.isBlank()) {
                configuredPython = System.getenv("ANALYZER_AI_PYTHON");
            }

            List<String> pythonCommands = new ArrayList<>();
            if (configuredPython != null && !configuredPython.isBlank()) {
                pythonCommands.add(configuredPython.trim());
            }
            pythonCommands.add("python");
            pythonCommands.add("py");

            for (String pythonCommand : pythonCommands) {
                Files.writeString(outputPath, "", StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
                Files.writeString(errorPath, "", StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);

                ProcessBuilder processBuilder = new ProcessBuilder(
                        pythonCommand,
                        scriptPath.toString(),
                        "--file",
                        inputPath.toString(),
                        "--limit",
                        "0"
                );
                processBuilder.directory(projectRoot.toFile());
                processBuilder.redirectOutput(outputPath.toFile());
                processBuilder.redirectError(errorPath.toFile());

                Process process;
                try {
                    process = processBuilder.start();
                } catch (IOException ex) {
                    continue;
                }

                boolean finished = process.waitFor(GENEXPERT_AI_MODEL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    AddToDisplay.Display(
                            "GeneXpert Python AI model timed out after " + GENEXPERT_AI_MODEL_TIMEOUT_SECONDS + " seconds.",
                            2
                    );
                    return List.of();
                }

                String stderr = Files.readString(errorPath, StandardCharsets.UTF_8).trim();
                if (process.exitValue() != 0) {
                    AddToDisplay.Display("GeneXpert Python AI model failed with " + pythonCommand + ": " + stderr, DisplayMessageType.WARNING);
                    continue;
                }

                String stdout = Files.readString(outputPath, StandardCharsets.UTF_8).trim();
                return parseGeneXpertPythonAiModelResults(stdout);
            }
        } catch (Exception ex) {
            AddToDisplay.Display("GeneXpert Python AI model invocation failed: " + ex.getMessage(), DisplayMessageType.WARNING);
            logger.PrintStackTrace(ex);
        } finally {
            deleteTemporaryAiFile(inputPath);
            deleteTemporaryAiFile(outputPath);
            deleteTemporaryAiFile(errorPath);
        }
        return List.of();
    }

    private static List<AiGeneXpertResult> parseGeneXpertPythonAiModelResults(String stdout) {
        if (stdout == null || stdout.isBlank()) {
            return List.of();
        }

        JSONArray rows = new JSONArray(stdout);
        List<AiGeneXpertResult> results = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            String parameter = canonicalGeneXpertAiParameter(row.optString("parameter", ""));
            if (parameter.isBlank()) {
                parameter = row.optString("parameter", "").trim();
            }
            results.add(new AiGeneXpertResult(
                    row.optString("facility_id", ""),
                    row.optString("patient_id", ""),
                    parameter,
                    row.optString("value", "")
            ));
        }
        return results;
    }

    private static void deleteTemporaryAiFile(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Temporary file cleanup must not fail result processing.
        }
    }

    private static String normalizeGeneXpertAiMessageUsingImmediateProcessor(String message) {
        if (message == null || message.isBlank()) {
            return "";
        }

        Boolean compactFormat = TBXpertParser.isCompactFormat(message);
        String normalizedSegment;
        if (compactFormat) {
            GeneXpertResultProcessorCR processor = new GeneXpertResultProcessorCR();
            normalizedSegment = processor.process(message);
        } else {
            GeneXpertResultProcessorOBX processor = new GeneXpertResultProcessorOBX();
            normalizedSegment = processor.process(message);
        }

        if (normalizedSegment == null || normalizedSegment.isBlank()) {
            return "";
        }
        return normalizeGeneXpertAiMessage(normalizedSegment);
    }

    private static String normalizeGeneXpertAiMessage(String message) {
        String normalized = message
                .replaceAll("[\\u0017\\u0003][0-9A-Fa-f]{2}\\r?\\n?\\u0002\\d", "\n")
                .replace(String.valueOf(ENQ), "")
                .replace(String.valueOf(EOT), "")
                .replace(String.valueOf(NUL), "")
                .replace(String.valueOf(ETX), "")
                .replace(String.valueOf(ETB), "")
                .replace(String.valueOf(STX), "\n")
                .replace("\r\n", "\n")
                .replace('\r', '\n');

        StringBuilder cleaned = new StringBuilder();
        for (String originalLine : normalized.split("\\n")) {
            String line = originalLine.trim();
            if (line.isBlank() || line.startsWith("[") || line.startsWith("..........")) {
                continue;
            }
            line = line.replaceFirst("^\\d(?=(H|P|O|R|L|Q|C|MSH|PID|OBR|OBX)\\|)", "");
            line = repairRepeatedGeneXpertAiRecordMarker(line);

            int lastRMarker = line.lastIndexOf("R|");
            if (lastRMarker > line.indexOf("R|")
                    && line.indexOf("R|") >= 0
                    && looksLikeCompleteAstmRecordStart(line.substring(lastRMarker))) {
                line = line.substring(lastRMarker);
            }
            int lastObxMarker = line.lastIndexOf("OBX|");
            if (lastObxMarker > line.indexOf("OBX|")
                    && line.indexOf("OBX|") >= 0
                    && looksLikeCompleteHl7RecordStart(line.substring(lastObxMarker))) {
                line = line.substring(lastObxMarker);
            }

            if (cleaned.length() > 0) {
                cleaned.append('\n');
            }
            cleaned.append(line);
        }
        return mergeBrokenGeneXpertAiResultLines(cleaned.toString());
    }

    /**
     * Appends continuation lines that do not start a new record to the
     * preceding record, once a top-level R|1 or OBX|1 result has started.
     */
    private static String mergeBrokenGeneXpertAiResultLines(String text) {
        List<String> merged = new ArrayList<>();
        boolean resultStarted = false;

        for (String originalLine : text.split("\\n")) {
            String line = originalLine.trim();
            if (line.isBlank()) {
                continue;
            }

            boolean startsNewRecord = line.matches("^(H|P|O|R|L|Q|C|MSH|PID|OBR|OBX)\\|.*");
            if (line.startsWith("R|1|") || line.equals("R|1")
                    || line.startsWith("OBX|1|") || line.equals("OBX|1")) {
                resultStarted = true;
            }

            if (resultStarted && !startsNewRecord && !merged.isEmpty()) {
                int lastIndex = merged.size() - 1;
                merged.set(lastIndex, merged.get(lastIndex) + line);
            } else {
                merged.add(line);
            }
        }

        return String.join("\n", merged);
    }

    private static String repairRepeatedGeneXpertAiRecordMarker(String line) {
        if (line == null || line.isBlank()) {
            return "";
        }
        String repaired = line.replaceFirst("^R\\|(\\d+)R\\|\\1$", "R|$1");
        repaired = repaired.replaceFirst("^OBX\\|(\\d+)OBX\\|\\1$", "OBX|$1");
        return repaired;
    }

    private static boolean looksLikeCompleteAstmRecordStart(String line) {
        return line != null && line.matches("^R\\|\\d+\\|.*");
    }

    private static boolean looksLikeCompleteHl7RecordStart(String line) {
        return line != null && line.matches("^OBX\\|\\d+\\|.*");
    }

    private static List<AiGeneXpertResult> extractGeneXpertAstmAiResults(String normalized) {
        String[] lines = normalized.split("\\n");
        String facilityId = "";
        String patientId = "";
        List<String> resultLines = new ArrayList<>();

        for (String line : lines) {
            if (line.startsWith("H|") && facilityId.isBlank()) {
                facilityId = splitField(field(line, 4), "\\^", 0);
            } else if (line.startsWith("O|") && patientId.isBlank()) {
                patientId = field(line, 2).replaceAll("\\s+", "");
            } else if (line.startsWith("P|") && patientId.isBlank()) {
                patientId = field(line, 4).replaceAll("\\s+", "");
                if (patientId.isBlank()) {
                    patientId = field(line, 2).replaceAll("\\s+", "");
                }
            } else if (line.startsWith("R|") && isTopLevelAstmAiResult(line)) {
                resultLines.add(line);
            }
        }

        if (resultLines.isEmpty()) {
            return List.of();
        }

        boolean xdrResult = resultLines.stream().anyMatch(line -> line.contains("MTB-XDR"));
        List<AiGeneXpertResult> results = new ArrayList<>();
        if (xdrResult) {
            Map<String, String> xdrValues = new LinkedHashMap<>();
            for (String line : resultLines) {
                String parameter = astmAiParameter(line);
                String value = astmAiValue(line);
                if (!parameter.isBlank() && (!value.isBlank() || isReportableEmptyGeneXpertAiParameter(parameter))) {
                    xdrValues.put(parameter, value);
                }
            }
            List<String> joinedXdrValues = new ArrayList<>();
            for (Map.Entry<String, String> entry : xdrValues.entrySet()) {
                joinedXdrValues.add(formatXdrAiValue(entry.getKey(), entry.getValue()));
            }
            if (!joinedXdrValues.isEmpty()) {
                results.add(new AiGeneXpertResult(
                        facilityId,
                        patientId,
                        "MTB-XDR RESULT",
                        String.join("\n", joinedXdrValues)
                ));
            }
            return results;
        }

        boolean tbResult = isTbGeneXpertAiResultFromLines(resultLines);
        Map<String, String> resultValues = new LinkedHashMap<>();
        for (String line : resultLines) {
            String parameter = astmAiParameter(line);
            String value = astmAiValue(line);
            if (!parameter.isBlank() && (!value.isBlank() || isReportableEmptyGeneXpertAiParameter(parameter))) {
                resultValues.put(parameter, value);
            }
        }
        if (tbResult) {
            ensureExpectedNonXdrGeneXpertAiParameters(resultValues);
        }
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            results.add(new AiGeneXpertResult(facilityId, patientId, entry.getKey(), entry.getValue()));
        }
        return results;
    }

    private static List<AiGeneXpertResult> extractGeneXpertHl7AiResults(String normalized) {
        String[] lines = normalized.split("\\n");
        String facilityId = "";
        String patientId = "";
        List<AiGeneXpertResult> results = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("MSH|") && facilityId.isBlank()) {
                facilityId = splitField(field(line, 2), "\\^", 0);
            } else if (line.startsWith("PID|") && patientId.isBlank()) {
                patientId = field(line, 3).replaceAll("\\s+", "");
            }
        }
        Map<String, String> resultValues = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.startsWith("OBX|") && isTopLevelHl7AiResult(line)) {
                String parameter = hl7AiParameter(line);
                String value = splitField(field(line, 5), "\\^", 0);
                if (!parameter.isBlank() && (!value.isBlank() || isReportableEmptyGeneXpertAiParameter(parameter))) {
                    resultValues.put(parameter, value);
                }
            }
        }
        if (isTbGeneXpertAiResultFromLines(List.of(lines))) {
            ensureExpectedNonXdrGeneXpertAiParameters(resultValues);
        }
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            results.add(new AiGeneXpertResult(facilityId, patientId, entry.getKey(), entry.getValue()));
        }
        return results;
    }

    private static boolean isTopLevelHl7AiResult(String line) {
        return !splitField(field(line, 3), "&", 2).isBlank();
    }

    private static String hl7AiParameter(String line) {
        String parameter = splitField(field(line, 4), "&", 0);
        if (parameter.isBlank()) {
            parameter = splitField(field(line, 4), "&", 1);
        }
        if (parameter.isBlank()) {
            parameter = splitField(field(line, 3), "&", 1);
        }
        return canonicalGeneXpertAiParameter(parameter);
    }

    private static boolean isTbGeneXpertAiResultFromLines(List<String> lines) {
        for (String line : lines) {
            String normalized = line == null
                    ? ""
                    : line.toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (normalized.contains("MTBRIF")
                    || normalized.contains("XPERTMTB")
                    || normalized.contains("MTBXDR")
                    || normalized.contains("RIFRESISTANCE")
                    || normalized.contains("MTBTRACE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a parameter is still reported when its value is empty:
     * MTB, RIF Resistance, MTB Trace, Low INH Resistance and Low FLQ Resistance.
     */
    private static boolean isReportableEmptyGeneXpertAiParameter(String parameter) {
        String canonicalParameter = canonicalGeneXpertAiParameter(parameter);
        return isExpectedNonXdrGeneXpertAiParameter(canonicalParameter)
                || "Low INH Resistance".equalsIgnoreCase(canonicalParameter)
                || "Low FLQ Resistance".equalsIgnoreCase(canonicalParameter);
    }

    private static void ensureExpectedNonXdrGeneXpertAiParameters(Map<String, String> resultValues) {
        Map<String, String> currentValues = new LinkedHashMap<>(resultValues);
        resultValues.clear();
        resultValues.put("MTB", currentValues.getOrDefault("MTB", ""));
        resultValues.put("RIF Resistance", currentValues.getOrDefault("RIF Resistance", ""));
        resultValues.put("MTB Trace", currentValues.getOrDefault("MTB Trace", ""));
        for (Map.Entry<String, String> entry : currentValues.entrySet()) {
            resultValues.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    private static boolean isExpectedNonXdrGeneXpertAiParameter(String parameter) {
        String canonicalParameter = canonicalGeneXpertAiParameter(parameter);
        return "MTB".equalsIgnoreCase(canonicalParameter)
                || "RIF Resistance".equalsIgnoreCase(canonicalParameter)
                || "MTB Trace".equalsIgnoreCase(canonicalParameter);
    }

    private static boolean isTopLevelAstmAiResult(String line) {
        return !splitField(field(line, 2), "\\^", 4).isBlank();
    }

    private static String astmAiParameter(String line) {
        String parameter = splitField(field(line, 2), "\\^", 6);
        if (parameter.isBlank()) {
            parameter = splitField(field(line, 2), "\\^", 3);
        }
        return canonicalGeneXpertAiParameter(parameter);
    }

    private static String canonicalGeneXpertAiParameter(String parameter) {
        String value = parameter == null ? "" : parameter.trim();
        if (value.isBlank()) {
            return "";
        }

        String normalized = value.toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (normalized.startsWith("RPOB")
                || normalized.startsWith("IS1081IS6110")
                || normalized.equals("SPC")
                || normalized.equals("SAC")
                || normalized.equals("CT")
                || normalized.equals("ENDPT")) {
            return "";
        }
        if (normalized.startsWith("MTBTRACE")) {
            return "MTB Trace";
        }
        if (normalized.startsWith("MTBXDRRESULT")) {
            return "MTB-XDR RESULT";
        }
        if (normalized.equals("LOG")) {
            return "LOG";
        }
        if (normalized.startsWith("HIV1VLXC")) {
            return "HIV-1 VL XC";
        }
        if (normalized.startsWith("HIV1VIRALLOADXC")) {
            return "HIV-1 VL XC";
        }
        if (normalized.startsWith("HPV1645") || normalized.startsWith("HPV16")) {
            return "HPV 16";
        }
        if (normalized.startsWith("HPV1845")) {
            return "HPV 18_45";
        }
        if (normalized.startsWith("OTHERHRHPV")) {
            return "OTHER HR HPV";
        }
        if (normalized.startsWith("INVALID")) {
            return "INVALID";
        }
        if (normalized.startsWith("LOWINHRESISTA")) {
            return "Low INH Resistance";
        }
        if (normalized.startsWith("INHRESISTANCE")) {
            return "INH Resistance";
        }
        if (normalized.startsWith("RIFRESISTANCE")) {
            return "RIF Resistance";
        }
        if (normalized.startsWith("LOWFLQRESISTA")) {
            return "Low FLQ Resistance";
        }
        if (normalized.startsWith("FLQRESISTANCE")) {
            return "FLQ Resistance";
        }
        if (normalized.startsWith("AMKRESISTANCE")) {
            return "AMK Resistance";
        }
        if (normalized.startsWith("KANRESISTANCE")) {
            return "KAN Resistance";
        }
        if (normalized.startsWith("CAPRESISTA")) {
            return "CAP Resistance";
        }
        if (normalized.startsWith("ETHRESISTA")) {
            return "ETH Resistance";
        }
        if (normalized.startsWith("MTB")) {
            return "MTB";
        }
        return value;
    }

    private static String astmAiValue(String line) {
        return splitField(field(line, 3), "\\^", 0);
    }

    private static String formatXdrAiValue(String parameter, String value) {
        if (parameter.isBlank()) {
            return value;
        }
        return parameter + " | " + value;
    }

    private static String field(String line, int index) {
        String[] parts = line.split("\\|", -1);
        return index < parts.length ? parts[index].trim() : "";
    }

    private static String splitField(String text, String delimiterRegex, int index) {
        String[] parts = text.split(delimiterRegex, -1);
        return index < parts.length ? parts[index].trim() : "";
    }

    private static final class AiGeneXpertResult {

        private final String facilityId;
        private final String patientId;
        private final String parameter;
        private final String value;

        private AiGeneXpertResult(String facilityId, String patientId, String parameter, String value) {
            this.facilityId = facilityId == null ? "" : facilityId.trim();
            this.patientId = patientId == null ? "" : patientId.trim();
            this.parameter = parameter == null ? "" : parameter.trim();
            this.value = value == null ? "" : value.trim();
        }
    }

    private static Integer resolveConfiguredMachineId() {
        H2Connection h2Connection = new H2Connection();
        List<Machines> machines = h2Connection.returnMachinesList();
        if (machines == null || machines.isEmpty()) {
            return machineId;
        }

        for (Machines machine : machines) {
            if (machine == null || machine.getMachineId() == null || machine.getMachineId().isBlank()) {
                continue;
            }

            String machineName = machine.getMachineName() == null
                    ? ""
                    : machine.getMachineName().replaceAll("\\s+", "");
            if (machineName.toUpperCase().contains("GENEXPERT")) {
                try {
                    return Integer.valueOf(machine.getMachineId().trim());
                } catch (NumberFormatException ignored) {
                    return machineId;
                }
            }
        }
        return machineId;
    }

    private static String resolveConfiguredMachineIdText() {
        Integer configuredMachineId = resolveConfiguredMachineId();
        if (configuredMachineId != null) {
            machineId = configuredMachineId;
            return String.valueOf(configuredMachineId);
        }
        return machineId == null ? "" : String.valueOf(machineId);
    }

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
                String[] parts = msg.split("\r");
                if (parts.length > 1) {
                    if (parts[1].startsWith("Q|")) {
                        type = MSGTYPE.QUERY;
                    } else if (parts[1].startsWith("P|")) {
                        type = MSGTYPE.RESULTS;
                    } else {
                        type = MSGTYPE.UNKNOWN;
                    }
                }
        }
        return type;
    }

    private void setTestIDs(Integer machineId) {
        setTestIDs(machineId, "");
    }

    private void setTestIDs(Integer machineId, String facilityId) {
        JSONArray myMappings;
        H2Connection h2Connection = new H2Connection();
        myMappings = h2Connection.returnMachineMappings(String.valueOf(machineId), facilityId);
        testIDs.clear();
        myMappings.forEach(myMapping -> {

            JSONObject mapping = (JSONObject) myMapping;
            String systemCode = mapping.optString("system_code", "").trim();
            String parameterName = mapping.optString("parameter_name", "").trim();
            String lookupKey = !systemCode.isBlank() ? systemCode : parameterName;
            String measureId = mapping.optString("parameter_id", "0").trim();
            String mappedFacilityId = mapping.optString("facility_id", "").trim();
            
            if (!lookupKey.isBlank() && !measureId.isBlank()) {
                testIDs.add(lookupKey + ";" + measureId + ";" + mappedFacilityId);
            }

        });

    }

    private static void refreshTestIdsForFacility(String resolvedMachineId, String facilityId) {
        if (resolvedMachineId == null || resolvedMachineId.isBlank()) {
            return;
        }
        try {
            Integer parsedMachineId = Integer.valueOf(resolvedMachineId.trim());
            GeneXpert helper = new GeneXpert();
            helper.setTestIDs(parsedMachineId, facilityId);
        } catch (NumberFormatException ex) {
            AddToDisplay.Display("Invalid GENEXPERT machine id while refreshing test mappings: " + resolvedMachineId, DisplayMessageType.ERROR);
        }
    }

    private static String getSpecimenFilter(int whichdata) {
        //Get Specimen filter
        String data = "";
        xmlparser p = new xmlparser("configs/SYSMEX/SYSMEXXS1000i.xml");
        try {
            
            data = p.getMicros60Filter(whichdata);
        } catch (Exception ex) {
            Logger.getLogger(SYSMEXXS1000i.class.getName()).log(Level.SEVERE, null, ex);
            logger.PrintStackTrace(ex);
            AddToDisplay.Display(ex.getMessage(), DisplayMessageType.ERROR);
        }
        return data;
    }

    private static int getMeasureID(String equipmentID) {
        return getMeasureID(equipmentID, "", false);
    }

    private static int getMeasureID(String equipmentID, String facilityId) {
        return getMeasureID(equipmentID, facilityId, false);
    }

    private static int getMeasureID(String equipmentID, String facilityId, boolean facilitiesEnabled) {
        String normalizedEquipmentId = equipmentID == null ? "" : equipmentID.trim();
        String normalizedFacilityId = facilityId == null ? "" : facilityId.trim();
        int fallbackMeasureId = 0;
        for (String testIdMapping : testIDs) {
            String[] parts = testIdMapping.split(";", 3);
            String mappedEquipmentId = parts.length > 0 ? parts[0].trim() : "";
            String mappedMeasureId = parts.length > 1 ? parts[1].trim() : "0";
            String mappedFacilityId = parts.length > 2 ? parts[2].trim() : "";

            if (!mappedEquipmentId.equalsIgnoreCase(normalizedEquipmentId)) {
                continue;
            }

            if (facilitiesEnabled) {
                if (mappedFacilityId.equalsIgnoreCase(normalizedFacilityId)) {
                    return Integer.parseInt(mappedMeasureId);
                }
                continue;
            }

            if (mappedFacilityId.isBlank()) {
                fallbackMeasureId = Integer.parseInt(mappedMeasureId);
                continue;
            }

            if (normalizedFacilityId.isBlank() || mappedFacilityId.equalsIgnoreCase(normalizedFacilityId)) {
                return Integer.parseInt(mappedMeasureId);
            }
        }
        return fallbackMeasureId;
    }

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

    private static boolean SaveResults(String barcode, int MeasureID, float value) {
        boolean flag = false;
        String testtypeid = getSpecimenFilter(1);
        if ("1".equals(blis.saveResults(barcode, MeasureID, value, testtypeid, "sysmexXS-1000i"))) {
            flag = true;
        }
        return flag;
    }

    private static synchronized void saveIncomingMessage(String message) {
        saveNewResultForToday(message);
    }

    /**
     * On startup only makes sure the AnalyzerResults directory exists; saved
     * raw files are not reprocessed.
     */
    public static synchronized void bootstrapSavedRawFileProcessingOnStartup() {
        try {
            Files.createDirectories(getResultsDirectory());
        } catch (IOException ex) {
            logger.Logger("Failed to initialize GeneXpert AnalyzerResults directory: " + ex.getMessage());
        }
    }

    public static synchronized void saveUnprocessedResultForToday(String text) {
        if (text == null) {
            return;
        }
        Path logFile = getIncomingMessageLogFileError();
        StringBuilder entry = new StringBuilder();
        entry.append(UNPROCESSED_RESULT_SEPARATOR).append(System.lineSeparator());
        entry.append(text).append(System.lineSeparator()).append(System.lineSeparator());
        try {
            Path parent = logFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(logFile, entry.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            logger.Logger("Failed to save GeneXpert handleMessage payload: " + ex.getMessage());
        }
    }
    
    public static synchronized void saveNewResultForTodayGNXP(String text) {
        if (text == null) {
            return;
        }
        Path logFile = getIncomingMessageLogFile();
        StringBuilder entry = new StringBuilder();
        entry.append(NEW_RESULT_SEPARATOR).append(System.lineSeparator());
        entry.append(text).append(System.lineSeparator()).append(System.lineSeparator());
        try {
            Path parent = logFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(logFile, entry.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            logger.Logger("Failed to save GeneXpert handleMessage payload: " + ex.getMessage());
        }
    }
  public static synchronized void saveNewResultForToday(String text) {
        if (text == null) {
            return;
        }
        Path logFile = getIncomingMessageLogFileGNXP();
        StringBuilder entry = new StringBuilder();
        entry.append(NEW_RESULT_SEPARATOR).append(System.lineSeparator());
        entry.append(text).append(System.lineSeparator()).append(System.lineSeparator());
        try {
            Path parent = logFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(logFile, entry.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            logger.Logger("Failed to save GeneXpert handleMessage payload: " + ex.getMessage());
        }
    }

    private static Path getIncomingMessageLogFile() {
        return getResultsDirectory().resolve(getDailyFileNameGNXP(LocalDate.now()));
    }
    
        private static Path getIncomingMessageLogFileError() {
        return getResultsDirectoryError().resolve(getDailyErrorFileName(LocalDate.now()));
    }
    
      private static Path getIncomingMessageLogFileGNXP() {
        return getResultsDirectory().resolve(getDailyFileNameGNXP(LocalDate.now()));
    }

    private static Path getResultsDirectory() {
        return Paths.get(System.getProperty("user.dir"), RAW_MESSAGE_RESULTS_FOLDER);
    }
    
         private static Path getResultsDirectoryError() {
        return Paths.get(System.getProperty("user.dir"), RAW_MESSAGE_RESULTS_FOLDER_ERROR);
    }

    private static String getDailyErrorFileName(LocalDate date) {
        return RAW_MESSAGE_LOG_PREFIX_ERROR + date + RAW_MESSAGE_LOG_EXTENSION;
    }
    
    private static String getDailyFileNameGNXP(LocalDate date) {
        return RAW_MESSAGE_LOG_PREFIX + date + RAW_MESSAGE_LOG_EXTENSION;
    }

    public Integer getMachineId() {
        return machineId;
    }

    public void setMachineId(Integer machineId) {
        GeneXpert.machineId = machineId;
    }
}
