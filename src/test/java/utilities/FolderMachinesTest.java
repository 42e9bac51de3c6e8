package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TCPIP.AstmFamilyTest;
import TCPIP.GeneXpertResultProcessor;

import com.milatec.ResetStoredResultsTool;

import dbConnection.H2Connection;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import log.AddToDisplay;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Folder machines, run as the program runs them; the runtime started in one test keeps polling for the next. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FolderMachinesTest {
    static final String U = Long.toString(System.nanoTime(), 36).toUpperCase();
    static final String SEP = "..........NewResult............";
    static final H2Connection H2 = new H2Connection();
    static final Path RESULTS = Paths.get(System.getProperty("user.dir"), "AnalyzerResults");
    static final Path GX_FILE = RESULTS.resolve("GeneXpert_folder_test_" + U + ".txt");
    @TempDir static Path tmp;
    static Machines humastar;
    static Machines pure;
    static Machines genexpert;

    @BeforeAll
    static void setUp() throws Exception {
        Files.deleteIfExists(Paths.get(System.getProperty("user.dir"), "humastar200-worklist-monitor.log"));
        Files.createDirectories(RESULTS);
        String id = H2.returnMachinesListWithFolders().stream().filter(m -> "GENEXPERT".equalsIgnoreCase(m.getMachineName()))
                .map(Machines::getMachineId).findFirst().orElse("");
        genexpert = machine(id, "GENEXPERT", "Folder Location", RESULTS);
    }

    /**
     * The program's own state files and logs in user.dir stay: its pollers keep running until the JVM ends.
     * The folder GENEXPERT leaves the folder machines, so they read no network GENEXPERT session of later tests.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        Files.deleteIfExists(GX_FILE);
        machine(genexpert.getMachineId(), "GENEXPERT", "", RESULTS);
    }

    static Machines machine(String id, String name, String type, Path folder) {
        Machines m = new Machines(id, name, "", folder.toString(), "", "", "", type, "", "", "", "", "");
        return new Machines(H2.saveMachine(m), name, "", folder.toString(), "", "", "", type, "", "", "", "", "");
    }

    /** Writes beside the folder, then moves the whole file in, as an analyzer finishing a file. */
    static File put(Path target, byte[] content, long mtime) throws Exception {
        Path part = target.getParent().resolveSibling(target.getFileName() + ".part");
        Files.write(part, content);
        if (mtime > 0) {
            part.toFile().setLastModified(mtime);
        }
        return Files.move(part, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING).toFile();
    }

    static File put(Path target, String content) throws Exception {
        return put(target, content.getBytes(StandardCharsets.UTF_8), 0);
    }

    static void waitUntil(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    static Results row(String patient, String code) {
        return H2.returnResultsList().stream()
                .filter(r -> patient.equals(r.getPatient_id()) && code.equals(r.getTest_code())).findFirst().orElse(null);
    }

    static Results waitFor(String patient, String code) throws InterruptedException {
        waitUntil(() -> row(patient, code) != null, "no result " + code + " for " + patient);
        return row(patient, code);
    }

    static String c311(String patient, String unit) {
        return "H|\\^&|||c311^1|||||host|RSUPL^BATCH|P|1\nP|1|\nO|1|  0123^" + patient
                + "^1^1|R1|^^^717/|R||||||N||||1||||||||||F\nR|1|^^^717/|5.61|" + unit + "||N||F||||20240101120000\nL|1|N\n";
    }

    static String pure(String specimen, String value) {
        return "MSH|^~\\&|cobas pure||LIS||20240101120000||OUL^R22^OUL_R22|1|P|2.5.1\nPID|1||\nSPM|1|" + specimen
                + "&ROCHE||SERUM\nSAC|||S001\nOBR|1|||\nOBX|1|NM|8612^GLU^99ROC|1|" + value + "|mmol/L^^99ROC||N|||F\n";
    }

    @Test @Order(1)
    void cobasC311ImportsOnlyTheNewestFileThroughStartAllFolderMachines() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("c311"));
        Machines c311 = machine("", "Cobas c311", "Folder Path", dir);
        put(dir.resolve("old.txt"), c311("OLD " + U, "").getBytes(), System.currentTimeMillis() - 60000);
        put(dir.resolve("new.txt"), c311("PAT " + U, "mmol/L"));
        new MyThread("Start-All-Folder-Machines").start();
        Results r = waitFor("PAT " + U, "717");
        assertEquals("5.61", r.getTest_result());
        assertEquals(c311.getMachineId(), r.getMachine_id());
        assertNull(row("OLD " + U, "717"));
    }

    @Test @Order(2)
    void hl7FileIsImportedWhenTheRuntimeStarts() throws Exception {
        DailyCountFileHandler.clearTodayCount();
        Path dir = Files.createDirectories(tmp.resolve("pure"));
        pure = machine("", "Cobas Pure", "Folder Location", dir);
        put(dir.resolve("pure.log"), pure("S " + U, "5.4?"));
        FolderLocationRuntime.bootstrapIfRegistered();
        Results r = waitFor("S" + U, "GLU");
        assertEquals("5.4", r.getTest_result());
        assertEquals("mmol/L", r.getTest_units());
        assertEquals("8612", r.getSys_test_code());
        assertEquals(pure.getMachineId(), r.getMachine_id());
    }

    @Test @Order(3)
    void hl7MessageAddedToTheFileIsImported() throws Exception {
        Path log = tmp.resolve("pure/pure.log");
        put(log, Files.readString(log) + pure("S2" + U, "6.1"));
        assertEquals("6.1", waitFor("S2" + U, "GLU").getTest_result());
    }

    @Test
    void hl7FileBesideAnEarlierLongerOneIsImported() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("pure-two"));
        Machines m = machine("", "Cobas Pure", "Folder Location", dir);
        FileMgt fileMgt = new FileMgt();
        fileMgt.processFolderMachineFile(m, put(dir.resolve("a.log"), pure("A1" + U, "1.1") + pure("A2" + U, "1.2")));
        fileMgt.processFolderMachineFile(m, put(dir.resolve("b.log"), pure("B1" + U, "2.1")));
        assertEquals("2.1", waitFor("B1" + U, "GLU").getTest_result());
    }

    @Test @Order(4)
    void humastar200ImportsItsOutputWorklistFolder() throws Exception {
        Path data = Files.createDirectories(tmp.resolve("Huma/Data"));
        Path out = Files.createDirectories(tmp.resolve("Huma/Output Worklist"));
        Machines old = H2.returnHumastar();
        humastar = machine(old == null ? "" : old.getMachineId(), "Humastar 200", "Folder Location", data);
        put(out.resolve("run1.txt"), "H|\\^&|||HUMASTAR 200\n P|1||H" + U + "\n R|1|GLU|98|mg/dl\n");
        FolderLocationRuntime.triggerImmediateCheck(); // the runtime's poll, also run by MyThread "Create-SDW"
        Results r = waitFor("H" + U, "GLU");
        assertEquals("98", r.getTest_result());
        assertEquals("mg/dl", r.getTest_units());
    }

    @Test @Order(5)
    void humastar200GetsTodaysInputWorklist() throws Exception {
        Path sdw = tmp.resolve("Huma/Input Worklist/Worklist__" + LocalDate.now() + ".sdw");
        waitUntil(() -> sdw.toFile().length() > 0, "no worklist " + sdw);
    }

    @Test
    void humastarPatientAddedToTheFileIsImported() throws Exception {
        DailyCountFileHandlerHumastar.clearTodayCount();
        Path f = Files.createDirectories(tmp.resolve("huma-grow")).resolve("run.txt");
        String first = "H|\\^&|||HUMASTAR 200\n P|1||G1" + U + "\n R|1|GLU|98|mg/dl\n";
        FileMgt fileMgt = new FileMgt();
        fileMgt.readFileContents(put(f, first), humastar.getMachineId());
        fileMgt.readFileContents(put(f, first + " P|2||G2" + U + "\n R|1|GLU|99|mg/dl\n"), humastar.getMachineId());
        assertEquals("99", waitFor("G2" + U, "GLU").getTest_result());
    }

    /** One ASTM low-level session, as GeneXpert saves it: ENQ, a frame per record with its checksum, EOT. */
    static String session(String... records) {
        StringBuilder s = new StringBuilder("\u0005");
        for (int i = 0; i < records.length; i++) {
            s.append(AstmFamilyTest.frame(i + 1, records[i] + "\r", '\u0003'));
        }
        return s.append('\u0004').toString();
    }

    @Test @Order(6)
    void geneXpertFileInAnalyzerResultsIsImported() throws Exception {
        String astm = session("H|@^\\|URM||GeneXpert PC^GeneXpert^4.8|||||LIS||P|1394-97|20240101", "P|1|||GA" + U + "|",
                "O|1|GA" + U + "||^^^MTB-RIF|R", "R|1|^^^MTB^Xpert MTB-RIF|MTB DE\u00171A\r\n\u00025TECTED^|||||F||Operator1|", "L|1|N");
        String hl7 = session("MSH|^~\\&|GeneXpert|LAB|LIS||20240101||OUL^R22|1|P|2.5", "PID|1||GB" + U + "||",
                "OBX|1|ST|MTB^Xpert|MTB|NOT DETECTED^||||||F|||||^Xpert MTB-RIF");
        put(GX_FILE, SEP + "\n" + astm + "\n\n" + SEP + "\n" + hl7 + "\n\n");
        assertEquals("MTB DETECTED", waitFor("GA" + U, "MTB").getTest_result());
        assertEquals("NOT DETECTED", waitFor("GB" + U, "MTB").getTest_result());
    }

    @Test
    void geneXpertCleanupKeepsTheRecordsBeforeTheResults() {
        String lines = "H|@^\\|URM||GeneXpert PC\nP|1|||S1|\nO|1|S1||^^^MTB-RIF\nR|1|^^^MTB^|MTB DETECTED^\nR|2|^^^RIF^|NOT DETECTED^";
        assertEquals(lines, GeneXpertResultProcessor.keepFromLastRMarker(lines));
    }

    @Test @Order(7)
    void geneXpertFileOfAnEarlierDayIsUploadedToTheLis() throws Exception {
        try (FakeLis lis = new FakeLis("/api/machine-results/upload", "")) {
            File old = put(RESULTS.resolve("GeneXpert_handleMessage_2000-01-01.txt"), SEP + " " + U + "\n");
            GeneXpertDailyUploadMonitor.bootstrapIfRegistered();
            waitUntil(() -> !old.exists(), "uploaded file was not deleted");
            assertTrue(lis.received.stream().anyMatch(b -> b.contains("name=\"file[]\"") && b.contains(SEP + " " + U)));
        }
    }

    /** The first upload is never answered: it times out, and the next check uploads to the LIS. */
    @Test @Order(8)
    void geneXpertUploadThatIsNeverAnsweredTimesOut() throws Exception {
        String alisIp = H2.returnALISiP();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            H2.saveSetting("ALIS_IP", "http://127.0.0.1:" + silent.getLocalPort());
            File old = put(RESULTS.resolve("GeneXpert_handleMessage_2000-01-02.txt"), SEP + " silent " + U + "\n");
            GeneXpertDailyUploadMonitor.bootstrapIfRegistered();
            silent.setSoTimeout(10000);
            try (Socket unanswered = silent.accept(); FakeLis lis = new FakeLis("/api/machine-results/upload", "")) {
                // The next check is queued from its own thread: bootstrapping waits while a check runs.
                Thread next = new Thread(GeneXpertDailyUploadMonitor::bootstrapIfRegistered);
                next.setDaemon(true);
                next.start();
                for (int i = 0; i < 45 && old.exists(); i++) {
                    Thread.sleep(1000);
                }
                assertTrue(lis.received.stream().anyMatch(b -> b.contains(SEP + " silent " + U)), "not uploaded after the timeout");
            }
        } finally {
            H2.saveSetting("ALIS_IP", alisIp);
        }
    }

    @Test @Order(9)
    void resetToolClearsResultsAndTheFilesAreReadAgain() throws Exception {
        String before = waitFor("S" + U, "GLU").getResultId();
        ResetStoredResultsTool.main(new String[0]);
        new OtherUtilities().startAllMachinesWithFolders(List.of(pure));
        assertNotEquals(before, waitFor("S" + U, "GLU").getResultId());
        assertNotNull(waitFor("S2" + U, "GLU"));
    }

    /** A folder path the system rejects (NUL here, '<' on Windows) fails one poll of the folder runtime, not the polls after it. */
    @Test
    void folderPollingGoesOnAfterAFailedPoll() throws Exception {
        FolderLocationRuntime.bootstrapIfRegistered();
        Path log = Paths.get(System.getProperty("user.dir"), "folder-location-monitor.log");
        List<String> shown = new CopyOnWriteArrayList<>();
        AddToDisplay.setWindowSink((line, level) -> shown.add(line));
        String id = H2.saveMachine(new Machines("", "Unnamed Folder", "", "bad\u0000path", "", "", "", "Folder Location", "", "", "", "", ""));
        try {
            waitUntil(() -> shown.stream().anyMatch(line -> line.contains("Folder monitor check failed")), "no failed poll shown");
        } finally {
            H2.saveMachine(new Machines(id, "Unnamed Folder", "", "", "", "", "", "", "", "", "", "", ""));
            AddToDisplay.setWindowSink(null);
        }
        long polls = polls(log);
        waitUntil(() -> polls(log) > polls, "no poll after the failed one");
    }

    static long polls(Path log) {
        try {
            return Files.readAllLines(log).stream().filter(line -> line.contains("|CHECK_STARTED|")).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Each daily count handler reads back, for today's date, the count it saved today. */
    @Test
    void dailyCountSavedTodayIsLoadedForToday() {
        int cobas = DailyCountFileHandler.loadCount();
        int humastar = DailyCountFileHandlerHumastar.loadCount();
        int c311 = DailyCountFileHandler_c311.loadCount();
        DailyCountFileHandler.saveCount(cobas + 1);
        DailyCountFileHandlerHumastar.saveCount(humastar + 1);
        DailyCountFileHandler_c311.saveCount(c311 + 1);
        LocalDate today = LocalDate.now();
        int[] loaded = {DailyCountFileHandler.loadCountForDate(today), DailyCountFileHandlerHumastar.loadCountForDate(today),
            DailyCountFileHandler_c311.loadCountForDate(today)};
        DailyCountFileHandler.saveCount(cobas);
        DailyCountFileHandlerHumastar.saveCount(humastar);
        DailyCountFileHandler_c311.saveCount(c311);
        assertArrayEquals(new int[]{cobas + 1, humastar + 1, c311 + 1}, loaded);
    }

    /** The Humastar 200 worklist that could not be written on the first call of the day is written by the next call. */
    @Test
    void sdwWorklistThatFailedIsWrittenByTheNextCall() throws Exception {
        Machines saved = H2.returnHumastar();
        Path data = Files.createDirectories(tmp.resolve("sdw/Data"));
        Path blocker = Files.writeString(tmp.resolve("sdw/Input Worklist"), "");
        Files.deleteIfExists(Paths.get("LIS_SDW_date_log.dat"));
        machine(saved == null ? "" : saved.getMachineId(), "Humastar 200", "Folder Location", data);
        try {
            SdwFileCreator.createSDWFile_TodaysDate();
            Files.delete(blocker);
            SdwFileCreator.createSDWFile_TodaysDate();
        } finally {
            if (saved != null) {
                H2.saveMachine(saved);
            }
        }
        assertTrue(Files.exists(tmp.resolve("sdw/Input Worklist/Worklist__" + LocalDate.now() + ".sdw")));
    }

    @Test
    void nonUtf8ResultFileIsImported() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("latin1"));
        Machines m = machine("", "Latin1 Analyzer", "Folder Location", dir);
        File f = put(dir.resolve("r.txt"), c311("L1" + U, "\u00b5mol/L").getBytes(StandardCharsets.ISO_8859_1), 0);
        new FileMgt().processFolderMachineFile(m, f);
        assertEquals("5.61", waitFor("L1" + U, "717").getTest_result());
    }

    @Test
    void humastarFileWithNoResultsIsMarkedRead() throws Exception {
        Machines h = new Machines("", "Humastar 200", "", tmp.toString(), "", "", "", "Folder Location", "", "", "", "", "");
        FileMgt fileMgt = new FileMgt();
        byte[][] contents = {new byte[0], "not a result".getBytes(), "H|\\^&|||HUMASTAR 200 \u00b5\n".getBytes(StandardCharsets.ISO_8859_1)};
        for (int i = 0; i < contents.length; i++) {
            File f = put(Files.createDirectories(tmp.resolve("huma-slip")).resolve(i + ".txt"), contents[i], 0);
            fileMgt.processFolderMachineFile(h, f);
            assertTrue(fileMgt.wasFilePreviouslyChecked(f), "file " + i);
        }
    }

    @Test
    void blankGeneXpertFileDoesNotBlockLaterFiles() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("gx-slip"));
        File blank = put(dir.resolve("blank.txt"), "\n".getBytes(), System.currentTimeMillis() - 60000);
        File later = put(dir.resolve("later.txt"), SEP + "\nL|1|N\n");
        FileMgt fileMgt = new FileMgt();
        fileMgt.processGenexpertfile(blank);
        assertEquals(later, fileMgt.getNextPendingGenexpertFile(dir.toString()));
    }

    @Test
    void searchFileWithoutMatchReturnsNull() {
        assertNull(new FileMgt().searchFile(tmp.toString(), "*.none"));
    }

    @Test
    void hl7MessageSavesOnlyItsObxResults() {
        new FileMgt().processHL7message("MSH|^~\\&|A||LIS||20240101||ORU^R01|1|P|2.5\rPID|1||\rORC|RE\rOBR|1||X" + U
                + "\rOBX|1|NM|8612^GLU|1|5.4|mmol/L\r", pure.getMachineId());
        assertEquals(List.of("GLU"), H2.returnResultsList().stream()
                .filter(r -> ("X" + U).equals(r.getPatient_id())).map(Results::getTest_code).toList());
    }

    @Test
    void segmentEndingTheTextIsExtractedOnce() {
        assertEquals(1, FileMgt.extractSegmentsFromStream(List.of("START", "R|1", "END"), "START", "END", false, false, true).size());
    }

    @Test
    void hl7JsonKeepsFieldsAfterAnEmptyField() throws Exception {
        assertEquals("123", FileMgt.convertHl7ToJson("MSH|^~\\&|A|B|C|D|20240101||ORU^R01|1|P|2.5\rPID|1||123\r")
                .getJSONObject("PID").getString("field3"));
    }
}
