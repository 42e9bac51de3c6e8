package TCPIP;

import static TCPIP.AstmFamilyTest.machine;
import static TCPIP.AstmFamilyTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dbConnection.H2Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import utilities.AlinityResults;
import utilities.LisTestParameters;
import utilities.Machines;
import utilities.OtherUtilities;
import utilities.Results;

/**
 * Each network driver of the first commit, and the new Chemray120 and AbbottAlinitym: a machine
 * saved in the database with its name and a free port, started as MyThread "Start-All-Ip-Machines"
 * starts it, a sample message from stubs/messages sent over loopback with the driver's framing,
 * and the result read back from the database.
 */
class NetworkDriversTest {

    static final H2Connection DB = new H2Connection();

    @Test
    void geneXpertGathersTheFramesOfASessionUntilEot() throws Exception {
        Machines m = machine("GENEXPERT");
        String specimen = unique();
        start(m);
        astm(port(m), sample("genexpert-astm.txt").replace("SPEC-GX", specimen));
        // The results go to the first machine named GENEXPERT, which GeneXpert looks up itself.
        assertEquals("MTB DETECTED LOW", await(specimen, "MTB", null).getTest_result());
        assertEquals("Rif Resistance NOT DETECTED", await(specimen, "RIF Resistance", null).getTest_result());
        await(specimen, "MTB Trace", null);
        // The folder job does not read the network GENEXPERT's session again from AnalyzerResults.
        new OtherUtilities().startAllMachinesWithFolders();
        assertEquals(List.of("MTB", "MTB Trace", "RIF Resistance"), DB.returnResultsList().stream()
                .filter(r -> specimen.equals(r.getPatient_id())).map(Results::getTest_code).sorted().toList());
    }

    @Test
    void geneXpertFileRecordsWithMoreThanTenXdrBlocksMakeOneResult() throws Exception {
        machine("GENEXPERT");
        String specimen = unique();
        StringBuilder message = new StringBuilder("H|@^\\|URM||GeneXpert PC^GeneXpert^6.4\rP|1|||" + specimen + "|\r");
        for (int i = 1; i <= 11; i++) {
            message.append("R|").append(i).append("|^MTB-XDR^^^^^DRUG").append(i).append("^|DETECTED^|||||||Xpert MTB-XDR|\r");
        }
        GeneXpert.processASTMMessageHL7_Compact(message + "L|1|N", true);
        String value = await(specimen, "MTB-XDR RESULT", null).getTest_result();
        assertEquals(11, value.split("\n").length);
        assertTrue(value.endsWith("DRUG11 | DETECTED"));
    }

    @Test
    void geneXpertDuplicateCleanupKeepsRunsOfEmptyFields() {
        String order = "O|1|SPEC||^^^MTB-RIF|R||||||||||||||F";
        assertEquals(order, GeneXpertResultProcessor.cleanMyCompactStringASTM(order));
        assertEquals(order, GeneXpertResultProcessorCR.cleanMyCompactStringASTM(order));
    }

    @Test
    void geneXpertDuplicateCleanupKeepsWordsWithDoubleR() {
        String result = "R|3|^^^MTB^|ERROR^|||||F";
        assertEquals(result, GeneXpertResultProcessor.cleanMyCompactStringASTM("R" + result));
        assertEquals(result, GeneXpertResultProcessorCR.cleanMyCompactStringASTM("R" + result));
    }

    @Test
    void geneXpertLastRSectionKeepsTextAfterACapitalR() {
        String last = "R|1|^^^MTB^Rif Resistance^|NOT DETECTED";
        assertEquals(last, GeneXpertResultProcessor.keepLastRSection("R|1434|x" + last));
        assertEquals(last, GeneXpertResultProcessorCR.keepLastRSection("R|1434|x" + last));
    }

    @Test
    void mindrayBs240ProSavesTheMappedParameterId() throws Exception {
        Machines m = machine("MINDRAYBS240PRO");
        DB.saveTestMapping(m.getMachineId(), new LisTestParameters(1, 1, 77, "GLU", "GLU", m.getMachineId()));
        String specimen = unique();
        start(m);
        raw(port(m), sample("mindray-bs240pro.txt").replace("SPEC-MR", specimen));
        Results r = await(specimen, "GLU", m);
        assertEquals("5.4", r.getTest_result());
        assertEquals("77", r.getSys_test_code());
    }

    @Test
    void biobaseAnalyzerSavesHl7ResultsAndAcknowledges() throws Exception {
        Machines m = machine("BIOBASE ANALYZER");
        String specimen = unique();
        start(m);
        String ack = mllp(port(m), sample("biobase-oru.txt").replace("SPEC-BB", specimen));
        assertEquals("6.5", await(specimen, "WBC", m).getTest_result());
        assertTrue(ack.contains("MSA|AA|MSG-BB1"), ack);
    }

    @Test
    void chemray120ReadsWithItsModelAndAcknowledges() throws Exception {
        Machines m = machine("CHEMRAY120");
        String specimen = unique();
        start(m);
        String ack = mllp(port(m), sample("chemray-oru.txt").replace("SPEC-CR", specimen));
        Results r = await(specimen, "ALT", m);
        assertEquals("35", r.getTest_result());
        assertEquals("U/L", r.getTest_units());
        assertTrue(ack.contains("MSA|AA|MSG-CR1"), ack);
    }

    @Test
    void abbottAlinitymSavesTheResultAndTheAlinityRow() throws Exception {
        Machines m = machine("ABBOTTALINITYM");
        String specimen = unique();
        start(m);
        String ack = mllp(port(m), sample("alinity-oul-r22.txt").replace("SPEC-AL", specimen));
        assertEquals("1250", await(specimen, "HIV1VL", m).getTest_result());
        assertTrue(ack.contains("MSA|AA|MSG-AL1"), ack);
        AlinityResults row = DB.returnAlinityResultsList().stream()
                .filter(a -> specimen.equals(a.getSampleID())).findFirst().orElseThrow();
        assertEquals("M12345 1250cp/mL Detected",
                row.getMachineSerial() + " " + row.getResult() + " " + row.getFinalResult());
    }

    @Test
    void genruiFbcAnalyzerSavesAnAstmSession() throws Exception {
        Machines m = machine("GENRUI");
        String specimen = unique();
        start(m);
        astm(port(m), sample("astm-results.txt").replace("SPEC001", specimen));
        assertEquals("13.2", await(specimen, "HGB", m).getTest_result());
    }

    @Test
    void horibaEs60OverTcpSavesThroughTheSerialDriversParser() throws Exception {
        Machines m = machine("ABX MICRO ES60");
        String specimen = unique();
        start(m);
        astm(port(m), sample("astm-results.txt").replace("SPEC001", specimen));
        assertEquals("7.5", await(specimen, "WBC", m).getTest_result());
    }

    @Test
    void medonicMseriesSavesHl7ResultsAndAcknowledges() throws Exception {
        Machines m = machine("MEDONICMSERIES");
        String specimen = unique();
        start(m);
        String ack = mllp(port(m), sample("medonic-oru.txt").replace("SPEC-MD", specimen));
        Results r = await(specimen, "HGB", m);
        assertEquals("132 g/L", r.getTest_result() + " " + r.getTest_units());
        assertTrue(ack.contains("MSA|AA|MSG-MD1"), ack);
    }

    /** Unframed HL7 written in two parts, the first ending after the MSH segment, is handled whole. */
    @Test
    void medonicMseriesUnframedMessageInTwoWritesIsSavedWhole() throws Exception {
        Machines m = machine("MEDONICMSERIES");
        String specimen = unique();
        start(m);
        String[] parts = sample("medonic-oru.txt").replace("SPEC-MD", specimen).replace('\n', '\r').split("(?<=\r)", 2);
        try (Socket socket = connect(port(m))) {
            socket.getOutputStream().write(parts[0].getBytes(StandardCharsets.ISO_8859_1));
            Thread.sleep(100);
            socket.getOutputStream().write(parts[1].getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("132", await(specimen, "HGB", m).getTest_result());
        }
    }

    @Test
    void mythic60SavesItsExport() throws Exception {
        Machines m = machine("MYTHIC60 TCP");
        String specimen = unique();
        start(m);
        raw(port(m), sample("mythic.txt").replace("SPEC-MY", specimen));
        Results r = await(specimen, "HGB", m);
        assertEquals("13.2 L M60-0001", r.getTest_result() + " " + r.getFlags() + " " + r.getSerial());
    }

    @Test
    void persistentSocketConnectionStopsWhileASendIsBlocked() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PersistentSocketConnection connection = new PersistentSocketConnection("blocked-send",
                PersistentSocketConnection.Mode.SERVER, "", port, (data, socket) -> { });
        connection.start();
        try (Socket peer = connect(port)) {
            while (!connection.isConnected()) {
                Thread.sleep(50);
            }
            // The peer never reads, so the sends fill the buffers and one blocks in write.
            Thread sender = new Thread(() -> {
                try {
                    while (true) {
                        connection.send(new byte[1 << 20]);
                    }
                } catch (IOException closed) {
                    // the stop closed the socket
                }
            });
            sender.setDaemon(true);
            sender.start();
            Thread.sleep(1000);
            Thread stopper = new Thread(connection::stopConnection);
            stopper.setDaemon(true);
            stopper.start();
            stopper.join(5000);
            sender.join(5000);
            assertFalse(stopper.isAlive() || sender.isAlive(), "stopConnection waits for the blocked send");
        }
    }

    // ------------------------------------------------------------------ helpers

    static int port(Machines m) {
        return Integer.parseInt(m.getPort());
    }

    static String unique() {
        return "T" + Long.toString(System.nanoTime(), 36).toUpperCase();
    }

    static String sample(String file) throws Exception {
        return Files.readString(Path.of("stubs", "messages", file), StandardCharsets.ISO_8859_1);
    }

    /** Waits up to 10 s for the result row of the specimen and test code (of the machine, if given). */
    static Results await(String specimen, String code, Machines m) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Results r : DB.returnResultsList()) {
                if (specimen.equals(r.getPatient_id()) && code.equals(r.getTest_code())
                        && (m == null || m.getMachineId().equals(r.getMachine_id()))) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        return fail("no " + code + " result for " + specimen);
    }

    /** Connects once the listener is up (it starts on its own thread). */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (java.net.ConnectException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    /** ASTM E1381: ENQ, one numbered frame per line with its checksum, EOT; waits for each ACK. */
    static void astm(int port, String records) throws Exception {
        try (Socket socket = connect(port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(5);
            assertEquals(6, in.read());
            String[] lines = records.split("\n");
            for (int i = 0; i < lines.length; i++) {
                out.write(AstmFamilyTest.frame(i + 1, lines[i] + "\r", '\u0003').getBytes(StandardCharsets.ISO_8859_1));
                assertEquals(6, in.read());
            }
            out.write(4);
            out.flush();
            Thread.sleep(300);
        }
    }

    /** MLLP: VT, the lines each ended with CR, FS CR; returns the reply (up to FS). */
    static String mllp(int port, String message) throws Exception {
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write(("\u000b" + String.join("\r", message.split("\n")) + "\r\u001c\r")
                    .getBytes(StandardCharsets.ISO_8859_1));
            socket.setSoTimeout(3000);
            StringBuilder reply = new StringBuilder();
            for (int b; (b = socket.getInputStream().read()) >= 0 && b != 0x1c; ) {
                reply.append((char) b);
            }
            return reply.toString();
        }
    }

    /** The file's bytes, with the <NAME> of a control character standing for it; then closes. */
    static void raw(int port, String text) throws Exception {
        String[] names = {"STX", "ETX", "EOT", "ENQ", "CR"};
        char[] codes = {2, 3, 4, 5, 13};
        for (int i = 0; i < names.length; i++) {
            text = text.replace("<" + names[i] + ">", String.valueOf(codes[i]));
        }
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            socket.shutdownOutput();
            Thread.sleep(300);
        }
    }
}
