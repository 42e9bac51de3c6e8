package TCPIP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import dbConnection.H2Connection;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import utilities.Machines;
import utilities.MultiThreadRun;
import utilities.Results;

/**
 * Each machine is saved in the database with its name and a free port, started as MyThread
 * "Start-All-Ip-Machines" starts it, sent a session over loopback as the analyzer sends it (whole,
 * in one write), and its results are read back from H2.
 */
public class AstmFamilyTest {

    static final H2Connection DB = new H2Connection();
    static final String[] RECORDS = {"H|\\^&|||Analyzer", "P|1||PID9", "O|1|S1||^^^WBC\\^^^HGB",
        "R|1|^^^WBC^1|7.5|10*3/uL||N||F", "R|3|^^^PLT||10*3/uL||||F", "R|2|^^^HGB|13.2|g/dL||L||F", "L|1|N"};

    @ParameterizedTest
    @CsvSource({"SYSMEX, astm", "BECKMAN-COULTER, astm", "HUMACOUNT_30, astm", "MINDRAYBC6200, astm", "ECHOLUMENA, astm",
        "HUMACOUNT_80, stx", "VITEKCOMPACT, mllp"})
    void astmResultsAreSavedUnderTheMachine(String name, String framing) throws Exception {
        Machines m = machine(name);
        start(m);
        String session = switch (framing) {
            case "astm" -> astmSession();
            case "stx" -> "\u0002" + String.join("\r", RECORDS) + "\r\u0003";
            default -> "\u000b" + String.join("\r", RECORDS) + "\r\u001c\r";
        };
        send(m, session);
        assertEquals("S1 WBC 7.5 10*3/uL N, S1 HGB 13.2 g/dL L", rows(m, 2));
    }

    @Test
    void fujifilmCommaRecordIsSaved() throws Exception {
        Machines m = machine("FUJIFILM_NX700");
        start(m);
        send(m, "\u0002,NORMAL ,2025-09-30,17:27,15 ,TESTNAME , ,01,9,999,01,10,\n"
                + "ALT-PS  ,=,79       U/l   ,01,0    ,37   ,H          ,\n"
                + "CRE-PS  ,=,0.73     mg/dl ,01,0.50 ,0.90 ,           ,\n"
                + "GGT-PS  ,=,         U/l   ,01,9    ,39   ,           ,\n\u0003");
        assertEquals("15 ALT-PS 79 U/l H, 15 CRE-PS 0.73 mg/dl , 15 GGT-PS  U/l ", rows(m, 3));
    }

    @Test
    void machinesOfOneFamilyKeepTheirOwnIds() throws Exception {
        Machines first = machine("SYSMEX");
        Machines second = machine("SYSMEX");
        start(first);
        start(second);
        send(first, astmSession());
        assertEquals("S1 WBC 7.5 10*3/uL N, S1 HGB 13.2 g/dL L", rows(first, 2));
        assertEquals("", rows(second, 0));
    }

    /** Each frame, the ETB frame of the split HGB record too, is acknowledged before the next is sent. */
    @ParameterizedTest
    @ValueSource(strings = {"SYSMEX", "GENRUI"})
    void splitRecordIsAcknowledgedFrameByFrame(String name) throws Exception {
        Machines m = machine(name);
        start(m);
        try (Socket s = connect(m)) {
            s.setSoTimeout(6000);
            for (String part : astmSession().split("(?<=[\u0005\n])")) {
                s.getOutputStream().write(part.getBytes(StandardCharsets.ISO_8859_1));
                if (!part.equals("\u0004")) {
                    assertEquals(0x06, s.getInputStream().read(), "no ACK for " + part);
                }
            }
        }
        assertEquals("S1 WBC 7.5 10*3/uL N, S1 HGB 13.2 g/dL L", rows(m, 2));
    }

    /** A lone ENQ reaches the handler (it was dropped as blank), and a disconnect ends the client thread. */
    @Test
    void loneEnqIsAcknowledgedAndDisconnectEndsTheConnection() throws Exception {
        Machines m = machine("SYSMEX");
        start(m);
        try (Socket s = connect(m)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(0x05);
            InputStream in = s.getInputStream();
            assertEquals(0x06, in.read());
            s.shutdownOutput();
            assertEquals(-1, in.read());
        }
    }

    /** stopClient during a read blocked in the middle of a record returns and closes the connection. */
    @Test
    void stopClientClosesTheConnectionDuringABlockedRead() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
            ClientThread client = new ClientThread(server.accept(), "SYSMEX");
            client.start();
            s.getOutputStream().write("\u00021H|\\^&".getBytes(StandardCharsets.ISO_8859_1));
            Thread.sleep(300);
            assertTimeoutPreemptively(Duration.ofSeconds(5), client::stopClient);
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** ENQ, numbered frames (the HGB record split over two frames by ETB), EOT. */
    static String astmSession() {
        StringBuilder s = new StringBuilder("\u0005");
        int n = 1;
        for (String record : RECORDS) {
            if (record.startsWith("R|2")) {
                s.append(frame(n++, record.substring(0, 9), '\u0017'));
                record = record.substring(9);
            }
            s.append(frame(n++, record + "\r", '\u0003'));
        }
        return s.append('\u0004').toString();
    }

    /** One ASTM E1381 frame: STX, frame number, text, ETX or ETB, checksum, CR LF. */
    public static String frame(int n, String text, char end) {
        String body = (n % 8) + text + end;
        int sum = body.chars().sum();
        return "\u0002" + body + String.format("%02X", sum & 0xFF) + "\r\n";
    }

    static Machines machine(String name) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String id = DB.saveMachine(new Machines("", name, "", "", "", "127.0.0.1:" + port, String.valueOf(port),
                "SOCKET", "", "", "", "", ""));
        return DB.returnMachinesListWithIps().stream().filter(m -> id.equals(m.getMachineId())).findFirst()
                .orElseThrow();
    }

    /** Starts the machine as the program does: MyThread "Start-All-Ip-Machines" with this machine. */
    static void start(Machines m) {
        new MultiThreadRun().startNetworkMachine(m);
    }

    static Socket connect(Machines m) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try {
                return new Socket("127.0.0.1", Integer.parseInt(m.getPort()));
            } catch (ConnectException notListeningYet) {
                if (System.currentTimeMillis() > end) {
                    throw notListeningYet;
                }
            }
        }
    }

    /** Sends the bytes, half-closes, and reads until the driver closes the connection (at most 10 s). */
    static void send(Machines m, String data) throws Exception {
        try (Socket s = connect(m)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(data.getBytes(StandardCharsets.ISO_8859_1));
            s.shutdownOutput();
            s.getInputStream().readAllBytes();
        }
    }

    /** The machine's rows as "specimen code value units flags", once there are at least n (at most 10 s). */
    static String rows(Machines m, int n) throws Exception {
        List<Results> rows = List.of();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            rows = DB.returnResultsList().stream().filter(r -> m.getMachineId().equals(r.getMachine_id()))
                    .sorted(java.util.Comparator.comparing(r -> Long.valueOf(r.getResultId()))).toList();
            if (rows.size() >= n) {
                break;
            }
        }
        return rows.stream().map(r -> r.getPatient_id() + " " + r.getTest_code() + " " + r.getTest_result() + " "
                + r.getTest_units() + " " + r.getFlags()).collect(Collectors.joining(", "));
    }
}
