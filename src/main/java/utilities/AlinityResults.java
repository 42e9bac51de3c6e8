/*
 * Mutable row holding one stored result: the machine serial, sample ID, timestamp, raw and final
 * result, and three control values. Every value is kept as a string, so nothing is parsed or
 * checked here. The getters double as column extractors for the results table model.
 */
package utilities;

public class AlinityResults {

    private String MachineSerial;
    private String SampleID;
    private String DateTime;
    private String Result;
    private String FinalResult;
    private String NEG_CTRL;
    private String LOW_POS_CTRL;
    private String HIGH_POS_CTRL;

    /**
     * Arguments come in the same order as the table model's columns. Values, including null or
     * empty strings, are stored as given without validation.
     */
    public AlinityResults(String MachineSerial, String SampleID, String DateTime, String Result, String FinalResult, String NEG_CTRL, String LOW_POS_CTRL, String HIGH_POS_CTRL) {
        this.MachineSerial = MachineSerial;
        this.SampleID = SampleID;
        this.DateTime = DateTime;
        this.Result = Result;
        this.FinalResult = FinalResult;
        this.NEG_CTRL = NEG_CTRL;
        this.LOW_POS_CTRL = LOW_POS_CTRL;
        this.HIGH_POS_CTRL = HIGH_POS_CTRL;
    }

    /**
     * Plain accessors with no checks; each getter is passed by method reference as one column of
     * AlinityResultsTableModel.
     */
    public String getMachineSerial() {
        return MachineSerial;
    }

    public void setMachineSerial(String MachineSerial) {
        this.MachineSerial = MachineSerial;
    }

    public String getSampleID() {
        return SampleID;
    }

    public void setSampleID(String SampleID) {
        this.SampleID = SampleID;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String DateTime) {
        this.DateTime = DateTime;
    }

    public String getResult() {
        return Result;
    }

    public void setResult(String Result) {
        this.Result = Result;
    }

    public String getFinalResult() {
        return FinalResult;
    }

    public void setFinalResult(String FinalResult) {
        this.FinalResult = FinalResult;
    }

    public String getNEG_CTRL() {
        return NEG_CTRL;
    }

    public void setNEG_CTRL(String NEG_CTRL) {
        this.NEG_CTRL = NEG_CTRL;
    }

    public String getLOW_POS_CTRL() {
        return LOW_POS_CTRL;
    }

    public void setLOW_POS_CTRL(String LOW_POS_CTRL) {
        this.LOW_POS_CTRL = LOW_POS_CTRL;
    }

    public String getHIGH_POS_CTRL() {
        return HIGH_POS_CTRL;
    }

    public void setHIGH_POS_CTRL(String HIGH_POS_CTRL) {
        this.HIGH_POS_CTRL = HIGH_POS_CTRL;
    }

}
