/*
 * Stands in for a laboratory analyzer (the device is not rebuilt). It connects to a listener on
 * this machine (127.0.0.1:port) or opens a serial device path (e.g. a socat pseudo-terminal), sends
 * one message file with the framing the driver expects, and prints what comes back.
 *
 *   java stubs/AnalyzerStandIn.java <port | 127.0.0.1:port | /dev/pts/N> <astm|mllp|raw> <message-file>
 *
 * astm: ASTM E1381: ENQ, one numbered STX frame per line of the file (ETX, 2-hex checksum, CR LF),
 *       waiting for the ACK after ENQ and after each frame, then EOT.
 * mllp: VT, the lines of the file each ended with CR, FS CR.
 * raw:  the file's bytes as they are; <STX> <ETX> <EOT> <ENQ> <ACK> <NAK> <ETB> <VT> <FS> <CR> <LF>
 *       in the text stand for those bytes.
 */

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AnalyzerStandIn {

    static final String[] NAMES = {"STX", "ETX", "EOT", "ENQ", "ACK", "NAK", "ETB", "VT", "FS", "CR", "LF"};
    static final char[] CODES = {0x02, 0x03, 0x04, 0x05, 0x06, 0x15, 0x17, 0x0B, 0x1C, 0x0D, 0x0A};
    static final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    static OutputStream out;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/AnalyzerStandIn.java <port|127.0.0.1:port|/dev/pts/N> <astm|mllp|raw> <file>");
            System.exit(2);
        }
        String text = Files.readString(Path.of(args[2]), StandardCharsets.ISO_8859_1);
        Socket socket = null;
        InputStream in;
        if (args[0].startsWith("/")) {
            RandomAccessFile device = new RandomAccessFile(args[0], "rw");
            in = new FileInputStream(device.getFD());
            out = new FileOutputStream(device.getFD());
        } else {
            String host = args[0].contains(":") ? args[0].substring(0, args[0].lastIndexOf(':')) : "127.0.0.1";
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalArgumentException("only 127.0.0.1 is allowed: " + host);
            }
            socket = new Socket(host, Integer.parseInt(args[0].substring(args[0].lastIndexOf(':') + 1)));
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = in.read()) >= 0; ) {
                    replies.add(b);
                }
            } catch (Exception e) {
                // the connection or device was closed
            }
            replies.add(-1);
        });
        reader.setDaemon(true);
        reader.start();

        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        switch (args[1]) {
            case "astm" -> {
                send("\u0005");
                acknowledged();
                int number = 1;
                for (String line : lines) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    String body = number + line + "\r\u0003";
                    int sum = 0;
                    for (char c : body.toCharArray()) {
                        sum += c;
                    }
                    send("\u0002" + body + String.format("%02X", sum & 0xFF) + "\r\n");
                    acknowledged();
                    number = (number + 1) % 8;
                }
                send("\u0004");
            }
            case "mllp" -> send("\u000b" + String.join("\r", lines) + "\r\u001c\r");
            case "raw" -> {
                for (int i = 0; i < NAMES.length; i++) {
                    text = text.replace("<" + NAMES[i] + ">", String.valueOf(CODES[i]));
                }
                send(text);
            }
            default -> throw new IllegalArgumentException("framing must be astm, mllp or raw: " + args[1]);
        }
        // Print what else comes back until 2 s of quiet (or the other side closes), then hang up.
        if (socket != null) {
            socket.shutdownOutput();
        }
        StringBuilder rest = new StringBuilder();
        for (Integer b; (b = replies.poll(2, TimeUnit.SECONDS)) != null && b >= 0; ) {
            rest.append((char) b.intValue());
        }
        System.out.println("<- " + readable(rest.toString()));
        System.exit(0);
    }

    static void send(String data) throws Exception {
        System.out.println("-> " + readable(data));
        out.write(data.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Waits up to 10 s for ACK; NAK, end of stream or silence ends the session. */
    static void acknowledged() throws Exception {
        Integer b = replies.poll(10, TimeUnit.SECONDS);
        System.out.println("<- " + (b == null ? "nothing within 10 s" : b < 0 ? "closed" : readable(String.valueOf((char) b.intValue()))));
        if (b == null || b != 0x06) {
            System.out.println("no ACK, giving up");
            System.exit(1);
        }
    }

    static String readable(String data) {
        StringBuilder sb = new StringBuilder();
        for (char c : data.toCharArray()) {
            int i = new String(CODES).indexOf(c);
            sb.append(i >= 0 ? "<" + NAMES[i] + ">" : String.valueOf(c));
        }
        return sb.toString();
    }
}
