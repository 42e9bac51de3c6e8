package utilities;

import TCPIP.GeneXpert;
import TCPIP.GeneXpertResultProcessor;
import TCPIP.GeneXpertResultProcessorOBX;
import TCPIP.TBXpertParser;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.util.Terser;

import dbConnection.H2Connection;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import log.AddToDisplay;
import log.DisplayMessageType;

import org.json.JSONObject;

public class FileMgt {

    private static final String COUNTER_FILE = "file_read_counter.txt";
    private static final String FILE_MONITOR_STATE_FILE = "file_read_state.dat";
    private static final String HUMASTAR_SEGMENT_STATE_FILE = "humastar_output_segment_state.dat";

    private static final String GENEXPERT_NEW_RESULT_STATE_FILE = "genexpert_new_result_segment_state.dat";
  
    public File searchFile(String folderPath,String searchPattern){
    
        String returnPath= "";
         

        List<String> foundFiles = searchFilesWithWildcard(folderPath, searchPattern);

        if (foundFiles.isEmpty()) {
             returnPath = null;
            System.out.println("No files found matching pattern '" + searchPattern + "'");
        } else {
            System.out.println("Found " + foundFiles.size() + " files:");
            for (String filePath : foundFiles) {
                System.out.println(filePath);
                returnPath=filePath;
            } 
        }
        
         File    file = returnPath == null ? null : new File(returnPath);
       return file; 
    }
       public String truncateAfter(String input, String delimiter) {
        int index = input.indexOf(delimiter);

        return index >= 0 ? input.substring(0, index) : input;
    }
    
    public static void removeLinesStartingWith(List<String> lines, String prefix) {
        if (lines == null || prefix == null) return;
        
        Iterator<String> iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line != null && line.startsWith(prefix)) {
                iterator.remove();
            }
        }
    }
    
    
    public List<String> filterLinesNotStartingWith(List<String> lines, String prefix) {
         
         
          
        if (lines == null) return new ArrayList<>();
        if (prefix == null) return new ArrayList<>(lines);
        
         return lines.stream()
                .filter(line -> line == null || !line.startsWith(prefix))
                .collect(Collectors.toList());
        
    }
    public  String[] processOBRmessage(String message)
    {
                              
                              String msgParts_n[] = message.split("\\|");
                              
                              return msgParts_n;
    }
    
    public  String[] processOBXmessage(String message)
    {
                             
                              String msgParts_n[] = message.split("\\|");
                              
                              return msgParts_n;
    }
    
    public  void processHL7message(String message,String machineId)
    
    {
                              try {
                              
                              
                              String msgParts_n[] = message.split("\r");
                              String patientId = "";
                              
                              
                              
                              String[]machineOBR= processOBRmessage(msgParts_n[3]);
                              
                              patientId = machineOBR[3];
                              for (int i=0;i<msgParts_n.length;i++)
                              {
                                  String test_code = "";
                                  String result = "";
                                  if(msgParts_n[i].startsWith("OBX")){
                                  String[] maintestCode = processOBXmessage(msgParts_n[i])[3].split("\\^");
                                   test_code = maintestCode[1];
                                   result = processOBXmessage(msgParts_n[i])[5];
                                 
                                 LocalDate local_date = LocalDate.now();

                               H2Connection h2Connection = new H2Connection() ;
                                h2Connection.saveOtherMachineResult(test_code,test_code,result,local_date.toString(),String.valueOf (machineId),patientId,"","TRUE");
                                }
                              }
                              }
                              catch (Exception ex)
                              {
                                  AddToDisplay.Display("Error Processing HL7 .... "+ex.getMessage(), 0 );
                              }
    }
    
    
     
    
    private static void processOBR(String segment) {
        String[] fields = segment.split("\\|", -1);
        System.out.println("OBR Segment:");
        System.out.println("Placer Order Number: " + fields[2]);
        if (fields.length > 4) {
            String[] testFields = fields[4].split("\\^");
            System.out.println("Test: " + testFields[0] + " - " + testFields[1]);
        }
    }

    private static void processOBX(String segment) {
        String[] fields = segment.split("\\|", -1);
        if (fields.length > 5 && fields[2].equals("NM")) {
            System.out.println("OBX Segment (Numeric Result):");
            String[] testFields = fields[3].split("\\^");
            System.out.println("  Test: " + testFields[0] + " - " + testFields[1]);
            System.out.println("  Value: " + fields[5]);
            System.out.println("  Units: " + fields[6]);
            System.out.println("  Result Status: " + fields[11]);
        }
    }

    private static void processPID(String segment) {
        String[] fields = segment.split("\\|", -1);
        System.out.println("PID Segment:");
        if (fields.length > 5) {
            String[] patientNameFields = fields[5].split("\\^");
            System.out.println("Patient Name: " + String.join(" ", patientNameFields));
        }
        if (fields.length > 7) {
            System.out.println("Date of Birth: " + fields[7]);
        }
        if (fields.length > 8) {
            System.out.println("Sex: " + fields[8]);
        }
    }

    private static void processMSH(String segment) {
        String[] fields = segment.split("\\|", -1);
        System.out.println("MSH Segment:");
        System.out.println("Sending Application: " + fields[2]);
        System.out.println("Message Type: " + fields[8]);
        System.out.println("Message Control ID: " + fields[9]);
        System.out.println("Processing ID: " + fields[10]);
        System.out.println("Version: " + fields[11]);
        System.out.println("Timestamp: " + fields[6]);
    }

    private  void processMSHList(List<String> segment,String machineId) {
       String myGottenPid ="";
       String myGottenPid_x ="";
        
        List<String> mySegment = new ArrayList<>();
       for (String lines : segment) {
	   if(lines.startsWith("SPM")){
	  myGottenPid = getStringBetweenNthPipes(lines, 2);

           myGottenPid_x = normalizePatientId(truncateAfter(myGottenPid,"&"));

	   }else if(lines.startsWith("OBX|1|NM")){
            mySegment.add(lines);}
        }
    for (String obxLine : mySegment){

        readLine(obxLine, myGottenPid_x, machineId);
    }
    }

    public static String removeLeadingSpacesRegex(String input) {
    if (input == null) {
        return null;
    }
    return input.replaceAll("^\\s+", "");
}

    private static String normalizePatientId(String patientId) {
        return normalizePatientId(patientId, true);
    }

    private static String normalizePatientId(String patientId, boolean removeSpaces) {
        if (patientId == null) {
            return "";
        }

        String normalizedPatientId = patientId.trim();
        if (removeSpaces) {
            return normalizedPatientId.replaceAll("\\s+", "");
        }
        return normalizedPatientId;
    }

    private static String normalizeCobasC311PatientId(String patientId) {
        if (patientId == null) {
            return "";
        }

        return patientId;
    }
    
     private void processPastmList(List<String> segment,String machineId) {
       String myGottenPid ="";
       String myGottenPid_x ="";
      
        
        List<String> mySegment = new ArrayList<>();
       for (String rawLine : segment) {

           String lines = removeLeadingSpacesRegex(rawLine);
	   if(lines.startsWith("P|")){
	  myGottenPid = getStringBetweenNthPipes(lines, 3);

           myGottenPid_x = normalizePatientId(myGottenPid);

	   }else if(lines.startsWith("R|")){
            mySegment.add(lines);}
        }
    for (String resultLine : mySegment){

       readASTMLine(resultLine,myGottenPid_x,machineId);
    }
    }

    private  void processPastmList_c311(List<String> segment,String machineId) {
       String myGottenPid ="";
       String myGottenPid_x ="";

        List<String> mySegment = new ArrayList<>();
       for (String rawLine : segment) {

           String lines = removeLeadingSpacesRegex(rawLine);
           if(lines.startsWith("O|")){
	  	myGottenPid = getStringBetweenNthPipes(lines, 2).split("\\^")[1];
                myGottenPid_x = normalizeCobasC311PatientId(myGottenPid);
	   }else if(lines.startsWith("R|")){
            mySegment.add(lines);}
        }

		for (String resultLine : mySegment){
			readLineASTM(
				resultLine,
				myGottenPid_x,
				machineId,
				false);
		}
    }

    private static void processHL7Message(String message) {
        String[] segments = message.split("\n");
        for (String segment : segments) {
            String segmentType = segment.substring(0, 3);
            switch (segmentType) {
                case "MSH":
                    processMSH(segment);
                    break;
                case "PID":
                    processPID(segment);
                    break;
                case "OBR":
                    processOBR(segment);
                    break;
                case "OBX":
                    processOBX(segment);
                    break;
                case "SPM":
                    processSPM(segment);
                    break;
                case "QPD":
                    processQPD(segment);
                    break;
            }
        }
    }

    private static void processSPM(String segment) {
        String[] fields = segment.split("\\|", -1);
        System.out.println("SPM Segment:");
        System.out.println("Specimen ID: " + fields[2]);
        if (fields.length > 4) {
            String[] specimenFields = fields[4].split("\\^");
            System.out.println("Specimen Type: " + specimenFields[0] + " - " + specimenFields[1]);
        }
        if (fields.length > 18) {
            String[] patientNameFields = fields[18].split("\\^");
            System.out.println("Patient Name: " + String.join(" ", patientNameFields));
        }
    }

    private static void processQPD(String segment) {
        String[] fields = segment.split("\\|", -1);
        System.out.println("QPD Segment:");
        System.out.println("Query Name: " + fields[1]);
        System.out.println("Query Tag: " + fields[2]);
        System.out.println("Patient ID: " + fields[3]);
        System.out.println("Specimen ID: " + fields[4]);
    }
          private static final DateTimeFormatter FILE_MONITOR_TIME_FORMATTER =
                  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

          private static final String GENEXPERT_NEW_RESULT_SEPARATOR =
                  "..........NewResult............";
          private static final long GENEXPERT_FILE_READY_TIMEOUT_MS = 30000L;
          private static final long GENEXPERT_FILE_READY_POLL_MS = 500L;
          private static final int GENEXPERT_FILE_READY_STABLE_POLLS = 2;
          

         


        
        private static final Map<String, AtomicInteger> fileReadCounts = new HashMap<>();
    

       public File getUpdatedUnreadFile(String directoryPath) {
        File directory = new File(directoryPath);

        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("Invalid directory path: " + directoryPath);
            return null;
        }

        File[] files = directory.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }

        Map<String, Long> readState = loadFileReadState();

        return Arrays.stream(files)
                .filter(file -> hasFileBeenUpdatedSinceLastRead(file, readState))
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
    }

    public boolean hasUpdatedOrModifiedFile(String directoryPath) {
        return getUpdatedUnreadFile(directoryPath) != null;
    }

        public File getNextPendingCobasC311File(String directoryPath) {
        File directory = new File(directoryPath);

        if (!directory.exists() || !directory.isDirectory()) {
            return null;
        }

        File[] files = directory.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }

        File newestFile = Arrays.stream(files)
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
        if (newestFile == null) {
            return null;
        }

        Map<String, Long> readState = loadFileReadState();
        if (DailyCountFileHandler_c311.hasStoredCount(newestFile.toPath())
                && !hasFileBeenUpdatedSinceLastRead(newestFile, readState)) {
            return null;
        }

        return newestFile;
    }

      public File getNextPendingGenexpertFile(String directoryPath) {
        File directory = new File(directoryPath);

        if (!directory.exists() || !directory.isDirectory()) {
            return null;
        }

        File[] files = directory.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }

        Map<String, Long> readState = loadFileReadState();
        Map<String, Integer> segmentState = loadGenexpertNewResultSegmentState();

        List<File> neverProcessedFiles = Arrays.stream(files)
                .filter(file -> !segmentState.containsKey(file.getAbsolutePath()))
                .sorted(Comparator.comparingLong(File::lastModified))
                .toList();
        if (!neverProcessedFiles.isEmpty()) {
            return neverProcessedFiles.get(0);
        }

        return Arrays.stream(files)
                .filter(file -> hasFileBeenUpdatedSinceLastRead(file, readState)
                        || hasPendingGenexpertSegments(file))
                .sorted(Comparator.comparingLong(File::lastModified))
                .findFirst()
                .orElse(null);
    }

    public boolean hasPendingGenexpertFile(String directoryPath) {
        return getNextPendingGenexpertFile(directoryPath) != null;
    }

    public boolean isUpdatedUnreadFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        Map<String, Long> readState = loadFileReadState();
        return hasFileBeenUpdatedSinceLastRead(file, readState);
    }

    public boolean wasFilePreviouslyChecked(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        Map<String, Long> readState = loadFileReadState();
        return readState.containsKey(file.getAbsolutePath());
    }

    public File getUpdatedUnreadFileFromOutputWorklist(String analyzerFolderPath) {
        if (!isValidDirectoryPath(analyzerFolderPath)) {
            return null;
        }

        File configuredFolder = new File(analyzerFolderPath);
        File parentFolder = configuredFolder.getParentFile();
        if (parentFolder == null) {
            return null;
        }

        File outputWorklistFolder = new File(parentFolder, "Output Worklist");
        if (!outputWorklistFolder.exists() || !outputWorklistFolder.isDirectory()) {
            return null;
        }

        return getUpdatedUnreadFile(outputWorklistFolder.getAbsolutePath());
    }

    public boolean hasUpdatedOrModifiedFileFromOutputWorklist(String analyzerFolderPath) {
        return getUpdatedUnreadFileFromOutputWorklist(analyzerFolderPath) != null;
    }

    private boolean hasFileBeenUpdatedSinceLastRead(File file, Map<String, Long> readState) {
        long lastReadModifiedTime = readState.getOrDefault(file.getAbsolutePath(), -1L);
        return file.lastModified() > lastReadModifiedTime;
    }

    private Map<String, Long> loadFileReadState() {
        Map<String, Long> readState = new HashMap<>();
        Path stateFile = Paths.get(FILE_MONITOR_STATE_FILE);

        if (!Files.exists(stateFile)) {
            return readState;
        }

        try {
            List<String> lines = Files.readAllLines(stateFile);
            for (String line : lines) {
                String[] parts = line.split("\\t", 3);
                if (parts.length >= 2) {
                    readState.put(parts[0], Long.parseLong(parts[1]));
                }
            }
        } catch (Exception ex) {
            System.err.println("Error reading file monitor state: " + ex.getMessage());
        }

        return readState;
    }

    private Map<String, Integer> loadHumastarSegmentState() {
        Map<String, Integer> segmentState = new HashMap<>();
        Path stateFile = Paths.get(HUMASTAR_SEGMENT_STATE_FILE);

        if (!Files.exists(stateFile)) {
            return segmentState;
        }

        try {
            List<String> lines = Files.readAllLines(stateFile);
            for (String line : lines) {
                String[] parts = line.split("\\t", 3);
                if (parts.length >= 2) {
                    segmentState.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } catch (Exception ex) {
            System.err.println("Error reading Humastar segment state: " + ex.getMessage());
        }

        return segmentState;
    }

    private void saveHumastarSegmentState(File file, int processedSegments) {
        if (file == null) {
            return;
        }

        Map<String, Integer> segmentState = loadHumastarSegmentState();
        segmentState.put(file.getAbsolutePath(), processedSegments);

        List<String> lines = new ArrayList<>();
        segmentState.forEach((path, count) -> {
            lines.add(path + "\t" + count + "\t" + LocalDateTime.now()
                    .format(FILE_MONITOR_TIME_FORMATTER));
        });

        try {
            Files.write(
                    Paths.get(HUMASTAR_SEGMENT_STATE_FILE),
                    lines,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            System.err.println("Error writing Humastar segment state: " + ex.getMessage());
        }
    }

    private void markFileAsRead(File file) {
        if (file == null) {
            return;
        }

        Map<String, Long> readState = loadFileReadState();
        readState.put(file.getAbsolutePath(), file.lastModified());

        List<String> lines = new ArrayList<>();
        readState.forEach((path, modifiedTime) -> {
            lines.add(path + "\t" + modifiedTime + "\t" + LocalDateTime.now()
                    .format(FILE_MONITOR_TIME_FORMATTER));
        });

        try {
            Files.write(
                    Paths.get(FILE_MONITOR_STATE_FILE),
                    lines,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            System.err.println("Error writing file monitor state: " + ex.getMessage());
        }
    }
    private static int getAndIncrementReadCount(String filename) {
        fileReadCounts.putIfAbsent(filename, new AtomicInteger(0));
        
        try {
            if (Files.exists(Paths.get(COUNTER_FILE))) {
                List<String> lines = Files.readAllLines(Paths.get(COUNTER_FILE));
                for (String line : lines) {
                    if (line.startsWith(filename + "=")) {
                        int count = Integer.parseInt(line.split("=")[1]);
                        fileReadCounts.get(filename).set(count);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading counter file: " + e.getMessage());
        }
        
        int newCount = fileReadCounts.get(filename).incrementAndGet();
        
        try {
            List<String> newLines = new ArrayList<>();
            fileReadCounts.forEach((f, c) -> newLines.add(f + "=" + c.get()));
            Files.write(Paths.get(COUNTER_FILE), newLines);
        } catch (IOException e) {
            System.err.println("Error writing counter file: " + e.getMessage());
        }
        
        return newCount;
    }
    
    
  public static List<List<String>> groupSegmentsByMSH(List<String> hl7Segments) {
    List<List<String>> groupedSegments = new ArrayList<>();
    List<String> currentGroup = null;

    if (hl7Segments == null || hl7Segments.isEmpty()) {
        return groupedSegments;
    }

    for (String segment : hl7Segments) {
        String trimmedSegment = segment.trim();
        
        if (trimmedSegment.startsWith("MSH")) {
            if (currentGroup != null) {
                groupedSegments.add(currentGroup);
            }
            currentGroup = new ArrayList<>();
            currentGroup.add(segment);
        } else {
            if (currentGroup != null) {
                currentGroup.add(segment);
            }
        }
    }

    if (currentGroup != null && !currentGroup.isEmpty()) {
        groupedSegments.add(currentGroup);
    }

    return groupedSegments;
}
public static List<List<String>> parseHL7Messages(List<String> hl7Lines) {
    List<List<String>> messages = new ArrayList<>();
    
    if (hl7Lines == null || hl7Lines.isEmpty()) {
        return messages;
    }
    
    List<String> currentMessage = null;
    
    for (String line : hl7Lines) {
        if (line.trim().isEmpty()) {
            continue;
        }
        
        if (line.startsWith("MSH|")) {
            if (currentMessage != null && !currentMessage.isEmpty()) {
                messages.add(currentMessage);
            }
            currentMessage = new ArrayList<>();
        }
        
        if (currentMessage != null) {
            currentMessage.add(line);
        }
    }
    
    if (currentMessage != null && !currentMessage.isEmpty()) {
        messages.add(currentMessage);
    }
    
    return messages;
}
public static List<List<String>> parseASTMessages_c311(List<String> aStmLines) {
        List<List<String>> messages = new ArrayList<>();
        if (aStmLines == null || aStmLines.isEmpty()) return messages;

        List<String> currentMessage = null;

        for (String line : aStmLines) {
            if (line.trim().isEmpty()) continue;

            if (line.startsWith("H|\\^&|||")) {
                if (currentMessage != null && !currentMessage.isEmpty()) {
                    messages.add(currentMessage);
                }
                currentMessage = new ArrayList<>();
            }

            if (currentMessage != null)
            {currentMessage.add(line);
            
            }
        }

        if (currentMessage != null && !currentMessage.isEmpty())
            {messages.add(currentMessage);
            
        }

        return messages;
    }


    public static List<List<String>> parseASTMessages(List<String> aStmLines) {
        List<List<String>> messages = new ArrayList<>();
        if (aStmLines == null || aStmLines.isEmpty()) return messages;

        List<String> currentMessage = null;

        for (String line : aStmLines) {
            if (line.trim().isEmpty()) continue;

            if (line.startsWith(" P|")) {
                if (currentMessage != null && !currentMessage.isEmpty()) {
                    messages.add(currentMessage);
                }
                currentMessage = new ArrayList<>();
            }

            if (currentMessage != null)
                currentMessage.add(line);
        }

        if (currentMessage != null && !currentMessage.isEmpty())
            messages.add(currentMessage);

        return messages;
    }
    
    
    
  
public List<String>  removeOBRStrings(List<String> ourList) 
{
    
String[] prefixesToRemove = new String[]{"OBX|2|","OBX|3|","OBX|4|","OBX|5|","OBX|6|","OBX|7|","OBX|8|","OBX|9|","OBR|", "TQ1|", "ORC|", "TCD|", "RCP|", "QPD|"};
    List<String> filteredList = new ArrayList<>();
        for (String str : ourList) {
            boolean shouldRemove = false;
            for (String prefix : prefixesToRemove) {
                if (str.startsWith(prefix)) {
                    shouldRemove = true;
                    break;
                }
            }
            if (!shouldRemove) {
                filteredList.add(str);
            }
        }
        return filteredList;
}

    public void readFileContents(File file, String machineId) {
        try {
            if ((file == null) || (!file.exists()) || (!file.isFile())) {
                return;
            }

            H2Connection h2connection = new H2Connection();

            Stream<String> lineStream = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8).lines();
            List<String> rawLines = lineStream.toList();
            List<String> filteredLines = filterLinesNotStartingWith(rawLines, "INV");
            lineStream.close();
            List<String> ourlist = removeOBRStrings(filteredLines);

            MessageFormat messageFormat = detectMessageFormat(ourlist);

            if (ourlist.size() == 0) {
                AddToDisplay.Display("No Results Recorded Yet From Cobas Pure : ...", DisplayMessageType.INFORMATION);
            } else if (messageFormat.equals(MessageFormat.HL7)) {

                List<List<String>> mySegments = parseHL7Messages(ourlist);

                Integer messageCount = mySegments.size();

                int alreadyLogged = DailyCountFileHandler_c311.loadCount(file.toPath());

                if (alreadyLogged == 0) {
                    DailyCountFileHandler_c311.saveCount(file.toPath(), messageCount);
                    AtomicInteger count = new AtomicInteger(0);
                    mySegments.forEach(mySegment -> {
                        try {

                            count.incrementAndGet();
                            if (mySegment == null) {
                                return;
                            }

                            if (mySegment.size() > 3) {
                                processMSHList(mySegment, machineId);
                            }
                        } catch (Exception e1) {
                            System.err.println("Failed processing segment #" + count.get());
                            e1.printStackTrace();

                        }

                    });

                } else if (alreadyLogged != messageCount && alreadyLogged < messageCount) {
                    for (int segmentIndex = alreadyLogged; segmentIndex < messageCount; segmentIndex++) {

                        AtomicInteger count = new AtomicInteger(0);
                        try {

                            count.incrementAndGet();
                            if (mySegments.get(segmentIndex) == null) {
                                return;
                            }

                            if (mySegments.get(segmentIndex).size() > 3) {
                                processMSHList(mySegments.get(segmentIndex), machineId);
                            }
                        } catch (Exception e) {
                            System.err.println("Failed processing segment #" + count.get());
                            e.printStackTrace();

                        }

                    }
                }
                DailyCountFileHandler_c311.saveCount(file.toPath(), messageCount);
            } else if (messageFormat.equals(MessageFormat.ASTM)) {

               Machines machine = h2connection.returnMachinesDetailsMachine(machineId);

               if(machine.getMachineName().equals("Humastar 200")){

                List<List<String>> mySegments = parseASTMessages(ourlist);
                Integer messageCount = mySegments.size();

                int alreadyLogged = DailyCountFileHandlerHumastar.loadCount();

                if (alreadyLogged == 0) {
                    DailyCountFileHandlerHumastar.saveCount(messageCount);
                    mySegments.forEach(mySegment -> processPastmList(mySegment, machineId));
                } else if (alreadyLogged != messageCount && alreadyLogged < messageCount) {
                    for (int segmentIndex = alreadyLogged; segmentIndex < messageCount; segmentIndex++) {
                        processPastmList(mySegments.get(segmentIndex), machineId);
                    }
                }
                DailyCountFileHandlerHumastar.saveCount(messageCount);
            } else {

                List<List<String>> mySegments = parseASTMessages_c311(ourlist);
                Integer messageCount = mySegments.size();

                int alreadyLogged = DailyCountFileHandler_c311.loadCount(file.toPath());
                if (alreadyLogged > messageCount) {
                    alreadyLogged = 0;
                }

                for (int segmentIndex = alreadyLogged; segmentIndex < messageCount; segmentIndex++) {
                    processPastmList_c311(mySegments.get(segmentIndex), machineId);
                    DailyCountFileHandler_c311.saveCount(file.toPath(), segmentIndex + 1);
                }
            }
            }

            markFileAsRead(file);

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    public void processFolderMachineFile(Machines machine, File file) {
        if (machine == null || file == null) {
            return;
        }

        if ("GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
            processGenexpertfile(file);
            return;
        }

        if ("Humastar 200".equalsIgnoreCase(machine.getMachineName())) {
            processHumastarOutputWorklistFile(file, machine.getMachineId());
            return;
        }

        readFileContents(file, machine.getMachineId());
    }

    public void processFolderMachineFileFromStart(Machines machine, File file) {
        if (machine == null || file == null) {
            return;
        }

        if ("GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
            processGenexpertfileFromStart(file);
            return;
        }

        if ("Humastar 200".equalsIgnoreCase(machine.getMachineName())) {
            processHumastarOutputWorklistFileFromStart(file, machine.getMachineId());
            return;
        }

        DailyCountFileHandler_c311.saveCount(file.toPath(), 0);
        readFileContents(file, machine.getMachineId());
    }

    public void processFolderMachineFileFromStartOrThrow(Machines machine, File file) throws IOException {
        if (machine == null) {
            throw new IOException("Machine was null for manual folder processing.");
        }

        if (file == null || !file.exists() || !file.isFile()) {
            throw new IOException("File was missing or invalid: " + (file == null ? "null" : file.getAbsolutePath()));
        }

        if ("GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
            processGenexpertfileFromStartOrThrow(file);
            return;
        }

        if ("Humastar 200".equalsIgnoreCase(machine.getMachineName())) {
            processHumastarOutputWorklistFile(file, machine.getMachineId(), true, true);
            return;
        }

        DailyCountFileHandler_c311.saveCount(file.toPath(), 0);
        readFileContents(file, machine.getMachineId());
    }

    public void processGenexpertfile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        String machineId = resolveGenexpertMachineId();
        if (machineId == null || machineId.isBlank()) {
            AddToDisplay.Display("GENEXPERT machine id not found. Skipping file: " + file.getAbsolutePath(), DisplayMessageType.INFORMATION);
            return;
        }

        readfilecontentsGNXPT(file, machineId);
    }

    public void processGenexpertfileFromStart(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        String machineId = resolveGenexpertMachineId();
        if (machineId == null || machineId.isBlank()) {
            AddToDisplay.Display("GENEXPERT machine id not found. Skipping file: " + file.getAbsolutePath(), DisplayMessageType.INFORMATION);
            return;
        }

        readfilecontentsGNXPT(file, machineId, true);
    }

    public void processGenexpertfileFromStartOrThrow(File file) throws IOException {
        if (file == null || !file.exists() || !file.isFile()) {
            throw new IOException("GENEXPERT file was missing or invalid: " + (file == null ? "null" : file.getAbsolutePath()));
        }

        String machineId = resolveGenexpertMachineId();
        if (machineId == null || machineId.isBlank()) {
            throw new IOException("GENEXPERT machine id not found. File: " + file.getAbsolutePath());
        }

        readfilecontentsGNXPT(file, machineId, true, true);
    }

    public void readfilecontentsGNXPT(File file, String machineId) {
        try {
            readfilecontentsGNXPT(file, machineId, false, false);
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void readfilecontentsGNXPT(File file, String machineId, boolean processFromStart) {
        try {
            readfilecontentsGNXPT(file, machineId, processFromStart, false);
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void readfilecontentsGNXPT(
            File file,
            String machineId,
            boolean processFromStart,
            boolean failFast) throws IOException {
        try {
            if ((file == null) || (!file.exists()) || (!file.isFile())) {
                if (failFast) {
                    throw new IOException(
                            "GENEXPERT file was missing or invalid: "
                                    + (file == null ? "null" : file.getAbsolutePath()));
                }
                return;
            }

            String fileContents = readGeneXpertFileWhenReady(file);
            List<String> newResultSegments = extractGeneXpertNewResultSegments(fileContents);

            if (newResultSegments.isEmpty()) {
                saveGenexpertNewResultSegmentState(file, 0);
                markFileAsRead(file);
                return;
            }

            int processedSegments = 0;
            if (!processFromStart) {
                Map<String, Integer> segmentState = loadGenexpertNewResultSegmentState();
                processedSegments = segmentState.getOrDefault(file.getAbsolutePath(), 0);
            }
            if (processedSegments < 0 || processedSegments > newResultSegments.size()) {
                processedSegments = 0;
            }

            for (int index = processedSegments; index < newResultSegments.size(); index++) {
                Boolean msgType = TBXpertParser.isCompactFormat(newResultSegments.get(index));

                if (msgType) {
                 
                    AddToDisplay.Display("ASTM Message Found .... in : " + file.getName(), DisplayMessageType.TITLE);
                    
                    GeneXpertResultProcessor processor = new GeneXpertResultProcessor();
                    
                    String normalizedSegment_1 = processor.process(newResultSegments.get(index));
                    String normalizedSegment = GeneXpertResultProcessor.keepFromLastRMarker(normalizedSegment_1);
                    if (normalizedSegment.isBlank()) {
                        continue;
                    }
                    try {
                        
                        GeneXpert.processASTMMessageHL7_Compact(normalizedSegment, msgType);
                       
                    } catch (Exception ex) {
                        Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
                        String failureMessage = "Failed to process GENEXPERT segment #" + (index + 1)
                                + " from file " + file.getName()
                                + ". Snippet: " + buildSegmentSnippet(newResultSegments.get(index));
                        AddToDisplay.Display(failureMessage, DisplayMessageType.ERROR);
                        if (failFast) {
                            throw new IOException(failureMessage, ex);
                        }
                    }
                } else {
                    AddToDisplay.Display("OBX Message Found .... in : " + newResultSegments.get(index), DisplayMessageType.ERROR);
                   GeneXpertResultProcessorOBX processor = new GeneXpertResultProcessorOBX();
                    String normalizedSegment_1 = processor.process(newResultSegments.get(index));
                    String normalizedSegment = GeneXpertResultProcessorOBX.keepFromLastOBXMarker(normalizedSegment_1);
                    if (normalizedSegment.isBlank()) {
                        continue;
                    }
                    try {
                        
                        GeneXpert.processASTMMessageHL7_Compact(normalizedSegment, msgType);
                       
                    } catch (Exception ex) {
                        Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
                        String failureMessage = "Failed to process GENEXPERT segment #" + (index + 1)
                                + " from file " + file.getName()
                                + ". Snippet: " + buildSegmentSnippet(newResultSegments.get(index));
                        AddToDisplay.Display(failureMessage, DisplayMessageType.ERROR);
                        if (failFast) {
                            throw new IOException(failureMessage, ex);
                        }
                    }
                }
            }

            saveGenexpertNewResultSegmentState(file, newResultSegments.size());
            markFileAsRead(file);

        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
            AddToDisplay.Display("Failed to read GENEXPERT file: "
                    + (file == null ? "null" : file.getAbsolutePath()), DisplayMessageType.ERROR);
            if (failFast) {
                throw ex;
            }
        }
    }

    private String buildSegmentSnippet(String rawSegment) {
        if (rawSegment == null) {
            return "";
        }
        String singleLine = rawSegment.replace("\r", " ")
                .replace("\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (singleLine.length() <= 180) {
            return singleLine;
        }
        return singleLine.substring(0, 180) + "...";
    }

    // Waits until size and modification time stay unchanged across polls, then reads under a shared lock.
    private String readGeneXpertFileWhenReady(File file) throws IOException {
        Path path = file.toPath();
        long deadline = System.currentTimeMillis() + GENEXPERT_FILE_READY_TIMEOUT_MS;
        long lastSize = -1L;
        long lastModified = -1L;
        int stablePolls = 0;
        IOException lastIOException = null;

        while (System.currentTimeMillis() <= deadline) {
            if (!Files.exists(path) || !Files.isRegularFile(path)) {
                throw new IOException("File no longer exists: " + file.getAbsolutePath());
            }

            long currentSize = Files.size(path);
            long currentModified = Files.getLastModifiedTime(path).toMillis();
            boolean metadataStable = currentSize == lastSize && currentModified == lastModified;

            stablePolls = metadataStable ? stablePolls + 1 : 0;
            lastSize = currentSize;
            lastModified = currentModified;

            if (stablePolls >= GENEXPERT_FILE_READY_STABLE_POLLS) {
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
                        FileLock ignored = channel.lock(0L, Long.MAX_VALUE, true)) {
                    channel.position(0L);
                    byte[] bytes = Channels.newInputStream(channel).readAllBytes();
                    long verifiedSize = Files.size(path);
                    long verifiedModified = Files.getLastModifiedTime(path).toMillis();
                    if (verifiedSize == currentSize && verifiedModified == currentModified) {
                        return new String(bytes, StandardCharsets.UTF_8);
                    }
                } catch (OverlappingFileLockException | IOException ex) {
                    lastIOException = ex instanceof IOException
                            ? (IOException) ex
                            : new IOException("File is still locked: " + file.getAbsolutePath(), ex);
                }
                stablePolls = 0;
            }

            sleepBeforeRetry(file);
        }

        if (lastIOException != null) {
            throw new IOException(
                    "Timed out waiting for GENEXPERT file to become readable: " + file.getAbsolutePath(),
                    lastIOException);
        }
        throw new IOException("Timed out waiting for GENEXPERT file to become stable: " + file.getAbsolutePath());
    }

    private void sleepBeforeRetry(File file) throws IOException {
        try {
            Thread.sleep(GENEXPERT_FILE_READY_POLL_MS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for GENEXPERT file: " + file.getAbsolutePath(), ex);
        }
    }

    private String resolveGenexpertMachineId() {
        List<Machines> machines = new H2Connection().returnMachinesList();
        if (machines == null || machines.isEmpty()) {
            return null;
        }

        for (Machines machine : machines) {
            if (machine != null && "GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
                return machine.getMachineId();
            }
        }
        return null;
    }

    private List<String> extractGeneXpertNewResultSegments(String fileContents) {
        List<String> segments = new ArrayList<>();
        if (fileContents == null || fileContents.isBlank()) {
            return segments;
        }

        String[] parts = fileContents.split(Pattern.quote(GENEXPERT_NEW_RESULT_SEPARATOR));
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String trimmed = part.trim();
            if (!trimmed.isBlank()) {
                segments.add(trimmed);
            }
        }
        return segments;
    }

    private String normalizeGeneXpertSegment(String segment) {
        if (segment == null || segment.isBlank()) {
            return "";
        }
        String normalized = TBXpertParser.detectHL7orCompactMessage(segment);
        return  normalized.trim();
    }

    public boolean hasPendingGenexpertSegments(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        Map<String, Long> readState = loadFileReadState();
        if (hasFileBeenUpdatedSinceLastRead(file, readState)) {
            return true;
        }

        Map<String, Integer> segmentState = loadGenexpertNewResultSegmentState();
        int processedSegments = segmentState.getOrDefault(file.getAbsolutePath(), 0);
        try {
            String fileContents = readGeneXpertFileWhenReady(file);
            int currentSegments = extractGeneXpertNewResultSegments(fileContents).size();
            return currentSegments > processedSegments;
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private Map<String, Integer> loadGenexpertNewResultSegmentState() {
        Map<String, Integer> segmentState = new HashMap<>();
        Path stateFile = Paths.get(GENEXPERT_NEW_RESULT_STATE_FILE);

        if (!Files.exists(stateFile)) {
            return segmentState;
        }

        try {
            List<String> lines = Files.readAllLines(stateFile);
            for (String line : lines) {
                String[] parts = line.split("\\t", 3);
                if (parts.length >= 2) {
                    segmentState.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } catch (Exception ex) {
            System.err.println("Error reading GeneXpert segment state: " + ex.getMessage());
        }

        return segmentState;
    }

    private void saveGenexpertNewResultSegmentState(File file, int processedSegments) {
        if (file == null) {
            return;
        }

        Map<String, Integer> segmentState = loadGenexpertNewResultSegmentState();
        segmentState.put(file.getAbsolutePath(), processedSegments);

        List<String> lines = new ArrayList<>();
        segmentState.forEach((path, count) -> {
            lines.add(path + "\t" + count + "\t" + LocalDateTime.now()
                    .format(FILE_MONITOR_TIME_FORMATTER));
        });

        try {
            Files.write(
                    Paths.get(GENEXPERT_NEW_RESULT_STATE_FILE),
                    lines,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            System.err.println("Error writing GeneXpert segment state: " + ex.getMessage());
        }
    }

    public void processHumastarOutputWorklistFile(File file, String machineId) {
        try {
            processHumastarOutputWorklistFile(file, machineId, false, false);
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void processHumastarOutputWorklistFileFromStart(File file, String machineId) {
        try {
            processHumastarOutputWorklistFile(file, machineId, true, false);
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void processHumastarOutputWorklistFile(
            File file,
            String machineId,
            boolean processFromStart,
            boolean failFast) throws IOException {
        try {
            if ((file == null) || (!file.exists()) || (!file.isFile())) {
                if (failFast) {
                    throw new IOException(
                            "Humastar file was missing or invalid: "
                                    + (file == null ? "null" : file.getAbsolutePath()));
                }
                return;
            }

            List<String> rawLines = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8).lines().toList();
            List<String> filteredLines = filterLinesNotStartingWith(rawLines, "INV");
            List<String> messageLines = removeOBRStrings(filteredLines);

            if (messageLines.isEmpty() || !MessageFormat.ASTM.equals(detectMessageFormat(messageLines))) {
                markFileAsRead(file);
                return;
            }

            List<List<String>> segments = parseASTMessages(messageLines);
            int processedSegments = 0;
            if (!processFromStart) {
                Map<String, Integer> segmentState = loadHumastarSegmentState();
                processedSegments = segmentState.getOrDefault(file.getAbsolutePath(), 0);
            }
            if (processedSegments < 0 || processedSegments > segments.size()) {
                processedSegments = 0;
            }


            for (int index = processedSegments; index < segments.size(); index++) {
                try {
                    processPastmList(segments.get(index), machineId);
                } catch (Exception ex) {
                    String failureMessage = "Failed to process Humastar segment #" + (index + 1)
                            + " from file " + file.getName() + ". Snippet: "
                            + buildSegmentSnippet(String.join(" ", segments.get(index)));
                    AddToDisplay.Display(failureMessage, DisplayMessageType.INFORMATION);
                    if (failFast) {
                        throw new IOException(failureMessage, ex);
                    }
                }
            }

            saveHumastarSegmentState(file, segments.size());
            markFileAsRead(file);
        } catch (IOException ex) {
               AddToDisplay.Display("Failed to process Humastar output file .... " + ex.getMessage(), DisplayMessageType.INFORMATION);
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
            if (failFast) {
                throw ex;
            }
        }
    }

    public static List<List<String>> extractSegments(
            List<String> lines,
            String startExpr,
            String endExpr,
            boolean includeBoundaries) {

        List<List<String>> segments = new ArrayList<>();
        List<String> currentSegment = null;
        boolean inSegment = false;

        for (String line : lines) {
            if (line.contains(startExpr)) {
                inSegment = true;
                currentSegment = new ArrayList<>();
                if (includeBoundaries) {
                    currentSegment.add(line);
                }
            } else if (inSegment && line.contains(endExpr)) {
                if (includeBoundaries) {
                    currentSegment.add(line);
                }
                segments.add(currentSegment);
                inSegment = false;
            } else if (inSegment) {
                currentSegment.add(line);
            }
        }

        if (inSegment && currentSegment != null) {
            segments.add(currentSegment);
        }

        return segments;
    }
    
    public enum MessageFormat {
        HL7,
        ASTM,
        UNKNOWN
    }
    
     public static MessageFormat detectMessageFormat(List<String> messageLines) {
        if (messageLines == null || messageLines.isEmpty()) {
            return MessageFormat.UNKNOWN;
        }
        
        if (isHL7Format(messageLines)) {
            return MessageFormat.HL7;
        }
        else if (isASTMFormat(messageLines)) {
            return MessageFormat.ASTM;
        }
        else {
            return MessageFormat.UNKNOWN;
        }
    }
    
    private static boolean isHL7Format(List<String> messageLines) {
        String firstLine = messageLines.get(0).trim();
        
        if (firstLine.startsWith("MSH") && firstLine.length() > 3 && firstLine.charAt(3) == '|') {
            return true;
        }
        
        for (String line : messageLines) {
            line = line.trim();
            if (line.length() >= 4 && 
                Character.isUpperCase(line.charAt(0)) && 
                Character.isUpperCase(line.charAt(1)) && 
                Character.isUpperCase(line.charAt(2)) && 
                line.charAt(3) == '|') {
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean isASTMFormat(List<String> messageLines) {
        String firstLine = messageLines.get(0).trim();
        
        if (firstLine.startsWith("\u0002")) {
            String lastLine = messageLines.get(messageLines.size() - 1).trim();
            if (lastLine.contains("\u0003")) {
                return true;
            }
        }
        
        if (firstLine.startsWith("H|\\^&|") || firstLine.startsWith("H|^&|")) {
            return true;
        }
        
        for (String line : messageLines) {
            line = line.trim();
            if (line.length() > 1) {
                if (line.startsWith("P|") || line.startsWith("O|") || 
                    line.startsWith("R|") || line.startsWith("C|") ||
                    line.startsWith("Q|") || line.startsWith("L|")) {
                    return true;
                }
            }
        }
        
        return false;
    }
    public static List<String[]> extractSegmentsFromStream(List<String> textStream, 
                                                              String startPattern, 
                                                              String endPattern,
                                                              boolean includeStart,
                                                              boolean includeEnd,
                                                              boolean multipleSegments) {
    List<String[]> segments = new ArrayList<>();
    List<String> currentSegment = new ArrayList<>();
    AtomicBoolean inSegment = new AtomicBoolean(false);
    
    try{
    textStream.forEach(line -> {System.err.println("our linneeeee...  "+line);
        
        if (line.contains(startPattern)) {
            if (!multipleSegments && !segments.isEmpty()) {
                return;
            }
            
            inSegment.set(true);
            currentSegment.clear();
            if (includeStart) {
                currentSegment.add(line);
            }
        } 
        else if (inSegment.get()) {
            if (line.contains(endPattern)) {
                if (includeEnd) {
                    currentSegment.add(line);
                }
                segments.add(currentSegment.toArray(new String[0]));
                currentSegment.clear();
                inSegment.set(multipleSegments);
            } else {
                currentSegment.add(line);
            }
        }
    });
    
    if (inSegment.get() && !currentSegment.isEmpty()) {
        segments.add(currentSegment.toArray(new String[0]));
    }
    } catch(Exception ex){System.err.println(ex.getMessage());}
    return segments;
}
      public static void removeEmptyLines(List<String> lines) {
        Iterator<String> iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.trim().isEmpty()) {
                iterator.remove();
            }
        }
    }
  
    
    public static List<String> getLinesBetween(List<String> lines, int startIndex, 
                                             String endMarker, boolean includeStart, 
                                             boolean includeEnd) {
        if (startIndex < 0 || startIndex >= lines.size()) {
            return Collections.emptyList();
        }
        
        List<String> result = new ArrayList<>();
        boolean endMarkerFound = false;
        
        for (int i = startIndex; i < lines.size() && !endMarkerFound; i++) {
            String line = lines.get(i);
            
            if (line.contains(endMarker)) {
                endMarkerFound = true;
                if (includeEnd) {
                    result.add(line);
                }
            } else if (i > startIndex || (i == startIndex && includeStart)) {
                result.add(line);
            }
        }
        
        return result;
    }
    
    public File getMostRecentFile(String directoryPath) {
        File directory = new File(directoryPath);

        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("Invalid directory path: " + directoryPath);
            return null;
        }

        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            System.out.println("Directory is empty");
            return null;
        }

        return Arrays.stream(files)
                .filter(File::isFile)
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
    }

    public String readMostRecentAnalyzerResultsFile() {
        Path analyzerResultsPath = Paths.get(System.getProperty("user.dir"), "AnalyzerResults");

        if (!Files.exists(analyzerResultsPath) || !Files.isDirectory(analyzerResultsPath)) {
            return null;
        }

        try (Stream<Path> files = Files.list(analyzerResultsPath)) {
            Path mostRecentFile = files
                    .filter(Files::isRegularFile)
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()))
                    .orElse(null);

            return mostRecentFile != null ? Files.readString(mostRecentFile) : null;
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public List<String> capturedLines(Stream<String> lines) {
        try {
            List<String> capturedLines = new ArrayList<>();
            String startPattern = "45-PATIENT-AB001";
            String endPattern = "MSH|";
            boolean[] capturing = {false};
            boolean[] endFound = {false};
            String[] previousLine = {null};

            lines.takeWhile(line -> !endFound[0])
                    .forEach(line -> {
                        if (capturing[0]) {
                            if (line.contains(endPattern)) {
                                endFound[0] = true;
                            } else {
                                capturedLines.add(line);
                            }
                        } else {
                            if (line.contains(startPattern)) {
                                if (previousLine[0] != null) {
                                    capturedLines.add(previousLine[0]);
                                }
                                capturedLines.add(line);
                                capturing[0] = true;
                            }
                        }

                        previousLine[0] = line;
                    });
            return capturedLines;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            List<String> capturedLines = null;
            return capturedLines;
        }
    }

    public static String getStringBetweenNthPipes(String input, int n) {
   if(input== null || n<0){return null;}
   int startIndex = -1;
   int endIndex = -1;
   int pipeCount = 0;

   for(int i=0;i<input.length();i++){
   if(input.charAt(i) =='|'){
   pipeCount++;

   if(pipeCount == n){
   startIndex = i + 1;
   } else if(pipeCount == n + 1) {
   endIndex = i;
   break;
   }
   }
   }

   if(pipeCount ==n && endIndex == -1){
   endIndex = input.length();
   }

   if(startIndex ==-1|| endIndex == -1 || startIndex>endIndex){
   return "";
   }

   return input.substring(startIndex, endIndex);
 }

    private static boolean usesFolderLocationSaving(String machineId) {
        Machines machine = new H2Connection().returnMachinesDetailsMachine(machineId);
        return machine != null
                && machine.getConnection_type() != null
                && ("Folder Location".equalsIgnoreCase(machine.getConnection_type())
                || "Folder Path".equalsIgnoreCase(machine.getConnection_type()));
    }

    public static void readLineASTM(String astmLine, String pId, String machine) {
        readLineASTM(astmLine, pId, machine, true);
    }

    public static void readLineASTM(
            String astmLine,
            String pId,
            String machine,
            boolean removePatientIdSpaces) {
        H2Connection h2connection = new H2Connection();
        String normalizedPatientId = normalizePatientId(pId, removePatientIdSpaces);
        
        String[] firstRecord = astmLine.split("\\|");
        String test_code_ini = firstRecord[2];
        String test_code = test_code_ini.split("\\^")[3];
        
        test_code = test_code.substring(0,test_code.length()-1);
        String test_result = firstRecord[3];
        LocalDate local_date = LocalDate.now();

        try {
            if (usesFolderLocationSaving(machine)) {
                if (h2connection.isResultAlreadySaved(
                        machine,
                        normalizedPatientId,
                        test_code,
                        test_result,
                        removePatientIdSpaces)) {
                    AddToDisplay.Display(
                            "Skipped duplicate folder-location result for patient "
                            + normalizedPatientId + " (" + test_code + ")", DisplayMessageType.INFORMATION);
                    return;
                }

                h2connection.saveMachineParameters(machine, test_code);
                h2connection.saveFileResult(
                        test_code,
                        test_code,
                        test_result,
                        "",
                        local_date.toString(),
                        machine,
                        normalizedPatientId,
                        "",
                        "FALSE",
                        "",
                        removePatientIdSpaces);
            } else {
                h2connection.saveMachineParameters(machine, test_code);
                h2connection.saveMachineResultWithUnits(
                        test_code,
                        test_code,
                        test_result,
                        "",
                        local_date.toString(),
                        machine,
                        normalizedPatientId,
                        "",
                        "FALSE",
                        "",
                        removePatientIdSpaces);
            }
        } catch (Exception ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public static void readLine(String myhl7Line,String pId,String machine) {
        try{
        H2Connection h2connection = new H2Connection() ;
        String normalizedPatientId = normalizePatientId(pId);
        String[] fields = myhl7Line.split("\\|", -1);
        String observationIdentifier = getField(fields, 3);
        String[] identifierParts = observationIdentifier.split("\\^", -1);
        String systemTestCode = identifierParts.length > 0 ? identifierParts[0].trim() : "";
        String testCode = identifierParts.length > 1 && !identifierParts[1].isBlank()
                ? identifierParts[1].trim()
                : systemTestCode;
        String testResult = sanitizeCobasPureValue(getField(fields, 5));
        String rawUnits = getField(fields, 6);
        String[] unitParts = rawUnits.split("\\^", -1);
        String testUnits = unitParts.length > 0 ? sanitizeCobasPureValue(unitParts[0]) : "";

        if (systemTestCode.isBlank() || testResult.isBlank()) {
            return;
        }

        LocalDate local_date = LocalDate.now();
        if (usesFolderLocationSaving(machine)) {
            if (h2connection.isResultAlreadySaved(machine, normalizedPatientId, testCode, testResult)) {
                AddToDisplay.Display(
                        "Skipped duplicate folder-location result for patient "
                        + normalizedPatientId + " (" + testCode + ")", DisplayMessageType.INFORMATION);
                return;
            }
            h2connection.saveMachineParameters(machine, systemTestCode);
            h2connection.saveFileResult(
                    testCode, systemTestCode, testResult, testUnits,
                    local_date.toString(), machine, normalizedPatientId, "", "TRUE");
        } else {
            h2connection.saveMachineSystemTestCode(machine, systemTestCode);
            h2connection.saveMachineParameters(machine, systemTestCode);
            h2connection.saveMachineResultWithUnits(
                    testCode, systemTestCode, testResult, testUnits,
                    local_date.toString(), machine, normalizedPatientId, "", "TRUE");
        }
        
        }
        catch(Exception ex){AddToDisplay.Display("fhgfhgfhg .... "+ex.getMessage(), 0 ); Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    
    }

    public static void readASTMLine(String astmLine,String pId,String machine) {
        try {
            H2Connection h2connection = new H2Connection();
            String normalizedPatientId = normalizePatientId(pId);
            String[] fields = astmLine.split("\\|", -1);
            String systemTestCode = getField(fields, 2);

            if (systemTestCode.isBlank()) {
                return;
            }

            String testResult = firstNonBlank(
                    getField(fields, 8),
                    getField(fields, 3),
                    getField(fields, 4));
            String testUnits = firstNonBlank(
                    getField(fields, 9),
                    getField(fields, 4),
                    getField(fields, 5));

            if (testUnits.equals(testResult)) {
                testUnits = "";
            }

            LocalDate local_date = LocalDate.now();
            if (usesFolderLocationSaving(machine)) {
                if (h2connection.isResultAlreadySaved(machine, normalizedPatientId, systemTestCode, testResult)) {
                    AddToDisplay.Display(
                            "Skipped duplicate folder-location result for patient "
                            + normalizedPatientId + " (" + systemTestCode + ")", DisplayMessageType.INFORMATION);
                    return;
                }
                h2connection.saveMachineParameters(machine, systemTestCode);
                h2connection.saveFileResult(
                        systemTestCode, systemTestCode, testResult, testUnits,
                        local_date.toString(), machine, normalizedPatientId, "", "TRUE");
            } else {
                h2connection.saveMachineParameters(machine, systemTestCode);
                h2connection.saveMachineResultWithUnits(
                        systemTestCode, systemTestCode, testResult, testUnits,
                        local_date.toString(), machine, normalizedPatientId, "", "TRUE");
            }
        } catch (Exception ex) {
            AddToDisplay.Display("Failed to read Humastar ASTM line .... " + ex.getMessage(), DisplayMessageType.INFORMATION);
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static String getField(String[] fields, int index) {
        if (fields == null || index < 0 || index >= fields.length) {
            return "";
        }
        return fields[index] == null ? "" : fields[index].trim();
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String sanitizeCobasPureValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("?", "").trim();
    }
    
    public static void clearFileReadState() {
        try {
            Files.deleteIfExists(Paths.get(FILE_MONITOR_STATE_FILE));
            Files.deleteIfExists(Paths.get(COUNTER_FILE));
            Files.deleteIfExists(Paths.get(HUMASTAR_SEGMENT_STATE_FILE));
            Files.deleteIfExists(Paths.get(GENEXPERT_NEW_RESULT_STATE_FILE));
        } catch (IOException ex) {
            Logger.getLogger(FileMgt.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static String  getNumberAfterNthDelimiter(String input, String delimiter, int n) {
        if (input == null || input.isEmpty() || delimiter == null || n <= 0) {
            return "";
        }
        
        String[] parts = input.split(delimiter, -1);
        
        if (parts.length <= n) {
            return "";
        }
        
        String valueAfterDelimiter = parts[n].trim();
        
        if (valueAfterDelimiter.isEmpty()) {
            return "";
        }
        
        String[] numberParts = valueAfterDelimiter.split("[^0-9.-]+", 2);
        if (numberParts.length > 0 && !numberParts[0].isEmpty()) {
            return numberParts[0];
        }
       return "";
    }

    public static String getNumberAfterNthDelimiter_old(String input, String delimiter, int n) {
        if (input == null || input.isEmpty() || delimiter == null || n <= 0) {
            return String.valueOf(Optional.empty().get());
        }
        
        String[] parts = input.split(delimiter, -1);
        
        if (parts.length <= n) {
            return String.valueOf(Optional.empty().get());
        }
        
        String valueAfterDelimiter = parts[n].trim();
        
        if (valueAfterDelimiter.isEmpty()) {
            return String.valueOf(Optional.empty().get());
        }
        
        String[] numberParts = valueAfterDelimiter.split("[^0-9.-]+", 2);
        if (numberParts.length > 0 && !numberParts[0].isEmpty()) {
            return String.valueOf(Optional.of(numberParts[0]).get());
        }
        
        return String.valueOf(Optional.empty().get());
    }

     public boolean isValidFilePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }

        try {
            Paths.get(path);
            return true;
        } catch (InvalidPathException ex) {
                       return false;
        }
    }
     public boolean isValidDirectoryPath(String path) {
        if (!isValidFilePath(path)) {
            return false;
        }

        File file = new File(path);
        return file.exists() && file.isDirectory();
    }
    public static int findNthPipePosition(String segment, int n) {
    if (segment == null || n < 1) {
        return -1;
    }
    
    int count = 0;
    for (int i = 0; i < segment.length(); i++) {
        if (segment.charAt(i) == '|') {
            count++;
            if (count == n) {
                return i;
            }
        }
    }
    
    return -1;
}

    public static List<String> searchFilesWithWildcard(String directoryPath, String pattern) {
        List<String> matchingFiles = new ArrayList<>();
        File directory = new File(directoryPath);

        if (!directory.isDirectory()) {
            System.err.println("Provided path is not a directory: " + directoryPath);
            return matchingFiles;
        }

        String regex = pattern
                .replace(".", "\\.")
                .replace("*", ".*")
                .replace("?", ".");

        FilenameFilter filter = (dir, name) -> name.matches(regex);

        File[] files = directory.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    matchingFiles.add(file.getAbsolutePath());
                }
            }
        }

        return matchingFiles;
    }
    
     
    public static JSONObject convertHl7ToJson(String hl7Message) throws Exception {
        HapiContext context = new DefaultHapiContext();
        
        Parser parser = context.getGenericParser();
        
        try {
            Message message = parser.parse(hl7Message);
            
            Terser terser = new Terser(message);
            
            JSONObject json = new JSONObject();
            
            json.put("MSH", getSegmentAsJson(terser, "MSH"));
            
            String[] segments = hl7Message.split("\\r");
            
            for (String segment : segments) {
                if (segment.length() > 3) {
                    String segName = segment.substring(0, 3);
                    if (!segName.equals("MSH") && !json.has(segName)) {
                        json.put(segName, getSegmentAsJson(terser, segName));
                    }
                }
            }
            
            return json;
        } catch (EncodingNotSupportedException e) {
            throw new Exception("Unsupported HL7 encoding", e);
        } catch (Exception e) {
            throw new Exception("Error converting HL7 to JSON", e);
        } finally {
            context.close();
        }
    }
    
    private static JSONObject getSegmentAsJson(Terser terser, String segment) throws HL7Exception {
        JSONObject segmentJson = new JSONObject();
        
        int fieldTotal = terser.getSegment("/." + segment).numFields();
        for (int fieldCount = 1; fieldCount <= fieldTotal; fieldCount++) {
            String value = terser.get("/." + segment + "-" + fieldCount);
            if (value != null) {
                segmentJson.put("field" + fieldCount, value);
            }
        }
        
        return segmentJson;
    }
}
