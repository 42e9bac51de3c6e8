/*
 * Builds an eleven-column table model over every result that H2Connection returns when an instance
 * is created. The list is read once and is not reloaded here.
 */
package utilities;

import dbConnection.H2Connection;

import java.util.List;

public class ResultsTableModel {

    H2Connection h2Connection = new H2Connection();
    public List<Results> myDbResults = h2Connection.returnResultsList();

    /**
     * Headers pair with getters by position. Moving one array entry without its matching getter
     * mislabels a column.
     */
    public FunctionalTableModel<Results> model = new FunctionalTableModel<>(
            myDbResults,
            new String[]{"Id", "Test Code", "Result", "Units", "DateTime", "Machine", "Facility", "Sample Id", "Serial", "Status", "Flags"},
            Results::getResultId,
            Results::getTest_code,
            Results::getTest_result,
            Results::getTest_units,
            Results::getTest_date,
            Results::getMachine_id,
            Results::getFacility,
            Results::getPatient_id,
            Results::getSerial,
            Results::getUploaded,
            Results::getFlags
    );

}
