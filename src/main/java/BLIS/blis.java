/*
 * Saves one reading through H2Connection.saveOtherMachineResultWithoutParameter. It passes
 * equipmentName first, then the measure id and the value as text, today's date from
 * LocalDate.now() in yyyy-MM-dd form, and the specimen and test type ids, with empty strings in
 * the other places.
 */
package BLIS;

import dbConnection.H2Connection;

import java.time.LocalDate;

/**
 * Legacy direct result path: one value of a specimen, stored with the program's other results.
 */
public class blis {

    /**
     * @return "1" when the value was saved, "0" otherwise
     */
    public static String saveResults(String specimenId, int measureId, float value, String testTypeId,
            String equipmentName) {
        boolean saved = H2Connection.saveOtherMachineResultWithoutParameter(equipmentName, String.valueOf(measureId),
                String.valueOf(value), LocalDate.now().toString(), "", specimenId, "", "", "", testTypeId, "");
        return saved ? "1" : "0";
    }
}
