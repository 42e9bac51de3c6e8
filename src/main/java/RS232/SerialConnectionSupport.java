/*
 * Registers a driver's data listener on an opened port. When jSerialComm refuses the listener, an
 * error naming the analyzer and the port's system name is displayed; nothing is thrown or
 * returned.
 */
package RS232;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;

import log.AddToDisplay;
import log.DisplayMessageType;

/**
 * Joins a serial driver's data listener to the port it has just opened; the drivers register
 * their listener only through here.
 */
public class SerialConnectionSupport {

    public static void installAdaptiveHandshake(SerialPort port, SerialPortDataListener listener, String analyzerName) {
        if (!port.addDataListener(listener)) {
            AddToDisplay.Display(analyzerName + ": could not register the serial data listener on "
                    + port.getSystemPortName(), DisplayMessageType.ERROR);
        }
    }
}
