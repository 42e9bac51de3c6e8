/*
 * Each new instance opens an H2 connection, loads every stored result row, and wraps the list in a
 * table model. The model has eight named columns, each filled by one getter.
 */
package utilities;

import dbConnection.H2Connection;

import java.util.List;

public class AlinityResultsTableModel {

    H2Connection h2Connection;

    {
        h2Connection = new H2Connection();
    }

    public List<AlinityResults> myDbResults = h2Connection.returnAlinityResultsList();

    public FunctionalTableModel<AlinityResults> model = new FunctionalTableModel<>(
            myDbResults,
            new String[]{"MachineSerial", "SampleID", "DateTime", "Result", "Final Result", "NEG_CTRL", "LOW_POS_CTRL", "HIGH_POS_CTRL"},
            AlinityResults::getMachineSerial,
            AlinityResults::getSampleID,
            AlinityResults::getDateTime,
            AlinityResults::getResult,
            AlinityResults::getFinalResult,
            AlinityResults::getNEG_CTRL,
            AlinityResults::getLOW_POS_CTRL,
            AlinityResults::getHIGH_POS_CTRL
    );
}
