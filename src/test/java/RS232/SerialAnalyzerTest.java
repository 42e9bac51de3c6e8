package RS232;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import TCPIP.AstmFamilyTest;

import dbConnection.H2Connection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import log.AddToDisplay;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import utilities.Machines;
import utilities.MultiThreadRun;

/**
 * Serial machines saved in the database are started as the program starts them (MyThread
 * "Start-All-Serial-Machines"), each on one end of a socat pseudo-terminal pair linked under /dev;
 * the test plays the analyzer on the other end.
 */
class SerialAnalyzerTest {

    private static final String ASTM = "H|\\^&|||Analyzer\rP|1||PAT1\rO|1|S-100||^^^GLU\r"
            + "R|1|^^^GLU^1|5.4|mmol/L||N||F\rO|2|S-200\rR|1|^^^K|4.1|mmol/L||H||F\rL|1|N\r";
    private static final String MYTHIC = "M60;1\r\nRESULT\r\nSID;7\r\nPID;MY-9\r\nSN;123\r\nWBC;6.5;H;4.0;10.0\r\n"
            + "RBC;;\r\nHGB;13.2;;12.0;16.0\r\nEND_RESULT\r\n";
    private static final String HL7 = "\u000bMSH|^~\\&|M51|LAB|||20261215||ORU^R01|1|P|2.7\r"
            + "OBR|1|||MD-5\rOBX|1|NM|WBC||7.1|10*9/L|4-10|N|||F\r\u001c\r";
    private static final Map<String, String> IDS = new HashMap<>();
    private static final Map<String, Path> ANALYZERS = new HashMap<>();
    private static final List<Process> SOCATS = new ArrayList<>();

    static Stream<Arguments> machines() {
        return Stream.of(Arguments.of("Cell Dyn Ruby", ASTM, List.of("S-100 GLU 5.4", "S-200 K 4.1")),
                Arguments.of("Mythic 60", MYTHIC, List.of("MY-9 HGB 13.2", "MY-9 WBC 6.5")),
                Arguments.of("Medonic M-series", HL7, List.of("MD-5 WBC 7.1")));
    }

    /** All the machines are started together, as the program starts every serial machine. */
    @BeforeAll
    static void startAllSerialMachines() throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")) && Files.isWritable(Path.of("/dev")),
                "socat and a writable /dev are needed");
        Path dir = Files.createTempDirectory("serial");
        String prefix = "SERA" + ProcessHandle.current().pid() + "X";
        H2Connection h2 = new H2Connection();
        List<Machines> machines = new ArrayList<>();
        for (Arguments arguments : machines().toList()) {
            String name = (String) arguments.get()[0];
            String link = prefix + IDS.size();
            SOCATS.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + link,
                    "pty,raw,echo=0,link=" + dir.resolve(link)).start());
            waitFor(() -> Files.exists(dir.resolve(link)) && Files.exists(Path.of("/dev", link)));
            IDS.put(name, h2.saveMachine(new Machines("", name, "", "", "", "", "", "SERIAL", link.toLowerCase(),
                    "9600", "2", "8", "0")));
            ANALYZERS.put(name, dir.resolve(link));
            machines.add(h2.returnMachinesDetailsMachine(IDS.get(name)));
        }
        List<String> shown = new CopyOnWriteArrayList<>();
        AddToDisplay.setWindowSink((line, level) -> shown.add(line));
        try {
            new MultiThreadRun().startSerialDiagnosticsTasks(machines);
            waitFor(() -> shown.stream().filter(line -> line.contains("listening on " + prefix)).count() == IDS.size());
        } finally {
            AddToDisplay.setWindowSink(null);
        }
    }

    @AfterAll
    static void stopSocat() {
        SOCATS.forEach(Process::destroy);
    }

    @ParameterizedTest
    @MethodSource("machines")
    void resultSentOverTheSerialPortIsSaved(String machineName, String message, List<String> expected) throws Exception {
        SerialPort analyzer = SerialPort.getCommPort(ANALYZERS.get(machineName).toString());
        analyzer.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
        assertTrue(analyzer.openPort());
        try {
            if (message.startsWith("H|")) {
                sendAstm(analyzer, message);
            } else {
                analyzer.writeBytes(message.getBytes(StandardCharsets.ISO_8859_1), message.length());
            }
            if (message.equals(HL7)) {
                StringBuilder reply = new StringBuilder();
                for (byte[] b = new byte[1]; analyzer.readBytes(b, 1) == 1 && b[0] != 0x1c; ) {
                    reply.append((char) b[0]);
                }
                assertTrue(reply.toString().contains("MSA|AA|1\r"), reply.toString());
            }
            String id = IDS.get(machineName);
            waitFor(() -> rows(id).size() >= expected.size());
            assertEquals(new TreeSet<>(expected), rows(id));
        } finally {
            analyzer.closePort();
        }
    }

    /** Mythic's CSV record: a test with only a value, followed at once by the next test or a curve. */
    @Test
    void csvParserKeepsATestWithOnlyAValue() {
        CSVParser parser = new CSVParser();
        parser.parseCSVData("WBC;6.5;RBC;4.8;PLT;250;WBC CURVE;1;2");
        assertEquals("{WBC=Value: 6.5, RBC=Value: 4.8, PLT=Value: 250}", parser.getAllTestResults().toString());
    }

    /** ENQ, then the message in two frames (the first ending with ETB), then EOT; each is acknowledged. */
    private static void sendAstm(SerialPort analyzer, String message) {
        expectAck(analyzer, "\u0005");
        expectAck(analyzer, AstmFamilyTest.frame(1, message.substring(0, 30), '\u0017'));
        expectAck(analyzer, AstmFamilyTest.frame(2, message.substring(30), '\u0003'));
        analyzer.writeBytes(new byte[]{4}, 1);
    }

    static void expectAck(SerialPort analyzer, String data) {
        analyzer.writeBytes(data.getBytes(StandardCharsets.ISO_8859_1), data.length());
        byte[] reply = new byte[1];
        assertEquals(1, analyzer.readBytes(reply, 1), "no reply to " + data.charAt(0));
        assertEquals(6, reply[0]);
    }

    static Set<String> rows(String machineId) {
        Set<String> rows = new TreeSet<>();
        new H2Connection().returnResultsList().stream().filter(result -> machineId.equals(result.getMachine_id()))
                .forEach(result -> rows.add(result.getPatient_id() + " " + result.getTest_code() + " "
                        + result.getTest_result()));
        return rows;
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
