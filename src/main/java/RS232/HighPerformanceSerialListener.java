/*
 * Opens a serial port with jSerialComm and, on each data-available event, reads what is waiting
 * into a fixed buffer. It rebuilds newline-terminated messages from the bytes and prints each
 * complete one. main starts it from command-line arguments and keeps the process alive until the
 * running flag clears.
 */
package RS232;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public class HighPerformanceSerialListener {
    private SerialPort serialPort;
    /**
     * Reused on every event. Each read is capped at this buffer's 1024-byte size.
     */
    private final byte[] readBuffer = new byte[1024];
    /**
     * Holds a partial line across events until its newline arrives.
     */
    private final StringBuilder messageBuilder = new StringBuilder(1024);
    /**
     * Volatile because main's loop reads it while stop may write it from another thread.
     */
    private volatile boolean running = true;
    
    public void startListening(String portName, int baudRate, int parity) {
        serialPort = SerialPort.getCommPort(portName);
        serialPort.setBaudRate(baudRate);
        serialPort.setParity(parity);
        // Blocking reads wait up to 100 ms.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 100);
        
        // The listener is registered before the port opens, so data arriving right after opening
        // is caught.
        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }
            
            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
                    return;
                
                try {
                    int bytesAvailable = serialPort.bytesAvailable();
                    if (bytesAvailable <= 0) return;
                    
                    int bytesToRead = Math.min(bytesAvailable, readBuffer.length);
                    int numBytesRead = serialPort.readBytes(readBuffer, bytesToRead);
                    
                    // If readBytes reports a negative count, processData's loop runs zero times.
                    processData(readBuffer, numBytesRead);
                    
                } catch (Exception e) {
                    System.err.println("Error in serialEvent: " + e.getMessage());
                }
            }
        });
        
        if (!serialPort.openPort()) {
            System.err.println("Failed to open port");
            return;
        }
        
        System.out.println("Listening on " + portName + "...");
    }
    
    private void processData(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            // Masking maps each byte to a char from 0 to 255, one char per byte, with no
            // multi-byte decoding.
            char c = (char) (buffer[i] & 0xFF);
            
            // Only '\n' ends a message. A preceding '\r' stays in the text.
            if (c == '\n') {
                String completeMessage = messageBuilder.toString();
                messageBuilder.setLength(0); // Clear builder
                
                // Process the complete message
                handleCompleteMessage(completeMessage);
            } else {
                messageBuilder.append(c);
            }
        }
    }
    
    private void handleCompleteMessage(String message) {
        System.out.println("Received: " + message);
    }
    
    public void stop() {
        running = false;
        if (serialPort != null && serialPort.isOpen()) {
            // The listener is removed before the port closes.
            serialPort.removeDataListener();
            serialPort.closePort();
        }
    }
    
    public static void main(String[] args) {
        HighPerformanceSerialListener listener = new HighPerformanceSerialListener();
        // args[0] is the port name and args[1] the baud rate. Parity is fixed to none.
        listener.startListening(args[0], Integer.parseInt(args[1]), SerialPort.NO_PARITY);
        
        // Keep the application running
        try {
            // Polls once a second, and stop always runs on exit, even after an interrupt.
            while (listener.running) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listener.stop();
        }
    }
}
