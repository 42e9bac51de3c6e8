/*
 * Copies the five static serial settings into the analyzer through its setters. It then reads
 * every serial machine from H2 and sets the machine id of the one whose stored port equals
 * COMPORT.
 */
package RS232;

import dbConnection.H2Connection;

import utilities.Machines;

/**
 * The legacy serial machines get no setters: MyThread fills RS232Settings right before it creates
 * each of them, and the next machine's configure step overwrites those statics, so a legacy machine
 * takes them when it is created. Its machine is the serial machine saved with that COM port.
 */
class LegacySerialMachine {

    static void configure(SerialAnalyzer analyzer) {
        analyzer.setCOMPORT(RS232Settings.COMPORT);
        analyzer.setBAUD(RS232Settings.BAUD);
        analyzer.setPARITY(RS232Settings.PARITY);
        analyzer.setDATABIT_LENGTH(RS232Settings.DATABIT_LENGTH);
        analyzer.setSTOPBIT(RS232Settings.STOPBIT);
        for (Machines machine : new H2Connection().returnMachinesListWithSerial()) {
            // The stored port is trimmed and compared ignoring case, so "com3 " matches "COM3".
            // There is no break, so the last matching machine wins; with no match, the machine id
            // stays unset.
            if (RS232Settings.COMPORT.equalsIgnoreCase(String.valueOf(machine.getComport()).trim())) {
                analyzer.setMachineId(Integer.valueOf(machine.getMachineId()));
            }
        }
    }
}
