package TCPIP;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.model.v25.segment.MSA;
import ca.uhn.hl7v2.model.v25.segment.MSH;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts HL7 v2 messages over plain TCP and answers each one with an ACK. Each connection gets
 * its own handler. No framing bytes are used, so message boundaries come from carriage returns and
 * pauses in the data.
 */
public class HL7ServerWithAck {
    private int port;
    private String serverName;
    private boolean running;
    private ServerSocket serverSocket;
    private ExecutorService threadPool;
    
    public HL7ServerWithAck(int port, String serverName) {
        this.port = port;
        this.serverName = serverName;
        // Ten threads means at most ten clients are served at once. Further accepted sockets wait
        // in the executor queue until a handler finishes.
        this.threadPool = Executors.newFixedThreadPool(10);
    }
    
    /**
     * Blocks the calling thread until stop() closes the server socket.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket(port);
        running = true;
        System.out.println("HL7 Server started on port " + port);
        
        while (running) {
            try {
                Socket clientSocket = serverSocket.accept();
                System.out.println("New client connected: " + clientSocket.getInetAddress());
                threadPool.execute(new ClientHandler(clientSocket));
            } catch (IOException e) {
                // After stop() closes the server socket, accept throws. Because running is false
                // by then, that expected exception is not reported as an error.
                if (running) {
                    System.err.println("Error accepting client connection: " + e.getMessage());
                }
            }
        }
    }
    
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            // shutdown lets running handlers finish their current connection; it does not close
            // their sockets.
            threadPool.shutdown();
            System.out.println("HL7 Server stopped");
        } catch (IOException e) {
            System.err.println("Error stopping server: " + e.getMessage());
        }
    }
    
    private class ClientHandler implements Runnable {
        private Socket clientSocket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private PipeParser parser;
        
        public ClientHandler(Socket socket) {
            this.clientSocket = socket;
            this.parser = new PipeParser();
        }
        
        @Override
        public void run() {
            try {
                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();
                
                // Configure socket for better handling
                clientSocket.setKeepAlive(true);
                // Reads block until a message starts, so a client that leaves or stays silent this
                // long frees its handler thread.
                clientSocket.setSoTimeout(30000); // 30 second timeout
                
                System.out.println("Handling client: " + clientSocket.getInetAddress());
                
                // One message and one ACK per pass. The loop ends when the reader returns null
                // (nothing but whitespace) or throws.
                while (!clientSocket.isClosed() && clientSocket.isConnected()) {
                    String hl7Message = readHL7MessageByChar();
                    
                    if (hl7Message == null || hl7Message.trim().isEmpty()) {
                        break; // Client disconnected or error
                    }
                    
                    System.out.println("Received HL7 message from " + clientSocket.getInetAddress());
                    System.out.println("Message length: " + hl7Message.length() + " characters");
                    
                    String ackMessage = processHL7Message(hl7Message);
                    sendHL7Message(ackMessage);
                    System.out.println("Sent ACK response to " + clientSocket.getInetAddress());
                }
                
            } catch (Exception e) {
                System.err.println("Error handling client " + clientSocket.getInetAddress() + ": " + e.getMessage());
            } finally {
                closeConnection();
            }
        }
        
        /**
         * Blocks until MSH is seen, then polls available(). A message ends in one of three ways: once
         * MSH is seen, a CR followed by 50 ms with no further bytes; one second with no new bytes; or end
         * of stream. For example, "MSH|...\rPID|...\r" followed by silence ends after the last CR.
         */
        private String readHL7MessageByChar() throws IOException, InterruptedException {
            StringBuilder message = new StringBuilder();
            int charRead;
            int consecutiveCR = 0;
            boolean inMessage = false;
            long lastCharTime = System.currentTimeMillis();
            final long MAX_WAIT_TIME = 5000; // 5 seconds max wait for completion
            
            while (!clientSocket.isClosed() && clientSocket.isConnected()) {
                if (inputStream.available() > 0 || !inMessage) {
                    charRead = inputStream.read();
                    
                    if (charRead == -1) {
                        // End of stream
                        break;
                    }
                    
                    char c = (char) charRead;
                    message.append(c);
                    lastCharTime = System.currentTimeMillis();
                    
                    // Check for HL7 message start
                    if (!inMessage && message.toString().startsWith("MSH")) {
                        inMessage = true;
                    }
                    
                    // Track consecutive carriage returns
                    if (c == '\r') {
                        consecutiveCR++;
                    } else {
                        consecutiveCR = 0;
                    }
                    
                    // Check for message completion
                    String currentMessage = message.toString();
                    
                    // HL7 message is complete when:
                    // 1. We're in a message (MSH found)
                    // 2. We have at least one CR
                    // 3. AND we have more content (OBX/INV segments) or this is a simple message ending with CR
                    if (inMessage && consecutiveCR >= 1) {
                        // Check if we have multiple segments (should contain \rOBX or \rINV)
                        // or if this looks like a complete simple message
                        if (currentMessage.contains("MSH") && 
                            (currentMessage.contains("\rOBX") || currentMessage.contains("\rINV") || 
                            currentMessage.endsWith("\r"))) {
                            
                            // Small delay to catch any remaining characters
                            Thread.sleep(50);
                            
                            // If no more data is immediately available, message is complete
                            if (inputStream.available() == 0) {
                                // This is reached at every CR once MSH is seen. The last character
                                // is then a CR, so endsWith("\r") holds and the OBX/INV tests add
                                // nothing. A sender that pauses 50 ms or more after any segment
                                // ends the message at that point.
                                break;
                            }
                        }
                    }
                    
                    // Prevent infinite loops
                    if (message.length() > 100000) { // 100KB limit
                        // Capped at 100000 characters. The exception ends the whole connection
                        // through run's catch, and no ACK is sent.
                        throw new IOException("Message too large");
                    }
                    
                    // Give up if the last character is older than the maximum wait time
                    if (System.currentTimeMillis() - lastCharTime > MAX_WAIT_TIME) {
                        break;
                    }
                    
                } else {
                    // No data available, small delay to prevent CPU spinning
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns whatever has been collected so
                        // far.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    
                    // A started message is complete after one second without new data
                    if (inMessage && (System.currentTimeMillis() - lastCharTime) > 1000) {
                        // The one-second idle limit starts only after MSH.
                        break;
                    }
                }
            }
            
            String result = message.toString();
            // Whitespace-only input becomes null, which run() treats as a disconnect.
            return result.trim().isEmpty() ? null : result;
        }
        
        // Alternative simpler approach reading with blocking reads
        private String readHL7MessageByCharSimple() throws IOException, InterruptedException {
            StringBuilder message = new StringBuilder();
            int charRead;
            long startTime = System.currentTimeMillis();
            
            // Read until we can determine if message is complete
            while ((charRead = inputStream.read()) != -1) {
                char c = (char) charRead;
                message.append(c);
                
                // Look for end of message patterns
                if (c == '\r') {
                    // Check if this looks like end of simple message or end of segment
                    String currentMsg = message.toString();
                    if (currentMsg.contains("MSH") && (currentMsg.contains("\rOBX") || currentMsg.contains("\rINV"))) {
                        // This might be the end, but let's be conservative
                        // Wait a bit to see if more characters follow
                        Thread.sleep(10);
                        if (inputStream.available() == 0) {
                            // No more characters, message is complete
                            break;
                        }
                    }
                }
                
                // Safety checks
                if (System.currentTimeMillis() - startTime > 10000 || message.length() > 100000) {
                    break;
                }
            }
            
            return message.length() > 0 ? message.toString() : null;
        }
        
        /**
         * A parse failure gives AE and any other exception gives AR. An HL7Exception thrown while
         * building the positive ACK also lands in the AE branch.
         */
        private String processHL7Message(String hl7Message) {
            try {
                Message message = parser.parse(hl7Message);
                
                // Generate ACK response
                String ackMessage = generateAckMessage(message, "AA"); // AA = Application Accept
                return ackMessage;
                
            } catch (HL7Exception e) {
                System.err.println("Error parsing HL7 message: " + e.getMessage());
                // Parsing failed, so the negative ACK is built from the raw text.
                return generateNegativeAck(hl7Message, "AE", "Message parsing error");
            } catch (Exception e) {
                System.err.println("Error processing message: " + e.getMessage());
                return generateNegativeAck(hl7Message, "AR", "Internal server error");
            }
        }
        
        /**
         * Builds a v2.5 ACK. The original MSH-3/MSH-4 become the receiver, MSA-2 echoes the
         * original MSH-10, and missing values become "Unknown".
         */
        private String generateAckMessage(Message originalMessage, String ackCode) throws HL7Exception {
            Terser terser = new Terser(originalMessage);
            
            ACK ack = new ACK();
            
            // Populate MSH segment
            MSH msh = ack.getMSH();
            msh.getFieldSeparator().setValue("|");
            msh.getEncodingCharacters().setValue("^~\\&");
            msh.getSendingApplication().getNamespaceID().setValue(serverName);
            msh.getSendingFacility().getNamespaceID().setValue(serverName);
            
            // Reverse the sender and receiver from original message
            String receivingApp = terser.get("/.MSH-3-1");
            String receivingFacility = terser.get("/.MSH-4-1");
            msh.getReceivingApplication().getNamespaceID().setValue(receivingApp != null ? receivingApp : "Unknown");
            msh.getReceivingFacility().getNamespaceID().setValue(receivingFacility != null ? receivingFacility : "Unknown");
            
            // Local time with a numeric zone offset: 14 digits followed by a sign and four digits.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
            msh.getDateTimeOfMessage().getTime().setValue(dateFormat.format(new Date()));
            msh.getMessageType().getMessageCode().setValue("ACK");
            
            // Get original trigger event
            String triggerEvent = terser.get("/.MSH-9-2");
            msh.getMessageType().getTriggerEvent().setValue(triggerEvent != null ? triggerEvent : "");
            msh.getMessageType().getMessageStructure().setValue("ACK");
            // The control ID comes from the current millisecond, so two ACKs built in the same
            // millisecond share an ID.
            msh.getMessageControlID().setValue("ACK_" + System.currentTimeMillis());
            msh.getProcessingID().getProcessingID().setValue("P");
            
            String version = terser.get("/.MSH-12-1");
            // The original version is echoed, with 2.5.1 when absent. The ACK structure itself is
            // always the v2.5 class.
            msh.getVersionID().getVersionID().setValue(version != null ? version : "2.5.1");
            
            // Populate MSA segment
            MSA msa = ack.getMSA();
            msa.getAcknowledgmentCode().setValue(ackCode);
            msa.getMessageControlID().setValue(terser.get("/.MSH-10-1") != null ? terser.get("/.MSH-10-1") : "Unknown");
            
            return ack.encode();
        }
        
        private String generateNegativeAck(String originalMessage, String ackCode, String errorMessage) {
            try {
                // Try to extract basic info from original message for ACK
                String[] lines = originalMessage.split("\r");
                if (lines.length == 0) {
                    return createMinimalAck("Unknown", "Unknown", "", "Unknown", ackCode, errorMessage);
                }
                
                String mshLine = lines[0];
                
                // Parse MSH fields more carefully
                String[] mshFields = mshLine.split("\\|", -1); // -1 to keep empty fields
                String sendingApp = mshFields.length > 2 ? mshFields[2] : "Unknown";
                String sendingFacility = mshFields.length > 3 ? mshFields[3] : "Unknown";
                String[] messageType = mshFields.length > 8 ? mshFields[8].split("\\^", -1) : new String[0];
                String triggerEvent = messageType.length > 1 ? messageType[1] : "";
                String messageControlId = mshFields.length > 9 ? mshFields[9] : "Unknown";
                
                return createMinimalAck(sendingApp, sendingFacility, triggerEvent, messageControlId, ackCode, errorMessage);
                
            } catch (Exception e) {
                // Any failure here yields AR, whatever code was requested.
                return createMinimalAck("Unknown", "Unknown", "", "Unknown", "AR", "Severe error processing message");
            }
        }
        
        /**
         * Hand-built ACK that needs no parser. MSH-5 and MSH-6 get the original sending application
         * and facility, and the trigger is the original one. The error text goes into MSA-3, and a
         * CR ends the MSA segment.
         */
        private String createMinimalAck(String sendingApp, String sendingFacility, String triggerEvent,
                String messageControlId, String ackCode, String errorMessage) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
            String timestamp = dateFormat.format(new Date());
            
            StringBuilder ack = new StringBuilder();
            ack.append("MSH|^~\\&|").append(serverName).append("|").append(serverName).append("|")
               .append(sendingApp).append("|").append(sendingFacility).append("|")
               .append(timestamp).append("||")
               .append("ACK^").append(triggerEvent).append("^ACK|")
               .append("ACK_").append(System.currentTimeMillis()).append("|")
               .append("P|2.5.1\r");
            
            ack.append("MSA|").append(ackCode).append("|").append(messageControlId);
            
            if (errorMessage != null && !errorMessage.isEmpty()) {
                ack.append("|").append(errorMessage);
            }
            ack.append("\r");
            
            return ack.toString();
        }
        
        private void sendHL7Message(String message) throws IOException {
            if (message != null && !message.trim().isEmpty()) {
                // Uses the platform default charset, and no framing bytes are added around the
                // message.
                outputStream.write(message.getBytes());
                outputStream.flush();
            }
        }
        
        private void closeConnection() {
            try {
                // Closing either stream of a Socket also closes the socket; the isClosed check
                // avoids a second close.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
                if (clientSocket != null && !clientSocket.isClosed()) {
                    clientSocket.close();
                }
                System.out.println("Client disconnected: " + (clientSocket != null ? clientSocket.getInetAddress() : "unknown"));
            } catch (IOException e) {
                System.err.println("Error closing client connection: " + e.getMessage());
            }
        }
    }
    
    // Test client to send sample HL7 messages
    public static class TestHL7Client {
        /**
         * Writes one character at a time with a 1 ms pause to exercise the server's polling
         * reader. write(int) sends only the low 8 bits of each char.
         */
        public static void sendTestMessage(String host, int port, String hl7Message) throws IOException {
            Socket socket = new Socket(host, port);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            
            // Send message character by character
            System.out.println("Sending test message character by character...");
            for (char c : hl7Message.toCharArray()) {
                outputStream.write(c);
                outputStream.flush();
                try {
                    Thread.sleep(1); // Small delay between characters
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            // Wait for ACK with timeout
            System.out.println("Waiting for ACK...");
            StringBuilder response = new StringBuilder();
            int charRead;
            long startTime = System.currentTimeMillis();
            
            // read blocks with no socket timeout, so the 5-second check runs only when a byte
            // arrives.
            while ((charRead = inputStream.read()) != -1) {
                response.append((char) charRead);
                
                // Check if we have a complete ACK (ends with \r and contains MSA)
                String currentResponse = response.toString();
                if (currentResponse.contains("MSA|") && currentResponse.endsWith("\r")) {
                    break;
                }
                
                // Timeout after 5 seconds
                if (System.currentTimeMillis() - startTime > 5000) {
                    break;
                }
            }
            
            System.out.println("Complete ACK response:\n" + response.toString());
            
            outputStream.close();
            inputStream.close();
            socket.close();
        }
    }
    
    public static void main(String[] args) {
        // Default port. A non-numeric first argument falls back to it.
        int port = 65002;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("Invalid port, using default: " + port);
            }
        }
        
        HL7ServerWithAck server = new HL7ServerWithAck(port, "MyHL7Server");
        
        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutting down HL7 server...");
            server.stop();
        }));
        
        try {
            server.start();
        } catch (IOException e) {
            System.err.println("Failed to start HL7 server: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
