/*
 * Holds one result row as thirteen String fields, each with a plain getter and setter and no
 * validation, so dates, results and flags are kept as text exactly as given. ResultsTableModel
 * reads these getters to fill its table columns. Instances are mutable, so any holder of a
 * reference sees later setter changes.
 */
package utilities;

public class Results {
    private String resultId;
    private String test_code;
    /**
     * The constructor does not set this field, so it stays null until setSys_test_code is called.
     * ResultsTableModel has no column for it.
     */
    private String sys_test_code;
    private String test_result;
    private String test_units;
    private String test_date;
    private String machine_id;
    /**
     * Shown under the "Sample Id" column by ResultsTableModel.
     */
    private String patient_id;
    private String serial;
    /**
     * Shown under the "Status" column by ResultsTableModel, not resultstatus.
     */
    private String uploaded;
    private String flags;
    private String resultstatus;
    private String facility;

    /**
     * Takes the other twelve fields in this exact order. Every parameter is a String, so swapping
     * two arguments still compiles and silently stores values in the wrong fields.
     */
    public Results(String resultId, String test_code, String test_result, String test_units, String test_date, String machine_id, String patient_id, String serial, String uploaded, String flags, String resultstatus, String facility) {
        this.resultId = resultId;
        this.test_code = test_code;
        this.test_result = test_result;
        this.test_units = test_units;
        this.test_date = test_date;
        this.machine_id = machine_id;
        this.patient_id = patient_id;
        this.serial = serial;
        this.uploaded = uploaded;
        this.flags = flags;
        this.resultstatus = resultstatus;
        this.facility = facility;
    }

    // Getters and setters
    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public String getTest_code() {
        return test_code;
    }

    public void setTest_code(String test_code) {
        this.test_code = test_code;
    }

    public String getSys_test_code() {
        return sys_test_code;
    }

    public void setSys_test_code(String sys_test_code) {
        this.sys_test_code = sys_test_code;
    }

    public String getTest_result() {
        return test_result;
    }

    public void setTest_result(String test_result) {
        this.test_result = test_result;
    }

    public String getTest_units() {
        return test_units;
    }

    public void setTest_units(String test_units) {
        this.test_units = test_units;
    }

    public String getTest_date() {
        return test_date;
    }

    public void setTest_date(String test_date) {
        this.test_date = test_date;
    }

    public String getMachine_id() {
        return machine_id;
    }

    public void setMachine_id(String machine_id) {
        this.machine_id = machine_id;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUploaded() {
        return uploaded;
    }

    public void setUploaded(String uploaded) {
        this.uploaded = uploaded;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getResultstatus() {
        return resultstatus;
    }

    public void setResultstatus(String resultstatus) {
        this.resultstatus = resultstatus;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }
}
