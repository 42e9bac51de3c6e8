/*
 * Each analyzer is set up through the setters and then started. run opens and configures the port,
 * registers a listener through SerialConnectionSupport and returns; after that, data arrives on
 * jSerialComm's event thread. Each chunk is decoded as ISO-8859-1 and given to the subclass's
 * receive, which keeps its own buffer and answers through send. A disconnect closes the port, and
 * an exception in receive is displayed and logged without stopping the listener.
 */
package RS232;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.nio.charset.StandardCharsets;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

/**
 * A serial analyzer that MyThread configures with the setters below and then starts: run() opens
 * the COM port with jSerialComm and hands every received chunk to receive(), which each protocol
 * implements.
 */
public abstract class SerialAnalyzer extends Thread {

    /**
     * Prefixes every displayed line and is the label passed to SerialConnectionSupport.
     */
    private final String analyzerName;
    private String COMPORT;
    private int BAUD;
    private int PARITY;
    private int DATABIT_LENGTH;
    private int STOPBIT;
    /**
     * Null until setMachineId or LegacySerialMachine sets it; subclasses pass it on to the result
     * savers.
     */
    protected Integer machineId;
    /**
     * Assigned only in run(), so send works only after run has opened the port; receive is called
     * only after that point.
     */
    private SerialPort port;

    protected SerialAnalyzer(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    /** Reads the characters of one received chunk (each byte is one ISO-8859-1 character). */
    protected abstract void receive(String chunk);

    @Override
    public void run() {
        display("handler started...", DisplayMessageType.TITLE);
        try {
            // The setter values are read here, so all of them must be set before start().
            port = SerialPort.getCommPort(COMPORT);
            // jSerialComm takes baud, data bits, stop bits and parity in that order, which differs
            // from the order of the fields above.
            port.setComPortParameters(BAUD, DATABIT_LENGTH, STOPBIT, PARITY);
            port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            // Non-blocking reads are enough because data arrives through the listener, not through
            // read calls on this thread.
            port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            if (!port.openPort()) {
                display("Connection failed: could not open " + COMPORT, DisplayMessageType.ERROR);
                return;
            }
            SerialConnectionSupport.installAdaptiveHandshake(port, new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        // Closing stops jSerialComm polling a port that is gone.
                        display("serial device disconnected from " + COMPORT, DisplayMessageType.ERROR);
                        port.closePort();
                        return;
                    }
                    try {
                        // ISO-8859-1 maps each byte to exactly one char, so control bytes stay
                        // intact and a chunk boundary can never split a character.
                        receive(new String(event.getReceivedData(), StandardCharsets.ISO_8859_1));
                    } catch (RuntimeException exception) {
                        // Catching here keeps a failing message inside the listener, so the next
                        // chunk is still delivered.
                        display("Result processing failed: " + exception.getMessage(), DisplayMessageType.ERROR);
                        logger.PrintStackTrace(exception);
                    }
                }
            }, analyzerName);
            display("Connected successfully; listening on " + COMPORT, DisplayMessageType.INFORMATION);
        } catch (RuntimeException exception) {
            display("Connection failed on " + COMPORT + ": " + exception.getMessage(), DisplayMessageType.ERROR);
            logger.PrintStackTrace(exception);
        }
    }

    protected void send(char value) {
        // The cast keeps the char's low byte, so chars 0 to 255 go out as the same bytes they
        // arrived as.
        port.writeBytes(new byte[]{(byte) value}, 1);
    }

    protected void display(String message, int level) {
        AddToDisplay.Display(analyzerName + ": " + message, level);
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }

    /**
     * Setters only store values; nothing changes a port that is already open.
     */
    public void setCOMPORT(String aCOMPORT) {
        COMPORT = aCOMPORT;
    }

    public void setBAUD(int aBAUD) {
        BAUD = aBAUD;
    }

    public void setPARITY(int aPARITY) {
        PARITY = aPARITY;
    }

    /**
     * MyThread passes some classes the stored count (2) instead of jSerialComm's TWO_STOP_BITS (3);
     * jSerialComm's 2 (one and a half) is never asked for, so 2 is read as two stop bits.
     */
    public void setSTOPBIT(int aSTOPBIT) {
        STOPBIT = aSTOPBIT == 2 ? SerialPort.TWO_STOP_BITS : aSTOPBIT;
    }

    public void setDATABIT_LENGTH(int aDATABIT_LENGTH) {
        DATABIT_LENGTH = aDATABIT_LENGTH;
    }
}
