/*
 * Exercises MainWindow's static helpers without opening a window: log lines routed into a text
 * pane, a machine saved and its socket listener started, and LIS parameter mappings saved from a
 * table model. The state lives in the shared H2 database and the AddToDisplay window sink. Each
 * test therefore clears the sink in a finally block, the mapping test restores FACILITIES_ENABLED,
 * and FakeLis puts ALIS_IP back when it closes.
 */
package com.milatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dbConnection.H2Connection;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import log.AddToDisplay;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import utilities.FakeLis;
import utilities.LisTestParameters;
import utilities.Machines;
import utilities.OtherUtilities;

class MainWindowTest {

    @Test
    void logLinesReachTheLogTab() throws Exception {
        JTextPane pane = new JTextPane();
        MainWindow.attachLog(pane);
        try {
            AddToDisplay.Display("Mythic60 handler started...", 1);
            // If the pane update is posted to the Swing event thread, this empty invokeAndWait
            // returns only after that update has run, so the text is complete before it is read.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            // Clearing the sink in finally keeps this pane from receiving lines logged by later
            // tests.
            AddToDisplay.setWindowSink(null);
        }
        // Level 1 is written with the [TITLE] name and a trailing newline, after whatever prefix
        // Display adds.
        assertTrue(pane.getText().endsWith("[TITLE] Mythic60 handler started...\n"), pane.getText());
    }

    @Test
    void machineAddedInTheFormStartsListeningAndSavingItAgainStartsNoSecondListener() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so the
        // machine's listener can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String machineId = MainWindow.saveAndStartMachine(new Machines("", "MYTHIC60 SOCKET", "M60-UI", "", "",
            "127.0.0.1:" + port, String.valueOf(port), "SOCKET", "", "", "", "", ""));
        assertEquals("MYTHIC60 SOCKET", new H2Connection().returnMachinesDetailsMachine(machineId).getMachineName());
        long deadline = System.currentTimeMillis() + 10_000;
        boolean listening = false;
        // The listener starts asynchronously, so the test tries to connect every 200 ms for up to
        // 10 seconds.
        while (!listening && System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                listening = true;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        assertTrue(listening);

        List<String> shown = new CopyOnWriteArrayList<>();
        AddToDisplay.setWindowSink((line, level) -> shown.add(line));
        try {
            // Saving the stored machine again returns the same id, so it updates the row instead
            // of adding one.
            assertEquals(machineId, MainWindow.saveAndStartMachine(new H2Connection().returnMachinesDetailsMachine(machineId)));
            // This gives any second listener start time to log its lines before the sink is
            // removed.
            Thread.sleep(1000);
        } finally {
            AddToDisplay.setWindowSink(null);
        }
        // The second save only reports that changes apply at the next start, and no line mentions
        // "listen".
        assertTrue(shown.stream().anyMatch(line -> line.contains("applies at the next start")), shown.toString());
        assertTrue(shown.stream().noneMatch(line -> line.contains("listen")), shown.toString());
    }

    @Test
    void mappingSavedInTheMappingsTabIsReturnedForTheMachine() throws Exception {
        H2Connection h2 = new H2Connection();
        String machineId = h2.saveMachine(new Machines("", "Mapping UI machine", "", "", "", "", "", "", "", "", "", "", ""));
        h2.saveMachineParameters(machineId, "WBC#");
        boolean previousFacilities = h2.isFacilitiesEnabled();
        try (FakeLis lis = new FakeLis("/api/machines/" + machineId + "/test-parameters", "[{\"list_id\":1,\"test_id\":12,"
                + "\"parameter_id\":345,\"parameter_name\":\"White cells\",\"facility_id\":\"\",\"machine_id\":\"" + machineId + "\"}]")) {
            // Saves the FakeLis address as the LIS location, so loadLisTestParameters fetches the
            // one-row parameter list served above.
            MainWindow.saveSettings(lis.address + "/", false);
            List<LisTestParameters> parameters = MainWindow.loadLisTestParameters(machineId);
            // The model has 7 columns, mappingData adds one row per parameter, and column 5 holds
            // the system code, as the system_code assertion below shows.
            JTable table = new JTable(new DefaultTableModel(0, 7));
            new OtherUtilities().mappingData(table, parameters);
            table.setValueAt("WBC#", 0, 5);
            MainWindow.saveMappings(machineId, parameters, table.getModel());

            JSONObject mapping = h2.returnMachineMappings(machineId).getJSONObject(0);
            assertEquals("WBC#", mapping.getString("system_code"));
            assertEquals("345", mapping.getString("parameter_id"));
            assertEquals("WBC#", MainWindow.loadLisTestParameters(machineId).get(0).getSystemTestCode());
        } finally {
            // FakeLis restores only ALIS_IP, so the facilities flag that saveSettings can change
            // is put back here.
            h2.saveSetting("FACILITIES_ENABLED", previousFacilities ? "TRUE" : "FALSE");
        }
    }
}
