/*
 * Mutable holder for one test parameter mapping row: list id, test and parameter ids, parameter
 * name, system test code, machine id and facility id, each with a getter and setter.
 */
package utilities;

public class LisTestParameters {
    private int list_id;
    private int testId;
    private int parameterId;
    private String parameterName;
    private String systemTestCode;
    private String machineId;
    /**
     * Holds whatever the seven-argument constructor or the setter passes in, null included; only
     * the six-argument constructor supplies a default.
     */
    private String facilityId;

    public LisTestParameters(int list_id, int testId, int parameterId, String parameterName, String systemTestCode, String machineId) {
        // The six-argument form fills facilityId with an empty string rather than null, so
        // getFacilityId returns "" for rows built without a facility.
        this(list_id, testId, parameterId, parameterName, systemTestCode, machineId, "");
    }

    public LisTestParameters(int list_id, int testId, int parameterId, String parameterName, String systemTestCode, String machineId, String facilityId) {
        this.list_id = list_id;
        this.testId = testId;
        this.parameterId = parameterId;
        this.parameterName = parameterName;
        this.systemTestCode = systemTestCode;
        this.machineId = machineId;
        this.facilityId = facilityId;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public int getParameterId() {
        return parameterId;
    }

    public void setParameterId(int parameterId) {
        this.parameterId = parameterId;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getSystemTestCode() {
        return systemTestCode;
    }

    public void setSystemTestCode(String systemTestCode) {
        this.systemTestCode = systemTestCode;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public int getList_id() {
        return list_id;
    }

    public void setList_id(int list_id) {
        this.list_id = list_id;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

}
