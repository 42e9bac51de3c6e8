/*
 * Checks H2Connection against the shared analyzer database: machine lists filtered by connection
 * type, test codes and LIS mappings per facility, duplicate-result checks, and the queue that
 * turns saved results into JSON posted to the LIS. Every test creates its own machine and looks
 * only at rows with that machine's id, because rows from other tests and earlier runs stay in the
 * database. The queue tests post to a FakeLis server, which is the ALIS_IP setting while it is
 * open.
 */
package dbConnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import utilities.FakeLis;
import utilities.LisTestParameters;
import utilities.Machines;

class H2ConnectionTest {

    private final H2Connection h2 = new H2Connection();

    /**
     * An empty id makes saveMachine insert a new row and return the id the database assigns. Only
     * the name and connection type vary, and the other fields are fixed sample values.
     */
    private String machine(String name, String type) {
        return h2.saveMachine(new Machines("", name, "SN1", "/tmp/x", "", "127.0.0.1", "5000", type, "/dev/COM7",
                "9600", "1", "8", "NONE"));
    }

    /**
     * Matching on id keeps rows from other tests or runs out of the check.
     */
    private static boolean listed(List<Machines> machines, String id) {
        return machines.stream().anyMatch(m -> m.getMachineId().equals(id));
    }

    @Test
    void machineListsSelectByConnectionType() {
        String socket = machine("Mindray BS-240 Pro", "SOCKET");
        String serial = machine("HumaLyte Plus", "SERIAL");
        // The lower-case type "folder location" still lands in the folder list, and the assertion
        // below depends on that.
        String folder = machine("Cobas c311", "folder location");
        // A GENEXPERT on SOCKET behaves like any socket machine: it is in the IP list and not in
        // the folder list.
        String genexpert = machine("GENEXPERT", "SOCKET");
        assertTrue(listed(h2.returnMachinesListWithIps(), socket) && listed(h2.returnMachinesListWithIps(), genexpert));
        assertFalse(listed(h2.returnMachinesListWithIps(), serial));
        assertTrue(listed(h2.returnMachinesListWithSerial(), serial));
        List<Machines> folders = h2.returnMachinesListWithFolders();
        assertTrue(listed(folders, folder));
        assertFalse(listed(folders, socket) || listed(folders, genexpert));

        Machines saved = h2.returnMachinesDetailsMachine(serial);
        saved.setComport("/dev/COM9");
        // Saving a machine that already has an id updates that row and returns the same id.
        assertEquals(serial, h2.saveMachine(saved));
        assertEquals("/dev/COM9", h2.returnMachinesDetailsMachine(serial).getComport());
        // An unknown id gives null.
        assertNull(h2.returnMachinesDetailsMachine("999999"));
    }

    @Test
    void testCodesAreKeptOnceAndMappingsFollowTheFacility() throws Exception {
        String id = machine("Genrui KT-6610", "SOCKET");
        assertTrue(h2.saveMachineParameters(id, "WBC"));
        // Saving the same code twice still returns true, and selectDistinctTestCodes lists each
        // code once in order, so HGB comes before WBC.
        assertTrue(h2.saveMachineParameters(id, "WBC"));
        h2.saveMachineSystemTestCode(id, "HGB");
        assertEquals(List.of("HGB", "WBC"), h2.selectDistinctTestCodes(id));

        // The first mapping has no facility, and the next two share facility FAC-9 and parameter
        // 302. The third therefore replaces the second's system code, leaving two rows in all.
        h2.saveTestMapping(id, new LisTestParameters(1, 2, 301, "White cells", "WBC", id));
        h2.saveTestMapping(id, new LisTestParameters(1, 2, 302, "White cells", "WBC", id, "FAC-9"));
        h2.saveTestMapping(id, new LisTestParameters(1, 2, 302, "White cells", "WBC2", id, "FAC-9"));
        JSONArray all = h2.returnMachineMappings(id);
        assertEquals(2, all.length());
        JSONObject row = all.getJSONObject(1);
        assertEquals("WBC2", row.getString("system_code"));
        assertEquals(302, row.getInt("parameter_id"));
        assertTrue(row.length() >= 5);
        // FAC-9 sees its own row plus the row with no facility (2), and OTHER sees only the row
        // with no facility (1).
        assertEquals(2, h2.returnMachineMappings(id, "FAC-9").length());
        assertEquals(1, h2.returnMachineMappings(id, "OTHER").length());
        // The facility lookup ignores surrounding spaces and case, and an unknown facility
        // resolves to an empty string.
        assertEquals("FAC-9", h2.resolveFacilityIdForMappings(" fac-9 "));
        assertEquals("", h2.resolveFacilityIdForMappings("UNKNOWN"));
    }

    @Test
    void duplicateChecksFindTheSavedRow() {
        String id = machine("Cobas c311", "Folder Location");
        // The patient is saved as "AB 12" with a space. "AB12" matches it only when the last
        // argument of isResultAlreadySaved is true, and the four-argument form does not match it.
        h2.saveFileResult("GLU", "GLU", "5.4", "mmol/L", LocalDate.now().toString(), id, "AB 12", "", "FALSE", "", false);
        assertTrue(h2.isResultAlreadySaved(id, "AB 12", "GLU", "5.4", false));
        assertFalse(h2.isResultAlreadySaved(id, "AB12", "GLU", "5.4"));
        assertTrue(h2.isResultAlreadySaved(id, "AB12", "GLU", "5.4", true));
        assertFalse(h2.isResultAlreadySaved(id, "AB 12", "GLU", "5.5"));

        H2Connection.saveOtherMachineResultWithoutParameter("MTB Trace", "", "DETECTED", LocalDate.now().toString(), id,
                "P 7", "", "FALSE", "", "", "fac1");
        // The GeneXpert duplicate check ignores case and spaces in the patient, test, result and
        // facility, so "p7" finds "P 7" and " detected" finds "DETECTED". A different facility
        // does not match.
        assertTrue(h2.isAiGeneXpertResultAlreadySaved(id, "p7", "mtb trace", " detected", "FAC1"));
        assertFalse(h2.isAiGeneXpertResultAlreadySaved(id, "p7", "mtb trace", "detected", "FAC2"));
    }

    @Test
    void queuedResultsArePostedOnceAndARejectedPostStaysQueued() throws Exception {
        String id = machine("Mythic 60", "SOCKET");
        // Mapping HGB to parameter 77 is what lets the queued JSON carry parameter_id 77 for this
        // result.
        h2.saveTestMapping(id, new LisTestParameters(1, 1, 77, "Hemoglobin", "HGB", id));
        H2Connection.saveOtherMachineResultWithoutParameter("HGB", "", "13.2", "2026-12-15", id, "S-1", "", "", "H", "",
                "", "g/dL");
        assertTrue(listed(h2.returnMachinesListWithPendingResults(), id));
        // Moves the machine's pending results into the queue, after which the machine is no longer
        // listed as pending.
        h2.returnResultsListLIS(id);
        assertFalse(listed(h2.returnMachinesListWithPendingResults(), id));
        // Each queued row is a list: item 0 identifies the queue row, item 1 is the JSON body and
        // item 2 is the machine id.
        List<String> queued = h2.returnUnsubmittedJson(1000).stream().filter(r -> r.get(2).equals(id)).findFirst()
                .orElseThrow();
        JSONObject result = new JSONObject(queued.get(1)).getJSONArray("results").getJSONObject(0);
        assertEquals("S-1", result.getString("specimen_id"));
        assertEquals("77", result.getString("parameter_id"));
        assertEquals("g/dL", result.getString("units"));

        try (FakeLis lis = new FakeLis("/api/machine-results", "")) {
            // A 500 answer leaves the row queued. A 200 answer removes it and marks the stored
            // result as uploaded "TRUE".
            lis.status.set(500);
            h2.postMachineResults(queued.get(1), queued.get(0), id);
            assertTrue(h2.returnUnsubmittedJson(1000).stream().anyMatch(r -> r.get(0).equals(queued.get(0))));
            lis.status.set(200);
            h2.postMachineResults(queued.get(1), queued.get(0), id);
            assertFalse(h2.returnUnsubmittedJson(1000).stream().anyMatch(r -> r.get(0).equals(queued.get(0))));
            assertTrue(h2.returnResultsList().stream()
                    .anyMatch(r -> r.getMachine_id().equals(id) && "TRUE".equals(r.getUploaded())));
        }
    }

    @Test
    void repairResetsResultsWhoseQueueRowIsGone() throws Exception {
        String id = machine("Humastar 600", "SERIAL");
        H2Connection.saveOtherMachineResultWithoutParameter("ALT", "", "31", "2026-12-15", id, "S-2", "", "FALSE", "",
                "", "", "U/L");
        h2.returnResultsListLIS(id);
        // While the queue row exists there is nothing to repair (0). After the row is deleted
        // directly below, repair resets one result and the machine is pending again.
        assertEquals(0, h2.repairAnalyzerResultUploadStatus(id));
        // Opens the same database file the program uses in its shared directory. AUTO_SERVER lets
        // this second connection open it alongside the program's own.
        String url = "jdbc:h2:file:" + com.milatec.AnalyzerRuntime.resolveSharedDirectory().resolve("analyzer-interface")
                + ";AUTO_SERVER=TRUE";
        try (var connection = DriverManager.getConnection(url, "sa", "");
                var delete = connection.prepareStatement("DELETE FROM lis_queue WHERE machine_id = ?")) {
            delete.setString(1, id);
            delete.executeUpdate();
        }
        assertEquals(1, h2.repairAnalyzerResultUploadStatus(id));
        assertTrue(listed(h2.returnMachinesListWithPendingResults(), id));
    }
}
