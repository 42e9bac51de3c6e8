/*
 * Holds one machine's configuration as thirteen strings set by the constructor. Nothing is parsed
 * or checked, so numeric values such as port, baudrate and databits stay text and may be null or
 * empty. Only the comport can change after construction.
 */
package utilities;

/**
 * Plain holder for one configured machine. Every field is a String, as stored.
 */
public class Machines {
    private String machineId;
    private String machineName;
    private String serialNumber;
    private String filePath;
    private String transmission_type;
    private String ipaddress;
    private String port;
    private String connection_type;
    private String comport;
    private String baudrate;
    private String stopbits;
    private String databits;
    private String parity;

    /**
     * All thirteen parameters are Strings matched by position, so swapping two arguments, for
     * example baudrate and stopbits, still compiles. transmissionType and connectionType are
     * stored in transmission_type and connection_type.
     */
    public Machines(String machineId, String machineName, String serialNumber, String filePath, String transmissionType, String ipaddress, String port, String connectionType, String comport, String baudrate, String stopbits, String databits, String parity) {
        this.machineId = machineId;
        this.machineName = machineName;
        this.serialNumber = serialNumber;
        this.filePath = filePath;
        this.transmission_type = transmissionType;
        this.ipaddress = ipaddress;
        this.port = port;
        this.connection_type = connectionType;
        this.comport = comport;
        this.baudrate = baudrate;
        this.stopbits = stopbits;
        this.databits = databits;
        this.parity = parity;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTransmission_type() {
        return transmission_type;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public String getPort() {
        return port;
    }

    public String getConnection_type() {
        return connection_type;
    }

    public String getComport() {
        return comport;
    }

    public String getBaudrate() {
        return baudrate;
    }

    public String getStopbits() {
        return stopbits;
    }

    public String getDatabits() {
        return databits;
    }

    public String getParity() {
        return parity;
    }

    /**
     * This is the only setter; every other field keeps its constructor value for the life of the
     * object.
     */
    public void setComport(String comport) {
        this.comport = comport;
    }
}
