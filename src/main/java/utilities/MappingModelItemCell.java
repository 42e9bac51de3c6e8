/*
 * Holds one mapping row of list, test and parameter ids, parameter name, system test code and
 * machine id, and turns it into a seven-cell table row.
 */
package utilities;

import java.text.DecimalFormat;

public class MappingModelItemCell {
    private int list_id;
    private int testId;
    private int parameterId;
    private String parameterName;
    private String systemTestCode;
    private String machineId;

    public MappingModelItemCell(int list_id,int testId, int parameterId, String parameterName, String systemTestCode, String machineId) {
        this.list_id = list_id;
        this.testId = testId;
        this.parameterId = parameterId;
        this.parameterName = parameterName;
        this.systemTestCode = systemTestCode;
        this.machineId = machineId;
    }

    /**
     * Cell 0 holds the object itself; cells 1 to 3 are the ids as formatted text, and cells 4 to 6
     * are the strings exactly as stored.
     */
    public Object[] toTableRow(int row) {

        // The pattern groups thousands and shows no decimals for whole numbers: 12345 becomes
        // "12,345" under comma-grouping symbols and 7 stays "7"; the separator comes from the
        // default locale.
        DecimalFormat dm=new DecimalFormat("#,##0.##");
        return new Object[]{
                this,
                dm.format(getList_id()),
                dm.format(getTestId()),

                dm.format(getParameterId()),

                getParameterName(),
                getSystemTestCode(),
                getMachineId(),

        };
    }

    public int getList_id() {
        return list_id;
    }

    public void setList_id(int list_id) {
        this.list_id = list_id;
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

}
