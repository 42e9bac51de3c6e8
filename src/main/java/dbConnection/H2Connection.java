/*
 * Wraps every database use of the program in small methods that each open a connection through
 * connect, run one or a few statements, and close it. Most failures are logged through
 * AddToDisplay and returned as false, 0, "", null or an empty list rather than thrown. Stored
 * results move through results.upload_status: returnResultsListLIS bundles a machine's PENDING
 * rows into one lis_queue payload and marks them QUEUED. postMachineResults then sends a payload
 * and, on success, marks the queue row submitted and its results UPLOADED, while
 * repairAnalyzerResultUploadStatus returns QUEUED rows whose queue row is gone to PENDING. The
 * test_mappings rows also supply each stored result's parameter_id.
 */
package dbConnection;

import com.milatec.AnalyzerRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import log.AddToDisplay;
import log.DisplayMessageType;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.AlinityResults;
import utilities.LisTestParameters;
import utilities.Machines;
import utilities.Results;

/**
 * The program's embedded H2 database. It lives in the runtime's shared directory and is opened
 * with AUTO_SERVER, so the window process and the service process can use it at the same time.
 * Every member opens its own connection; the schema is created on first use.
 */
public class H2Connection {

    /**
     * File name of the database inside the shared directory; H2 adds its own file suffix to it.
     */
    private static final String DATABASE_NAME = "analyzer-interface";
    /**
     * Classpath script that connect runs once per process, split into statements at each ';'.
     */
    private static final String SCHEMA_RESOURCE = "/db/schema.sql";
    private static final String RESULTS_ENDPOINT = "/api/machine-results";
    private static final String MACHINE_COLUMNS = "machine_id, machine_name, serial_number, file_path, transmission_type, "
            + "ipaddress, port, connection_type, comport, baudrate, stopbits, databits, parity";
    private static final String SOCKET = "SOCKET";
    private static final String SERIAL = "SERIAL";
    /**
     * Shared by all instances; the 10 s limit covers only connecting, while each request sets its
     * own 30 s overall limit.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Set once the schema script has run in this JVM, and read and written only under the class
     * lock in connect. A failed run leaves it false, so the next connect tries again.
     */
    private static boolean schemaReady;

    /**
     * Opens the database and creates the schema when it is missing.
     *
     * @return true when the database is reachable
     */
    public boolean ourConnection() {
        // isValid waits at most 5 seconds; opening the connection here also creates the schema
        // when it is missing.
        try (Connection connection = connect()) {
            return connection.isValid(5);
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to open the database: " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    private static Connection connect() throws SQLException {
        // AUTO_SERVER lets a second process open the same file through the first process's server.
        // DB_CLOSE_DELAY=-1 keeps the database open for the JVM's lifetime even when every
        // per-call connection has closed.
        String url = "jdbc:h2:file:" + AnalyzerRuntime.resolveSharedDirectory().resolve(DATABASE_NAME).toAbsolutePath()
                + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
        Connection connection = DriverManager.getConnection(url, "sa", "");
        // The class lock stops two first connects from both running the script, at the cost of a
        // brief lock on every connect.
        synchronized (H2Connection.class) {
            if (!schemaReady) {
                try (InputStream schema = H2Connection.class.getResourceAsStream(SCHEMA_RESOURCE);
                        Statement statement = connection.createStatement()) {
                    // The script runs in every new process against a database that may already
                    // hold the tables, so its statements must tolerate an existing schema.
                    String script = new String(schema.readAllBytes(), StandardCharsets.UTF_8);
                    // Whole lines starting with -- are removed before splitting, so a ';' inside
                    // such a comment line does not cut a statement in two.
                    for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                        if (!sql.isBlank()) {
                            statement.execute(sql);
                        }
                    }
                    schemaReady = true;
                } catch (IOException | SQLException ex) {
                    // The connection is closed before rethrowing, because the caller never
                    // receives it.
                    connection.close();
                    throw new SQLException("Failed to create the database schema: " + ex.getMessage(), ex);
                }
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // Binds the values in order to markers 1 to n; setObject lets the JDBC type follow
            // each value's Java type, so an Integer id binds as a number.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Returns the affected row count and, unlike count, passes SQLException on to the caller.
     */
    private static int update(String sql, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Returns 0 both when the query fails and when it returns no row, so callers that test for
     * more than 0 treat a database error as "not found".
     */
    private static int count(String sql, Object... values) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values);
                ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException ex) {
            AddToDisplay.Display("Database query failed: " + ex.getMessage(), DisplayMessageType.ERROR);
            return 0;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------- machines

    private List<Machines> machines(String where, Object... values) {
        // where is spliced into the SQL text and values are bound to its markers. If reading fails
        // partway, the machines read so far are returned.
        List<Machines> machines = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection,
                        "SELECT " + MACHINE_COLUMNS + " FROM machines " + where + " ORDER BY machine_id", values);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                machines.add(new Machines(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9),
                        rs.getString(10), rs.getString(11), rs.getString(12), rs.getString(13)));
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read machines: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return machines;
    }

    public List<Machines> returnMachinesList() {
        return machines("");
    }

    public List<Machines> returnMachinesListWithIps() {
        // connection_type is upper-cased first, so "socket" and "Socket" both match.
        return machines("WHERE UPPER(connection_type) = ?", SOCKET);
    }

    public List<Machines> returnMachinesListWithSerial() {
        return machines("WHERE UPPER(connection_type) = ?", SERIAL);
    }

    /**
     * Folder machines: connection type Folder Location or Folder Path, in any case. A GENEXPERT
     * saved as a network machine is not one; its sessions are saved by the network path.
     */
    public List<Machines> returnMachinesListWithFolders() {
        return machines("WHERE UPPER(connection_type) IN (UPPER(?), UPPER(?))", "Folder Location", "Folder Path");
    }

    public List<Machines> returnMachinesListWithPendingResults() {
        // The CAST compares the machine id as text, the form insertResult stores in
        // results.machine_id.
        return machines("WHERE CAST(machine_id AS VARCHAR) IN (SELECT machine_id FROM results WHERE upload_status = 'PENDING')");
    }

    public Machines returnMachinesDetailsMachine(String machineId) {
        // The id is trimmed first, so " 7 " finds machine 7; null means no machine has that id.
        List<Machines> machines = machines("WHERE CAST(machine_id AS VARCHAR) = ?", text(machineId).trim());
        return machines.isEmpty() ? null : machines.get(0);
    }

    /**
     * @return the registered "Humastar 200" machine, or null
     */
    public Machines returnHumastar() {
        // The name must equal "humastar 200" apart from case; with several matches, the lowest
        // machine_id is returned.
        List<Machines> machines = machines("WHERE LOWER(machine_name) = 'humastar 200'");
        return machines.isEmpty() ? null : machines.get(0);
    }

    /**
     * Inserts the machine when its id is blank, otherwise updates it.
     *
     * @return the machine id, or "" when saving failed
     */
    public String saveMachine(Machines m) {
        // Values follow MACHINE_COLUMNS without machine_id, and every null becomes "".
        Object[] values = {text(m.getMachineName()), text(m.getSerialNumber()), text(m.getFilePath()),
            text(m.getTransmission_type()), text(m.getIpaddress()), text(m.getPort()), text(m.getConnection_type()),
            text(m.getComport()), text(m.getBaudrate()), text(m.getStopbits()), text(m.getDatabits()),
            text(m.getParity())};
        // Drops "machine_id," and keeps " machine_name, ..., parity" with a leading space that SQL
        // ignores.
        String columns = MACHINE_COLUMNS.substring(MACHINE_COLUMNS.indexOf(',') + 1);
        try (Connection connection = connect()) {
            if (text(m.getMachineId()).isBlank()) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO machines (" + columns + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    for (int i = 0; i < values.length; i++) {
                        statement.setObject(i + 1, values[i]);
                    }
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        keys.next();
                        // The generated machine_id is returned as text, which is what
                        // saveAndStartMachine receives as the new id.
                        return keys.getString(1);
                    }
                }
            }
            Object[] withId = java.util.Arrays.copyOf(values, values.length + 1);
            // A non-numeric id such as "abc" throws NumberFormatException, which is caught below,
            // and the save returns "".
            withId[values.length] = Integer.valueOf(m.getMachineId().trim());
            try (PreparedStatement statement = prepare(connection, "UPDATE machines SET "
                    + columns.replace(",", " = ?,") + " = ? WHERE machine_id = ?", withId)) {
                statement.executeUpdate();
                return m.getMachineId().trim();
            }
        } catch (SQLException | NumberFormatException ex) {
            AddToDisplay.Display("Failed to save machine " + m.getMachineName() + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return "";
        }
    }

    // ---------------------------------------------------------------- settings

    public boolean saveSetting(String name, String value) {
        try {
            // MERGE with KEY (name) updates the row of that name or inserts one, so each setting
            // has at most one row.
            update("MERGE INTO settings (name, setting_value) KEY (name) VALUES (?, ?)", name, value);
            return true;
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to save setting " + name + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    private String setting(String name) {
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection, "SELECT setting_value FROM settings WHERE name = ?", name);
                ResultSet rs = statement.executeQuery()) {
            // A missing setting and a stored null both read as "".
            return rs.next() ? text(rs.getString(1)) : "";
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read setting " + name + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return "";
        }
    }

    /**
     * @return the LIS base address (setting ALIS_IP), or ""
     */
    public String returnALISiP() {
        return setting("ALIS_IP").trim();
    }

    public boolean isFacilitiesEnabled() {
        // Only the text TRUE, in any case and with surrounding space ignored, enables facilities;
        // a missing setting counts as disabled.
        return "TRUE".equalsIgnoreCase(setting("FACILITIES_ENABLED").trim());
    }

    /**
     * @return the facility id of the mappings that matches the analyzer's facility code, or ""
     */
    public String resolveFacilityIdForMappings(String facilityIdFromMessage) throws SQLException {
        // Example: " ab 12 " becomes "AB12" and matches a stored "ab12" or "Ab 12". The stored
        // spelling is returned, so it can later be compared exactly with facility_id.
        String code = text(facilityIdFromMessage).replaceAll("\\s", "").toUpperCase();
        if (code.isEmpty()) {
            return "";
        }
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection, "SELECT facility_id FROM test_mappings "
                        + "WHERE UPPER(REGEXP_REPLACE(facility_id, '\\s', '')) = ? FETCH FIRST 1 ROW ONLY", code);
                ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    // ---------------------------------------------------------------- test codes and mappings

    /**
     * Registers a test code seen from the machine, for later mapping; saving it twice keeps one row.
     */
    public boolean saveMachineParameters(String machineId, String parameter) throws IOException {
        try {
            // The MERGE key covers both columns, so the same code seen twice for one machine
            // leaves one row; machine id and code are trimmed first.
            update("MERGE INTO machine_test_codes (machine_id, test_code) KEY (machine_id, test_code) VALUES (?, ?)",
                    text(machineId).trim(), text(parameter).trim());
            return true;
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to save test code " + parameter + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    public boolean saveMachineSystemTestCode(String machineId, String systemTestCode) throws IOException {
        // System test codes go into the same machine_test_codes table as the codes seen from the
        // machine.
        return saveMachineParameters(machineId, systemTestCode);
    }

    public List<String> selectDistinctTestCodes(String machineId) {
        List<String> codes = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection,
                        "SELECT DISTINCT test_code FROM machine_test_codes WHERE machine_id = ? ORDER BY test_code",
                        text(machineId).trim());
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                codes.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read test codes: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return codes;
    }

    /**
     * Saves the machine code mapped to a LIS parameter; one row per machine, parameter and facility.
     */
    public boolean saveTestMapping(String machineId, LisTestParameters parameter) {
        String facilityId = text(parameter.getFacilityId());
        try (Connection connection = connect()) {
            // Delete and insert commit together, so the old row is only removed along with the new
            // one's insert; on an exception neither is committed.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = prepare(connection,
                    "DELETE FROM test_mappings WHERE machine_id = ? AND parameter_id = ? AND facility_id = ?",
                    machineId, String.valueOf(parameter.getParameterId()), facilityId);
                    PreparedStatement insert = prepare(connection, "INSERT INTO test_mappings (machine_id, list_id, "
                            + "test_id, parameter_id, parameter_name, system_code, facility_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            machineId, String.valueOf(parameter.getList_id()), String.valueOf(parameter.getTestId()),
                            String.valueOf(parameter.getParameterId()), text(parameter.getParameterName()),
                            text(parameter.getSystemTestCode()), facilityId)) {
                delete.executeUpdate();
                insert.executeUpdate();
                connection.commit();
                return true;
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to save the mapping of " + parameter.getParameterName() + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    /**
     * @return one JSON object per mapping row of the machine
     */
    public JSONArray returnMachineMappings(String machineId) {
        return mappings("", text(machineId).trim());
    }

    /**
     * Mappings of the machine for one facility, with the facility-less rows as fallback; all rows
     * when facilityId is blank.
     */
    public JSONArray returnMachineMappings(String machineId, String facilityId) {
        if (text(facilityId).isBlank()) {
            return returnMachineMappings(machineId);
        }
        // Rows of the given facility and rows with an empty facility are mixed in mapping_id
        // order, so the caller has to choose between them.
        return mappings(" AND (facility_id = ? OR facility_id = '')", text(machineId).trim(), facilityId.trim());
    }

    private JSONArray mappings(String filter, Object... values) {
        JSONArray rows = new JSONArray();
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection, "SELECT list_id, test_id, parameter_id, parameter_name, "
                        + "system_code, machine_id, facility_id FROM test_mappings WHERE machine_id = ?" + filter
                        + " ORDER BY mapping_id", values);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= 7; i++) {
                    // Each object's keys are the lower-cased column labels, list_id through
                    // facility_id, which are the names loadLisTestParameters reads; nulls become
                    // "".
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), text(rs.getString(i)));
                }
                rows.put(row);
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read test mappings: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return rows;
    }

    public JSONArray selectTestMappingsMachine(String machineId) {
        return returnMachineMappings(machineId);
    }

    // ---------------------------------------------------------------- results

    /**
     * The LIS parameter id of a result: the machine's mapping of its code, else the mapped id the
     * driver passed.
     */
    private static String mappedParameterId(Connection connection, String machineId, String testCode, String given)
            throws SQLException {
        // The code matches a system code or a parameter name, with both sides upper-cased, so
        // "hgb" finds system_code "HGB"; the lowest mapping_id wins.
        try (PreparedStatement statement = prepare(connection, "SELECT parameter_id FROM test_mappings WHERE machine_id = ? "
                + "AND (UPPER(system_code) = ? OR UPPER(parameter_name) = ?) ORDER BY mapping_id FETCH FIRST 1 ROW ONLY",
                machineId, testCode.trim().toUpperCase(), testCode.trim().toUpperCase());
                ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        // The fallback keeps the given id only when it is all digits and not exactly "0": "42"
        // stays, while "0", "" and "HGB" give "".
        return given.trim().matches("\\d+") && !"0".equals(given.trim()) ? given.trim() : "";
    }

    private static boolean insertResult(String test_code, String sys_test_code, String test_result, String test_units,
            String measure_range, String test_date, String machine_id, String patient_id, String serial, String uploaded,
            String flags, String resultstatus, String facility) {
        // The mapping lookup runs on the same connection as the insert that uses its result.
        try (Connection connection = connect()) {
            String machineId = text(machine_id).trim();
            // sys_test_code is both stored as given and used as the fallback parameter id.
            try (PreparedStatement statement = prepare(connection, "INSERT INTO results (test_code, sys_test_code, "
                    + "parameter_id, test_result, test_units, measure_range, test_date, machine_id, patient_id, serial, "
                    + "uploaded, flags, resultstatus, facility) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    text(test_code), text(sys_test_code),
                    mappedParameterId(connection, machineId, text(test_code), text(sys_test_code)), text(test_result),
                    text(test_units), text(measure_range), text(test_date), machineId, text(patient_id), text(serial),
                    text(uploaded), text(flags), text(resultstatus), text(facility))) {
                return statement.executeUpdate() == 1;
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to save result " + test_code + " of " + patient_id + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    public static boolean saveOtherMachineResultWithoutParameter(String test_code, String sys_test_code,
            String test_result, String test_date, String machine_id, String patient_id, String serial, String uploaded,
            String flags, String resultstatus, String facility) {
        // The three overloads differ only in whether units and measure range are given; missing
        // ones are stored as "".
        return insertResult(test_code, sys_test_code, test_result, "", "", test_date, machine_id, patient_id, serial,
                uploaded, flags, resultstatus, facility);
    }

    public static boolean saveOtherMachineResultWithoutParameter(String test_code, String sys_test_code,
            String test_result, String test_date, String machine_id, String patient_id, String serial, String uploaded,
            String flags, String resultstatus, String facility, String units) {
        return insertResult(test_code, sys_test_code, test_result, units, "", test_date, machine_id, patient_id, serial,
                uploaded, flags, resultstatus, facility);
    }

    public static boolean saveOtherMachineResultWithoutParameter(String test_code, String sys_test_code,
            String test_result, String test_date, String machine_id, String patient_id, String serial, String uploaded,
            String flags, String resultstatus, String facility, String units, String measure_range) {
        return insertResult(test_code, sys_test_code, test_result, units, measure_range, test_date, machine_id,
                patient_id, serial, uploaded, flags, resultstatus, facility);
    }

    /**
     * Registers the test code for the machine, then saves the result.
     */
    public boolean saveOtherMachineResult(String test_code, String sys_test_code, String test_result, String test_date,
            String machine_id, String patient_id, String serial, String uploaded) {
        try {
            // The code is registered before the insert, so it stays registered even when the
            // insert then fails.
            saveMachineParameters(machine_id, test_code);
        } catch (IOException ignored) {
            // saveMachineParameters reports its own failures.
        }
        return insertResult(test_code, sys_test_code, test_result, "", "", test_date, machine_id, patient_id, serial,
                uploaded, "", "", "");
    }

    public boolean saveFileResult(String test_code, String sys_test_code, String test_result, String test_units,
            String test_date, String machine_id, String patient_id, String serial, String uploaded) {
        return saveFileResult(test_code, sys_test_code, test_result, test_units, test_date, machine_id, patient_id,
                serial, uploaded, "", false);
    }

    public boolean saveFileResult(String test_code, String sys_test_code, String test_result, String test_units,
            String test_date, String machine_id, String patient_id, String serial, String uploaded, String flags,
            boolean removePatientIdSpaces) {
        // With removePatientIdSpaces, "A 12 3" is stored as "A123"; otherwise insertResult turns a
        // null id into "".
        return insertResult(test_code, sys_test_code, test_result, test_units, "", test_date, machine_id,
                removePatientIdSpaces ? text(patient_id).replace(" ", "") : patient_id, serial, uploaded, flags, "", "");
    }

    public boolean saveMachineResultWithUnits(String test_code, String sys_test_code, String test_result,
            String test_units, String test_date, String machine_id, String patient_id, String serial, String uploaded) {
        return saveFileResult(test_code, sys_test_code, test_result, test_units, test_date, machine_id, patient_id,
                serial, uploaded);
    }

    public boolean saveMachineResultWithUnits(String test_code, String sys_test_code, String test_result,
            String test_units, String test_date, String machine_id, String patient_id, String serial, String uploaded,
            String flags, boolean removePatientIdSpaces) {
        return saveFileResult(test_code, sys_test_code, test_result, test_units, test_date, machine_id, patient_id,
                serial, uploaded, flags, removePatientIdSpaces);
    }

    public boolean isResultAlreadySaved(String machineId, String patientId, String testCode, String testResult) {
        return isResultAlreadySaved(machineId, patientId, testCode, testResult, false);
    }

    public boolean isResultAlreadySaved(String machineId, String patientId, String testCode, String testResult,
            boolean removePatientIdSpaces) {
        // With stripping, both the stored and the given patient ids lose their spaces, so "AB 12"
        // matches a stored "AB12"; machine, code and result must match exactly.
        String patient = removePatientIdSpaces ? text(patientId).replace(" ", "") : text(patientId);
        return count("SELECT COUNT(*) FROM results WHERE machine_id = ? AND "
                + (removePatientIdSpaces ? "REPLACE(patient_id, ' ', '')" : "patient_id")
                + " = ? AND test_code = ? AND test_result = ?", text(machineId).trim(), patient, text(testCode),
                text(testResult)) > 0;
    }

    /**
     * Compares each part with its white space removed and upper-cased, as GeneXpert's own
     * duplicate key does.
     */
    public boolean isAiGeneXpertResultAlreadySaved(String machineId, String patientId, String parameter, String value,
            String facilityId) {
        // One condition is added per part, and keys[0] holds the machine id for the first marker,
        // so the five keys line up with the five markers.
        String where = "SELECT COUNT(*) FROM results WHERE machine_id = ?";
        String[] columns = {"patient_id", "test_code", "test_result", "facility"};
        String[] values = {patientId, parameter, value, facilityId};
        Object[] keys = new Object[5];
        keys[0] = text(machineId).trim();
        for (int i = 0; i < columns.length; i++) {
            where += " AND UPPER(REGEXP_REPLACE(" + columns[i] + ", '\\s', '')) = ?";
            // Example: patient " ab 12 " and value "< 0.5" become "AB12" and "<0.5"; the SQL side
            // strips the stored columns with \s in the same way.
            keys[i + 1] = text(values[i]).replaceAll("\\s", "").toUpperCase();
        }
        return count(where, keys) > 0;
    }

    /**
     * Resets to pending the machine's results that are marked queued but whose queue row is gone.
     *
     * @return how many rows were reset
     */
    public int repairAnalyzerResultUploadStatus(String machineId) {
        try {
            // queue_id is cleared along with the status, so the next returnResultsListLIS picks
            // these rows up again and puts them into a new payload.
            return update("UPDATE results SET upload_status = 'PENDING', queue_id = NULL WHERE machine_id = ? "
                    + "AND upload_status = 'QUEUED' AND (queue_id IS NULL OR queue_id NOT IN (SELECT queue_id FROM lis_queue))",
                    text(machineId).trim());
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to repair result upload status: " + ex.getMessage(), DisplayMessageType.ERROR);
            return 0;
        }
    }

    public boolean deleteAllResults() {
        try {
            // Removes every machine's results; lis_queue rows are left as they are.
            update("DELETE FROM results");
            return true;
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to delete results: " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    public List<Results> returnResultsList() {
        List<Results> results = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("SELECT result_id, test_code, test_result, "
                        + "test_units, test_date, machine_id, patient_id, serial, uploaded, flags, resultstatus, facility, "
                        + "sys_test_code FROM results ORDER BY result_id DESC");
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Newest first; sys_test_code is set apart because the constructor takes only the
                // first twelve columns.
                Results result = new Results(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9),
                        rs.getString(10), rs.getString(11), rs.getString(12));
                result.setSys_test_code(rs.getString(13));
                results.add(result);
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read results: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return results;
    }

    public static boolean saveAlinityResult(AlinityResults r) {
        try {
            // True only when exactly one row was inserted.
            return update("INSERT INTO alinity_results (machine_serial, sample_id, date_time, result, final_result, "
                    + "neg_ctrl, low_pos_ctrl, high_pos_ctrl) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", r.getMachineSerial(),
                    r.getSampleID(), r.getDateTime(), r.getResult(), r.getFinalResult(), r.getNEG_CTRL(),
                    r.getLOW_POS_CTRL(), r.getHIGH_POS_CTRL()) == 1;
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to save Alinity result of " + r.getSampleID() + ": " + ex.getMessage(), DisplayMessageType.ERROR);
            return false;
        }
    }

    public List<AlinityResults> returnAlinityResultsList() {
        List<AlinityResults> results = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("SELECT machine_serial, sample_id, date_time, "
                        + "result, final_result, neg_ctrl, low_pos_ctrl, high_pos_ctrl FROM alinity_results "
                        + "ORDER BY alinity_result_id DESC");
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                results.add(new AlinityResults(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)));
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read Alinity results: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return results;
    }

    // ---------------------------------------------------------------- LIS queue

    public int countPendingMachineResults() {
        return count("SELECT COUNT(*) FROM results WHERE upload_status = 'PENDING'");
    }

    public int countUnsubmittedJson() {
        return count("SELECT COUNT(*) FROM lis_queue WHERE submitted = FALSE");
    }

    /**
     * Queues the machine's pending results as one JSON payload and marks them queued.
     */
    public void returnResultsListLIS(String machineId) throws SQLException {
        // The select, the queue insert and the status marks share one connection and commit
        // together, so results are never QUEUED without their payload row, and a payload is never
        // queued while its results stay PENDING. SQLException reaches the caller.
        String id = text(machineId).trim();
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            JSONArray results = new JSONArray();
            List<Long> resultIds = new ArrayList<>();
            try (PreparedStatement statement = prepare(connection, "SELECT result_id, patient_id, test_code, parameter_id, "
                    + "test_result, test_units, flags, resultstatus, measure_range, test_date, facility FROM results "
                    + "WHERE machine_id = ? AND upload_status = 'PENDING' ORDER BY result_id", id);
                    ResultSet rs = statement.executeQuery()) {
                // Keys pair with the selected columns by position: patient_id is sent as
                // specimen_id, test_result as value and resultstatus as status.
                String[] keys = {"result_id", "specimen_id", "test_code", "parameter_id", "value", "units", "flags",
                    "status", "measure_range", "test_date", "facility_id"};
                while (rs.next()) {
                    JSONObject result = new JSONObject();
                    for (int i = 0; i < keys.length; i++) {
                        result.put(keys[i], text(rs.getString(i + 1)));
                    }
                    results.put(result);
                    resultIds.add(rs.getLong(1));
                }
            }
            if (resultIds.isEmpty()) {
                // With no pending rows, nothing has been written, so returning leaves no queue row
                // behind.
                return;
            }
            // This lookup opens a second connection outside the transaction; a missing machine
            // gives an empty machine_name.
            Machines machine = returnMachinesDetailsMachine(id);
            JSONObject payload = new JSONObject();
            payload.put("machine_id", id);
            payload.put("machine_name", machine == null ? "" : text(machine.getMachineName()));
            payload.put("results", results);
            long queueId;
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO lis_queue (machine_id, payload) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                insert.setString(1, id);
                insert.setString(2, payload.toString());
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    keys.next();
                    queueId = keys.getLong(1);
                }
            }
            try (PreparedStatement mark = connection.prepareStatement(
                    "UPDATE results SET upload_status = 'QUEUED', queue_id = ? WHERE result_id = ?")) {
                // One batch marks every result of the payload with the new queue id, which
                // postMachineResults later uses to mark them uploaded.
                for (Long resultId : resultIds) {
                    mark.setLong(1, queueId);
                    mark.setLong(2, resultId);
                    mark.addBatch();
                }
                mark.executeBatch();
            }
            connection.commit();
        }
    }

    /**
     * @return up to limit queued payloads not yet submitted, each [queueId, payload, machineId]
     */
    public List<List<String>> returnUnsubmittedJson(int limit) {
        // The limit is bound as a marker of FETCH FIRST, and the oldest queue_id comes first; a
        // null machine_id becomes "".
        List<List<String>> rows = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = prepare(connection, "SELECT queue_id, payload, machine_id FROM lis_queue "
                        + "WHERE submitted = FALSE ORDER BY queue_id FETCH FIRST ? ROWS ONLY", limit);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                rows.add(List.of(rs.getString(1), rs.getString(2), text(rs.getString(3))));
            }
        } catch (SQLException ex) {
            AddToDisplay.Display("Failed to read queued LIS results: " + ex.getMessage(), DisplayMessageType.ERROR);
        }
        return rows;
    }

    /**
     * Posts one queued payload to the LIS results endpoint under ALIS_IP. A 2xx answer marks the
     * queue row submitted and its results uploaded; otherwise both stay for a later cycle.
     */
    public void postMachineResults(String payload, String queueId, String machineId) throws Exception {
        // A blank ALIS_IP changes nothing, so the payload stays queued for a later try.
        String base = returnALISiP();
        if (base.isBlank()) {
            AddToDisplay.Display("LIS result " + queueId + " not posted because ALIS_IP is empty.", DisplayMessageType.WARNING);
            return;
        }
        if (!base.matches("(?i)https?://.*")) {
            base = "http://" + base;
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + RESULTS_ENDPOINT))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)).build();
        // A network failure or interruption throws out of send before anything is marked, so the
        // queue row stays unsubmitted.
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division maps 200 to 299 onto 2, so 404 gives 4 and the payload stays queued; a
        // 3xx answer also stays, since a client built without a redirect policy does not follow
        // redirects.
        if (response.statusCode() / 100 != 2) {
            AddToDisplay.Display("LIS rejected result " + queueId + " of machine " + machineId + " (HTTP "
                    + response.statusCode() + "); it will be posted again later.", DisplayMessageType.WARNING);
            return;
        }
        // queueId is the text returnUnsubmittedJson gave, which must parse as a long.
        long id = Long.parseLong(queueId.trim());
        try (Connection connection = connect()) {
            // Both updates commit together, so the queue row and its results always change state
            // at the same moment.
            connection.setAutoCommit(false);
            try (PreparedStatement queue = prepare(connection,
                    "UPDATE lis_queue SET submitted = TRUE, submitted_at = CURRENT_TIMESTAMP WHERE queue_id = ?", id);
                    PreparedStatement results = prepare(connection,
                            "UPDATE results SET upload_status = 'UPLOADED', uploaded = 'TRUE' WHERE queue_id = ?", id)) {
                queue.executeUpdate();
                results.executeUpdate();
            }
            connection.commit();
        }
        AddToDisplay.Display("Posted result " + queueId + " of machine " + machineId + " to the LIS.", DisplayMessageType.INFORMATION);
    }
}
