package RS232;

import static RS232.SerialAnalyzerTest.expectAck;
import static RS232.SerialAnalyzerTest.rows;
import static RS232.SerialAnalyzerTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import TCPIP.AstmFamilyTest;

import dbConnection.H2Connection;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import log.AddToDisplay;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import utilities.Machines;

/**
 * The legacy serial machines, LansionBio and the three serial drivers of the first commit: machines
 * saved in the database are started as MyThread "Start-All-Serial-Machines" starts them, each on one
 * end of a socat pseudo-terminal pair linked under /dev; the test plays the analyzer on the other
 * end with the sample messages of stubs/messages/serial.
 */
class SerialMachinesTest {

    private static final String TWO_PATIENTS = "astm-two-patients.txt";
    private static final List<String> TWO_PATIENT_ROWS = List.of("SPEC-1 GLU 5.4", "SPEC-2 K 4.1");
    private static final List<String> BC3600_ROWS = List.of("12345678 13 6.5", "12345678 14 48.0", "12345678 31 0.0");
    private static final List<String> ABBOTT_ROWS = List.of("S0001 HIV0.2ml 1.23E3 copies/mL");
    private static int links;

    private final List<String> shown = new CopyOnWriteArrayList<>();

    /** One start of every legacy machine, as the program does it: each must keep its own settings. */
    @Test
    void legacyMachinesStartedTogetherEachSaveTheirResults() throws Exception {
        run(new String[][]{{"Mindray BC3600", "mindray-bc3600.txt"}, {"Selectra Junior", TWO_PATIENTS},
            {"BT3000 Plus-Chameleon", "astm-records-unframed.txt"}});
    }

    /** These drivers keep their port and machine in statics: one machine at a time. Siemens Dimension takes the named parity. */
    @ParameterizedTest
    @ValueSource(strings = {"Abbot M2000", "Humastar 600", "LansionBio", "Horiba ABX Micro ES60", "Siemens Dimension"})
    void resultSentOverTheSerialPortIsSaved(String machineName) throws Exception {
        run(new String[][]{{machineName, machineName.startsWith("Abbot") ? "abbott-m2000-viral-load.txt" : TWO_PATIENTS}});
    }

    /** A frame changed on the line no longer matches its checksum: it is refused with NAK and sent again. */
    @Test
    void abbottFrameChangedOnTheLineIsRefusedAndSentAgain() throws Exception {
        run(new String[][]{{"Abbot M2000", "abbott-m2000-viral-load.txt", "1.23E3"}});
    }

    /** The usual result message has far fewer than 32 records. */
    @Test
    void abbottResultMessageOfFiveRecordsIsProcessedToItsEnd() throws Exception {
        String message = Files.readString(Path.of("stubs/messages/serial/abbott-m2000-viral-load.txt")).replace("\n", "\r");
        assertDoesNotThrow(() -> new AbbotM2000.SerialPortReaderASTM().processASTMMessageAbbotM2000(message));
    }

    /** The ES60 script's answer to a long message is more than a pipe holds. */
    @Test
    void horibaReadsAScriptAnswerLargerThanAPipe() {
        StringBuilder message = new StringBuilder("H|\\^&\r");
        for (int i = 0; i < 1000; i++) {
            message.append("R|").append(i).append("|^^^T").append(i).append('|').append(i).append('\r');
        }
        AddToDisplay.setWindowSink((line, level) -> shown.add(line));
        try {
            HoribaAbxMicroEs60.processAstmMessage(message.toString());
        } finally {
            AddToDisplay.setWindowSink(null);
        }
        assertTrue(shown.stream().anyMatch(line -> line.contains("AI processed 1000 result(s)")), String.join("\n", shown));
    }

    private void run(String[][] machines) throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")) && Files.isWritable(Path.of("/dev")),
                "socat and a writable /dev are needed");
        AddToDisplay.setWindowSink((line, level) -> shown.add(line));
        List<Process> pairs = new ArrayList<>();
        List<Machines> saved = new ArrayList<>();
        List<Path> peers = new ArrayList<>();
        H2Connection h2 = new H2Connection();
        try {
            for (String[] machine : machines) {
                String link = "SERB" + ProcessHandle.current().pid() + "X" + (++links);
                Path peer = Files.createTempDirectory("serial").resolve("analyzer");
                pairs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + link, "pty,raw,echo=0,link=" + peer).start());
                waitFor(() -> Files.exists(peer) && Files.exists(Path.of("/dev", link)));
                saved.add(h2.returnMachinesDetailsMachine(h2.saveMachine(machine(machine[0], link.toLowerCase()))));
                peers.add(peer);
            }
            // MyThread is package-private in utilities.
            Constructor<?> myThread = Class.forName("utilities.MyThread").getConstructor(String.class, List.class);
            myThread.setAccessible(true);
            ((Thread) myThread.newInstance("Start-All-Serial-Machines", saved)).start();
            for (int i = 0; i < machines.length; i++) {
                String link = saved.get(i).getComport().toUpperCase();
                waitFor(() -> shown.stream().anyMatch(line -> line.contains(link)
                        && (line.contains("listening on") || line.contains("Connected successfully"))));
                SerialPort analyzer = SerialPort.getCommPort(peers.get(i).toString());
                analyzer.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
                assertTrue(analyzer.openPort());
                try {
                    send(analyzer, machines[i][1], machines[i].length > 2 ? machines[i][2] : null);
                    List<String> expected = machines[i][1].startsWith("mindray") ? BC3600_ROWS
                            : machines[i][1].startsWith("abbott") ? ABBOTT_ROWS : TWO_PATIENT_ROWS;
                    String id = saved.get(i).getMachineId();
                    waitFor(() -> rows(id).containsAll(expected));
                } finally {
                    analyzer.closePort();
                }
            }
        } finally {
            AddToDisplay.setWindowSink(null);
            pairs.forEach(Process::destroy);
        }
    }

    private static Machines machine(String name, String comport) {
        return new Machines("", name, "", "", "", "", "", "SERIAL", comport, "9600", "2", "8", "NONE");
    }

    /**
     * As the analyzer does: a file of records goes as ASTM E1381 (ENQ, one frame a record, EOT), a raw file as it is.
     * A frame holding changed is first sent with it altered, as the line may alter it, and must be refused (NAK).
     */
    private static void send(SerialPort analyzer, String file, String changed) throws Exception {
        String text = Files.readString(Path.of("stubs/messages/serial", file), StandardCharsets.ISO_8859_1);
        if (text.contains("<")) {
            text = text.replace("<STX>", "\u0002").replace("<ETX>", "\u0003").replace("<CR>", "\r");
            analyzer.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1), text.length());
            return;
        }
        expectAck(analyzer, "\u0005");
        String[] records = text.split("\n");
        for (int i = 0; i < records.length; i++) {
            String frame = AstmFamilyTest.frame(i + 1, records[i] + "\r", '\u0003');
            if (changed != null && frame.contains(changed)) {
                String altered = frame.replace(changed, changed.replace('1', '7'));
                analyzer.writeBytes(altered.getBytes(StandardCharsets.ISO_8859_1), altered.length());
                byte[] reply = new byte[1];
                assertTrue(analyzer.readBytes(reply, 1) == 1 && reply[0] == 21, "an altered frame is refused with NAK");
            }
            expectAck(analyzer, frame);
        }
        analyzer.writeBytes(new byte[]{4}, 1);
    }
}
