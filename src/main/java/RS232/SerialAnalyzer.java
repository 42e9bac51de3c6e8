package RS232;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import dbConnection.H2Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import log.AddToDisplay;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A serial analyzer that MyThread configures with the setters below and then starts: run() opens
 * the COM port with jSerialComm and hands every received chunk to receive(), which each protocol
 * implements. Results are saved with saveResults().
 */
public abstract class SerialAnalyzer extends Thread {

    private final String analyzerName;
    private String COMPORT;
    private int BAUD = 9600;
    private int PARITY = SerialPort.NO_PARITY;
    private int DATABIT_LENGTH = 8;
    private int STOPBIT = SerialPort.ONE_STOP_BIT;
    protected Integer machineId;
    private SerialPort port;

    protected SerialAnalyzer(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    /** Reads the characters of one received chunk (each byte is one ISO-8859-1 character). */
    protected abstract void receive(String chunk);

    @Override
    public void run() {
        display("handler started...", 1);
        try {
            port = SerialPort.getCommPort(COMPORT);
            port.setComPortParameters(BAUD, DATABIT_LENGTH, STOPBIT, PARITY);
            port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            if (!port.openPort()) {
                display("Connection failed: could not open " + COMPORT, 3);
                return;
            }
            SerialConnectionSupport.installAdaptiveHandshake(port, new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    try {
                        receive(new String(event.getReceivedData(), StandardCharsets.ISO_8859_1));
                    } catch (RuntimeException exception) {
                        display("Result processing failed: " + exception.getMessage(), 3);
                        logger.PrintStackTrace(exception);
                    }
                }
            }, analyzerName);
            display("Connected successfully; listening on " + COMPORT, 0);
        } catch (RuntimeException exception) {
            display("Connection failed on " + COMPORT + ": " + exception.getMessage(), 3);
            logger.PrintStackTrace(exception);
        }
    }

    protected void send(char value) {
        port.writeBytes(new byte[]{(byte) value}, 1);
    }

    /**
     * Saves rows of patient_id, parameter, value and optional units, flags, status and serial the
     * way the other drivers do: the parameter is learnt for mapping, its mapped id is looked up by
     * system code, and the result is stored with today's date.
     */
    protected void saveResults(JSONArray rows) {
        H2Connection h2 = new H2Connection();
        Map<String, String> parameterIds = new HashMap<>();
        h2.returnMachineMappings(String.valueOf(machineId)).forEach(mapping -> {
            JSONObject row = (JSONObject) mapping;
            parameterIds.put(row.optString("system_code").trim().toUpperCase(), row.optString("parameter_id"));
        });
        int saved = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String code = row.getString("parameter");
            try {
                h2.saveMachineParameters(String.valueOf(machineId), code);
            } catch (IOException exception) {
                display("could not save test parameter " + code + " for later mapping: " + exception.getMessage(), 2);
            }
            if (H2Connection.saveOtherMachineResultWithoutParameter(code, parameterIds.getOrDefault(code.toUpperCase(), ""),
                    row.getString("value"), LocalDate.now().toString(), String.valueOf(machineId),
                    row.getString("patient_id"), row.optString("serial"), "", row.optString("flags"),
                    row.optString("status"), "", row.optString("units"))) {
                saved++;
            }
        }
        display("saved " + saved + " of " + rows.length() + " result(s)", saved == rows.length() ? 0 : 2);
    }

    protected void display(String message, int level) {
        AddToDisplay.Display(analyzerName + ": " + message, level);
    }

    public void setMachineId(Integer machineId) {
        this.machineId = machineId;
    }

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
