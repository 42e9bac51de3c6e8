/*
 * Serves one equipment connection. The constructor wraps the socket in character streams, and run
 * loops while the socket is open and running is set. Each pass peeks one character, picks a reader
 * by the upper-cased equipment name, and passes any non-empty message to handleMessage(String).
 * The handler is made by reflection from the same name and cached for the life of the thread.
 * Readers write ACK or NAK back through the shared writer, and stopClient, called from another
 * thread, clears running and closes the socket, as run's finally does too.
 */
package TCPIP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

/**
 * One thread per connected equipment socket. It splits the incoming byte stream into messages
 * using rules chosen by equipment name, and passes each message to a handler class that is loaded
 * by name.
 */
public class ClientThread extends Thread {

    /**
     * Set once by the constructor; closed by closeConnection, which also ends any read blocked on
     * it.
     */
    private Socket connSock;
    /**
     * Decodes with the platform default charset; the readers compare the decoded chars with the
     * ASCII control codes declared below.
     */
    private BufferedReader inFromEquipment;
    /**
     * Buffered, so every write to the equipment must be flushed, as sendAck and sendNak do.
     */
    private BufferedWriter outToEquipment;
    /**
     * Used as given for the FUJIFILM check and as the cache key; upper-cased for choosing the
     * reader and the class name.
     */
    private String equipmentName;

    // Protocol control characters
    private static final char STX = 0x02, ACK = 0x06, EOT = 0x04, NAK = 0x15,
            ENQ = 0x05, ETX = 0x03, ETB = 0x17, FS = 0x1C, CR = 0x0D;

    /**
     * Cleared by stopClient before the socket is closed, so the IOException that close causes in a
     * blocked read is not reported as a connection error.
     */
    private volatile boolean running = true;
    /**
     * The only key ever used is equipmentName, so this map holds at most one handler per thread.
     */
    private final Map<String, Object> handlerCache = new ConcurrentHashMap<>();

    /**
     * Socket work runs on the creating thread, so the streams exist before start(); a null or
     * closed socket leaves both of them null.
     */
    public ClientThread(Socket conn, String equipment) {
        this.connSock = conn;
        this.equipmentName = equipment;

        // If stream setup fails, the streams stay null. readMessage then returns null on every
        // pass, and the loop keeps sleeping while the socket stays open.
        initializeStreams();
        AddToDisplay.Display(equipment + " Client instance created", DisplayMessageType.INFORMATION);
    }

    private void initializeStreams() {
        try {
            if (connSock != null && !connSock.isClosed()) {
                inFromEquipment = new BufferedReader(new InputStreamReader(connSock.getInputStream()));
                outToEquipment = new BufferedWriter(new OutputStreamWriter(connSock.getOutputStream()));
            }
        } catch (IOException e) {
            AddToDisplay.Display("Error initializing streams for " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
        }
    }

    @Override
    public void run() {
        AddToDisplay.Display("Client thread has started for " + equipmentName, DisplayMessageType.INFORMATION);

        try {
            // running is checked before each read, so after stopClient the loop ends at its next
            // test; isConnectionActive ends it once the socket is closed or shut down.
            while (running && isConnectionActive()) {
                String message = readMessage();

                // An empty but non-null message is dropped without the 100 ms pause, so the loop
                // polls again at once.
                if (message != null && !message.isEmpty()) {
                    // processMessage catches every exception, so a failing handler does not end
                    // the connection.
                    processMessage(message);
                } else if (message == null) {
                    Thread.sleep(100); // Prevent CPU spinning
                }
            }
        } catch (IOException e) {
            // A close by stopClient makes the blocked read throw; running is already false by
            // then, so nothing is reported.
            if (running) {
                AddToDisplay.Display("Connection error for " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
                logger.Logger(e.getMessage());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
            AddToDisplay.Display("Client thread interrupted for " + equipmentName, DisplayMessageType.WARNING);
        } finally {
            // At end of stream, readMessage sets running to false and returns null, run sleeps 100
            // ms, the loop test fails, and this closes the socket.
            closeConnection();
        }
    }

    private String readMessage() throws IOException {
        // Null streams or a dead socket give null, which run() answers with a 100 ms pause.
        if (!isConnectionActive() || inFromEquipment == null) {
            return null;
        }

        try {
            // Blocks until a byte has arrived, so the readers below start only with data. Once
            // started, they block until their end marker or end of stream. End of stream means
            // the equipment has disconnected, which ends the thread.
            inFromEquipment.mark(1);
            if (inFromEquipment.read() < 0) {
                running = false;
                return null;
            }
            // reset puts the peeked character back, so the chosen reader still sees the first byte
            // of the message.
            inFromEquipment.reset();

            // Route to equipment-specific handler
            switch (equipmentName.toUpperCase()) {
                // The labels are upper-case because the name is upper-cased, so "Sysmex XS-500i"
                // matches "SYSMEX XS-500I"; several names share one reader.
                case "MINDRAY BS-200E":
                    return readMindrayBS200E();
                case "SYSMEX XS-500I":
                case "COBASAMPLIPREP":
                    return readSysmexXS500i();
                case "BT3000PLUSCHAMELEON":
                case "SYSMEX XT-2000I":
                    return readBT3000Plus();
                case "SYSMEX XS-1000I":
                case "SYSMEX POCH-100I":
                case "SYSMEX":
                    return readSysmexXS1000i();
                case "FUJIFILM_NX700":
                    return readFujifilmNX700();
                case "ABBOTTALINITYM":
                    return readAbbottAlinitym();
                case "MINDRAYBC6200":
                    return readMindrayBC6200();
                case "ECHOLUMENA":
                    return readEchoLumena();
                case "GENEXPERT":
                    return readGeneXpert();
                case "FLEXOR JUNIOR":
                    return readFlexorJunior();
                case "BECKMAN-COULTER":
                    return readBeckmanCoulter();
                case "HUMACOUNT_80":
                    return readHumaCount80();
                case "HUMACOUNT_30":
                    return readHumaCount30();
                case "HUMACOUNT_60":
                    return readHumaCount60();
                // Names without a case here, such as "MINDRAYBS240PRO" or "CYANVISION", are read
                // by readDefault even when getHandlerClassName lists them.
                default:
                    return readDefault();
            }

        } catch (SocketException e) {
            AddToDisplay.Display("Socket error while reading from " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
            // A SocketException is rethrown so run() ends and closes the connection. Any other
            // failure becomes null and is retried after the pause.
            throw e;
        } catch (Exception e) {
            // This also turns IOExceptions from sendAck or sendNak that are not SocketExceptions
            // into null, so the read is retried after the pause.
            AddToDisplay.Display("Error reading message from " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
            return null;
        }
    }

    // Equipment-specific message readers
    private String readMindrayBS200E() throws IOException {
        // Example: "A1\r\nB2\r\n\r\n" gives "A1<::>B2<::>". A blank line at once gives "", which
        // run() drops without pausing.
        StringBuilder message = new StringBuilder();
        String input;

        // Reading stops at end of stream or at a line of 0 or 1 characters. Line terminators are
        // removed and each kept line is followed by "<::>".
        while ((input = inFromEquipment.readLine()) != null && input.length() > 1) {
            message.append(input).append("<::>");
        }

        return message.toString();
    }

    private String readSysmexXS500i() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        // No control character ends this reader, only a line starting "L|1|N" or end of stream. A
        // record with an STX or a frame digit before its L keeps the read going.
        while ((val = inFromEquipment.read()) > -1) {
            // One ACK is sent for every byte received, including the CR.
            sendAck();

            if (val == CR) {
                // This reader ends lines with "\n". The other byte readers end them with "\r".
                line += "\n";
                message.append(line);

                // A record starting "L|1|N" ends the message. The same check appears in the
                // readers below.
                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
            }
        }

        AddToDisplay.Display("Received SYSMEX XS-500i message", DisplayMessageType.INFORMATION);
        return message.toString();
    }

    private String readBT3000Plus() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        // STX also ends this read, so a message that opens with STX comes back as that one
        // character, and its records are read on the next pass.
        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // The first control character of any kind, including STX, ends the message.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    break;
                }
            }
        }

        return message.toString();
    }

    private String readSysmexXS1000i() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // Each control character is stored as its own piece and the line restarts. For
                // example, STX, "1H|x", CR, ETX gives STX + "1H|x\r" + ETX, and reading ends at
                // the ETX.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    line = "";
                    // STX and FS are kept in the message without ending the read.
                    if (val == ACK || val == ENQ || val == NAK
                            || val == EOT || val == ETX || val == ETB) {
                        break;
                    }
                }
            }
        }

        return message.toString();
    }

    private String readFujifilmNX700() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // Only STX and ETX are treated specially here; other control characters stay
                // inside the line text.
                if (val == STX) {
                    message.append(line);
                    line = "";
                } else if (val == ETX) {
                    message.append(line);
                    AddToDisplay.Display("FUJIFILM_NX700 message: " + message, DisplayMessageType.INFORMATION);
                    break;
                }
            }
        }

        return message.toString();
    }

    private String readAbbottAlinitym() throws IOException {
        // Ends at FS, which is kept as the message's last character, or earlier at a CR-ended line
        // that begins "L|1|N".
        return readUntilControlCharacter(FS);
    }

    private String readMindrayBC6200() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        // Example: a lone ENQ comes back as a one-character message after one ACK, and the records
        // that follow form the next message, ending at L|1|N.
        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
                // An ACK follows each CR-terminated record except the final "L|1|N" record, which
                // breaks out first.
                sendAck();
            } else {
                line += (char) val;
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    line = "";
                    sendAck();
                    // Only ENQ ends the message. Every other control character is acknowledged and
                    // reading continues.
                    if (val == ENQ) {
                        break;
                    }
                }
            }
        }

        return message.toString();
    }

    private String readEchoLumena() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // Every control character gets an ACK, and an ETX that arrives before the marker
                // text keeps the read going.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    line = "";
                    sendAck();

                    // ETX ends the read only once the gathered text contains "ABO1D Full Interp".
                    // In that case a NAK is sent right after the ACK for the ETX.
                    if (val == ETX && message.toString().contains("ABO1D Full Interp")) {
                        sendNak();
                        break;
                    }
                }
            }
        }

        return message.toString();
    }

    private String readGeneXpert() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        // There is no "L|1|N" check here. Only a control character or end of stream ends the
        // message.
        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);
                // The display shows the whole message gathered so far, not only this line.
                AddToDisplay.Display("GENEXPERT line: " + message, DisplayMessageType.INFORMATION);
                line = "";
            } else {
                line += (char) val;
                // Only the ending control character is acknowledged; CR-ended lines get no ACK.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    AddToDisplay.Display("GENEXPERT control character: " + line, DisplayMessageType.INFORMATION);
                    sendAck();
                    break;
                }
            }
        }

        return message.toString();
    }

    private String readBeckmanCoulter() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // Any control character, STX included, is acknowledged and ends the read, so a
                // lone ENQ comes back as a one-character message.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    sendAck();
                    break;
                }
            }
        }

        return message.toString();
    }

    private String readHumaCount80() throws IOException {
        // Same reading as readHumaCount60: up to ETX or an L|1|N line, with no ACK.
        return readUntilControlCharacter(ETX);
    }

    private String readHumaCount30() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                // STX, ENQ and the other control characters end the read with one ACK, as in
                // readBeckmanCoulter.
                if (isControlCharacter((char) val)) {
                    message.append(line);
                    sendAck();
                    break;
                } else if (val == FS) {
                    sendAck();
                }
            }
        }

        return message.toString();
    }

    private String readHumaCount60() throws IOException {
        return readUntilControlCharacter(ETX);
    }

    /**
     * No acknowledgement and no control-character handling: control bytes stay in the text, and
     * only an L|1|N line or end of stream ends the message.
     */
    private String readFlexorJunior() throws IOException {
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
            }
        }

        return message.toString();
    }

    private String readDefault() throws IOException {
        StringBuilder message = new StringBuilder();
        String input;
        String fsString = String.valueOf(FS);

        // readLine removes the line terminators, and each line is re-terminated with "\r". A line
        // starting with FS ends the message and gets no ACK. Every other line is acknowledged.
        while ((input = inFromEquipment.readLine()) != null) {
            // End of stream also ends the loop; a last line without a terminator is still returned
            // by readLine and kept.
            message.append(input).append("\r");
            AddToDisplay.Display("Default handler input: " + input, DisplayMessageType.INFORMATION);

            // Only a line that begins with FS ends the message, not an FS later in a line. Lines
            // "H|x", "R|y" and then an FS line give two ACKs and "H|x\rR|y\r" followed by the FS
            // line and a CR.
            if (input.startsWith(fsString)) {
                AddToDisplay.Display("FS character detected, breaking", DisplayMessageType.ERROR);
                break;
            } else {
                // Send ACK for default protocol
                sendAck();
            }
        }

        return message.toString();
    }

    // Utility methods
    private String readUntilControlCharacter(char controlChar) throws IOException {
        // Example with ETX: "R|1|5\r" followed by ETX gives "R|1|5\r" plus ETX, so the control
        // character is kept as the last character.
        StringBuilder message = new StringBuilder();
        String line = "";
        int val;

        while ((val = inFromEquipment.read()) > -1) {
            if (val == CR) {
                line += "\r";
                message.append(line);

                if (line.startsWith("L|1|N")) {
                    break;
                }
                line = "";
            } else {
                line += (char) val;
                if (val == controlChar) {
                    message.append(line);
                    break;
                }
            }
        }

        return message.toString();
    }

    private boolean isControlCharacter(char c) {
        // CR is not in this set; the readers handle it first, as a line end.
        return c == ACK || c == ENQ || c == NAK || c == EOT || c == ETX || c == ETB || c == STX || c == FS;
    }

    /**
     * A closed socket still reports isConnected, so after a close the write throws rather than
     * being skipped. readMessage rethrows a SocketException and turns any other IOException into
     * null.
     */
    private void sendAck() throws IOException {
        // The flush is needed because a single char would otherwise stay in the writer's buffer
        // while the equipment waits for it.
        if (outToEquipment != null && connSock.isConnected()) {
            outToEquipment.write(ACK);
            outToEquipment.flush();
        }
    }

    /**
     * Used only by readEchoLumena, right after the ACK for the ending ETX.
     */
    private void sendNak() throws IOException {
        if (outToEquipment != null && connSock.isConnected()) {
            outToEquipment.write(NAK);
            outToEquipment.flush();
        }
    }

    private void processMessage(String message) {
        try {
            Object handler = getHandlerInstance();
            // getMethod finds only a public handleMessage(String), declared or inherited; without
            // one, the NoSuchMethodException is caught below and displayed.
            if (handler != null) {
                // Use reflection for method invocation
                Method method = handler.getClass().getMethod("handleMessage", String.class);

                // Special handling for FUJIFILM_NX700
                if ("FUJIFILM_NX700".equals(equipmentName)) {
                    // char + String concatenates, so the message gains a leading EOT character.
                    message = EOT + message;
                }

                // The same handler instance receives every message of this connection, so any
                // state it keeps carries over between messages. The EOT prefix needs the exact
                // spelling "FUJIFILM_NX700", while the reader switch ignores case.
                method.invoke(handler, message);
                AddToDisplay.Display("Successfully processed message for " + equipmentName, DisplayMessageType.INFORMATION);
            } else {
                AddToDisplay.Display("No handler found for equipment: " + equipmentName, DisplayMessageType.WARNING);
            }
        } catch (Exception e) {
            // Covers reflection failures and, wrapped as InvocationTargetException, anything the
            // handler throws; the message is dropped and the loop goes on.
            AddToDisplay.Display("Error processing message for " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
        }
    }

    /**
     * The cache belongs to this thread, so each connection gets its own handler instance.
     */
    private Object getHandlerInstance() {
        // When the factory returns null, ConcurrentHashMap stores nothing. A name that fails to
        // resolve is therefore retried, and reported again, on every message.
        return handlerCache.computeIfAbsent(equipmentName, key -> {
            try {
                String className = getHandlerClassName(key);
                Class<?> handlerClass = Class.forName(className);
                // Needs a no-argument constructor that ClientThread can access; the handler is
                // created when the connection's first message arrives.
                return handlerClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                AddToDisplay.Display("Error creating handler for " + key + ": " + e.getMessage(), DisplayMessageType.ERROR);
                return null;
            }
        });
    }

    /**
     * Example: "Beckman-Coulter" upper-cases to BECKMAN-COULTER and gives TCPIP.BeckManCoulter,
     * and "CYANVISION" falls to the default and gives TCPIP.CYANVISION. Class.forName is
     * case-sensitive, so these strings must match the class names exactly.
     */
    private String getHandlerClassName(String equipmentName) {
        switch (equipmentName.toUpperCase()) {
            case "MINDRAY BS-200E":
                return "TCPIP.MindrayBS200E";
            case "BT3000PLUSCHAMELEON":
                return "TCPIP.BT3000PlusChameleon";
            case "SYSMEX POCH-100I":
                return "TCPIP.SYSMEXPOCH100i";
            case "SYSMEX XS-500I":
                return "TCPIP.SYSMEXXS500i";
            case "SYSMEX XS-1000I":
                return "TCPIP.SYSMEXXS1000i";
            case "SYSMEX":
                return "TCPIP.SYSMEX";
            case "ABBOTTALINITYM":
                return "TCPIP.AbbottAlinitym";
            case "ECHOLUMENA":
                return "TCPIP.ECHOLUMENA";
            case "HUMACOUNT_80":
                return "TCPIP.HumaCount_80";
            case "HUMACOUNT_30":
                return "TCPIP.HumaCount_30";
            case "HUMACOUNT_60":
                return "TCPIP.HumaCount_60";
            case "BECKMAN-COULTER":
                return "TCPIP.BeckManCoulter";
            case "FLEXOR JUNIOR":
                return "TCPIP.FlexorJunior";
            case "COBASAMPLIPREP":
                return "TCPIP.CobasAmpliPrep";
            case "GENEXPERT":
                return "TCPIP.GeneXpert";
            case "SYSMEX XT-2000I":
                return "TCPIP.SYSMEXXT2000i";
            case "MINDRAYBC6200":
                return "TCPIP.MindrayBC6200";
            case "FUJIFILM_NX700":
                return "TCPIP.FUJIFILM_NX700";
            case "MINDRAYBS240PRO":
                return "TCPIP.MindrayBs240Pro";
            case "VITEKCOMPACT":
                return "TCPIP.VitekCompact";
            case "SEAMATY":
                return "TCPIP.Seamaty";
            case "MINDRAYC3100":
                return "TCPIP.MindrayC3100";
            default:
                // Unlisted names keep their case with spaces and hyphens removed, e.g. "Foo Bar-1"
                // becomes "TCPIP.FooBar1".
                return "TCPIP." + equipmentName.replace(" ", "").replace("-", "");
        }
    }

    /**
     * A half-closed socket also counts as inactive, which stops run's loop.
     */
    private boolean isConnectionActive() {
        // isConnected stays true after a socket is closed, so isClosed must be checked as well.
        return connSock != null && !connSock.isClosed() && connSock.isConnected()
                && !connSock.isInputShutdown() && !connSock.isOutputShutdown();
    }

    // Lifecycle management
    public void stopClient() {
        // The flag is set before closing so the loop and the error report in run() both see the
        // shutdown. The interrupt then wakes the thread from its sleep.
        running = false;
        // Closing here unblocks a read waiting in readMessage; a sleeping thread is woken by the
        // interrupt instead.
        closeConnection();
        this.interrupt();
    }

    /**
     * This can run twice, once from stopClient and once from run's finally block. Every step is
     * guarded or has no effect on a second call. The socket is closed first: that ends a read
     * blocked in inFromEquipment, which holds the lock that closing the reader waits for.
     */
    private void closeConnection() {
        try {
            if (connSock != null && !connSock.isClosed()) {
                connSock.close();
            }
            if (inFromEquipment != null) {
                inFromEquipment.close();
            }
            if (outToEquipment != null) {
                outToEquipment.close();
            }
            // Shown on every call, so stopClient followed by run's finally displays it twice.
            AddToDisplay.Display("Connection closed for " + equipmentName, DisplayMessageType.INFORMATION);
        } catch (IOException e) {
            AddToDisplay.Display("Error closing connection for " + equipmentName + ": " + e.getMessage(), DisplayMessageType.ERROR);
        }
    }

    /**
     * Turns false only through stopClient or end of stream; it stays true when the loop ends on an
     * I/O error or an interrupt, so it does not tell whether the thread is alive.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the name as given, not upper-cased.
     */
    public String getEquipmentName() {
        return equipmentName;
    }

}
