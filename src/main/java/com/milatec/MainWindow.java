/*
 * Builds the Swing main window over the H2 database, with tabs for the log, the machine list and
 * its edit form, the two results tables, the LIS test mappings of a chosen machine, and the LIS
 * settings. Database and network work runs on short-lived named threads, and results return to the
 * Swing thread through invokeLater before any component or field is touched. Rows are matched by
 * position: a selected table row or combo index is used directly as an index into machines, and
 * saving mappings pairs each parameter with the table row of the same number. The static helpers
 * need no window and open their own H2Connection.
 */
package com.milatec;

import dbConnection.H2Connection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import log.AddToDisplay;
import log.DisplayMessageType;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.AlinityResultsTableModel;
import utilities.FolderLocationRuntime;
import utilities.LisTestParameters;
import utilities.Machines;
import utilities.MachinesTableModel;
import utilities.MultiThreadRun;
import utilities.NetworkEndpointParser;
import utilities.OtherUtilities;
import utilities.ResultsTableModel;

/**
 * The main window: the log, the machines with their form, the results, the Alinity results, the
 * test mappings of a machine and the LIS settings.
 */
final class MainWindow extends JFrame {

    /**
     * Period of the Swing Timer that reloads both results tables, so a stored result shows within
     * about ten seconds.
     */
    private static final int RESULTS_REFRESH_MILLIS = 10_000;
    /** Column of the system code in the rows that OtherUtilities.mappingData adds. */
    private static final int SYSTEM_CODE_COLUMN = 5;

    private final H2Connection h2Connection = new H2Connection();
    private final OtherUtilities otherUtilities = new OtherUtilities();

    private final JTextPane logPane = new JTextPane();
    private final JTable machinesTable = new JTable();
    private final JTable resultsTable = new JTable();
    private final JTable alinityTable = new JTable();
    /**
     * Only the System Code cell can be edited; the other columns come from the LIS and are display
     * only.
     */
    private final JTable mappingsTable = new JTable(new DefaultTableModel(new String[]{"Item", "List Id", "Test Id",
        "Parameter Id", "Parameter Name", "System Code", "Machine Id"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == SYSTEM_CODE_COLUMN;
        }
    });

    /**
     * Kept in the same order as the machines table rows and the mapping combo items, which
     * reloadMachines fills from it; selection indices are used to index into this list.
     */
    private List<Machines> machines = new ArrayList<>();
    /**
     * The rows shown in the mappings table and the machine they belong to; Save captures both
     * together, so changing the combo after Load still saves to the machine that was loaded.
     */
    private List<LisTestParameters> mappingParameters = new ArrayList<>();
    private String mappingMachineId = "";

    /**
     * Id of the machine in the form, blank for a new one, which makes saveMachine insert instead
     * of update. The transmission type has no field, so it is carried from fillForm to Save
     * unchanged.
     */
    private String formMachineId = "";
    private String formTransmissionType = "";
    private final JTextField nameField = new JTextField();
    private final JTextField serialNumberField = new JTextField();
    private final JTextField folderField = new JTextField();
    private final JTextArea ipArea = new JTextArea(3, 20);
    /**
     * The two folder strings are the values returnMachinesListWithFolders matches, in any case.
     */
    private final JComboBox<String> connectionTypeCombo = new JComboBox<>(new String[]{
        AnalyzerConnectionType.SOCKET.name(), AnalyzerConnectionType.SERIAL.name(), "Folder Location", "Folder Path"});
    private final JComboBox<String> comPortCombo = new JComboBox<>();
    private final JComboBox<String> baudRateCombo = new JComboBox<>(new String[]{"9600", "19200", "38400", "57600", "115200"});
    private final JComboBox<String> stopBitsCombo = new JComboBox<>(new String[]{"1", "2"});
    private final JComboBox<String> dataBitsCombo = new JComboBox<>(new String[]{"8", "7"});
    /**
     * Parity codes as the form label gives them: 0 none, 1 odd, 2 even.
     */
    private final JComboBox<String> parityCombo = new JComboBox<>(new String[]{"0", "1", "2"});

    private final JComboBox<String> mappingMachineCombo = new JComboBox<>();
    private final JTextField alisAddressField = new JTextField(30);
    private final JCheckBox facilitiesCheckBox = new JCheckBox("Facility-specific test mappings");

    MainWindow(Runnable exitAction) {
        super("Analyzer Interface");
        // Closing goes through exitAction instead of a plain frame close, so the runtime stops and
        // the instance lock is released before the process exits.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                exitAction.run();
            }
        });

        logPane.setEditable(false);
        attachLog(logPane);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Logs", new JScrollPane(logPane));
        tabs.addTab("Machines", buildMachinesTab());
        tabs.addTab("Results", new JScrollPane(resultsTable));
        tabs.addTab("Alinity Results", new JScrollPane(alinityTable));
        tabs.addTab("Mappings", buildMappingsTab());
        tabs.addTab("LIS", buildLisTab());
        add(tabs);
        setSize(1100, 700);
        setLocationRelativeTo(null);

        // reloadMachines builds its table model here on the Swing thread during construction,
        // while refreshResults hands its work to a background thread.
        reloadMachines();
        refreshResults();
        // The Timer fires on the Swing thread, and each tick starts a fresh worker thread, so a
        // slow reload does not block the window.
        new Timer(RESULTS_REFRESH_MILLIS, event -> refreshResults()).start();
    }

    /**
     * Shows every AddToDisplay line in the pane: titles in bold, warnings and errors in colour.
     */
    static void attachLog(JTextPane pane) {
        // The sink can be called from any thread, so each line is appended on the Swing thread;
        // invokeLater runs its tasks in order, so lines keep their call order.
        AddToDisplay.setWindowSink((line, level) -> SwingUtilities.invokeLater(() -> {
            StyledDocument document = pane.getStyledDocument();
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setBold(style, level == DisplayMessageType.TITLE);
            // Errors are red, warnings dark orange, and every other level black.
            StyleConstants.setForeground(style, level == DisplayMessageType.ERROR ? Color.RED : level == DisplayMessageType.WARNING ? new Color(0xB0, 0x60, 0x00) : Color.BLACK);
            try {
                document.insertString(document.getLength(), line + "\n", style);
            } catch (BadLocationException ignored) {
            }
            // Moving the caret to the end keeps the newest line in view.
            pane.setCaretPosition(document.getLength());
        }));
    }

    private JSplitPane buildMachinesTab() {
        String[] ports = otherUtilities.getAvailableCOMPorts();
        comPortCombo.setEditable(true);
        // With no ports, a placeholder item is shown; the combo is editable, so a port name can
        // still be typed.
        otherUtilities.setComboBoxItems(comPortCombo, ports.length == 0 ? new String[]{"NO PORTS DETECTED"} : ports);
        baudRateCombo.setEditable(true);

        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        form.add(new JLabel("Name"));
        form.add(nameField);
        form.add(new JLabel("Serial Number"));
        form.add(serialNumberField);
        form.add(new JLabel("Connection Type"));
        form.add(connectionTypeCombo);
        form.add(new JLabel("Ip Address (host:port, one a line)"));
        form.add(new JScrollPane(ipArea));
        form.add(new JLabel("Folder Location"));
        form.add(folderField);
        form.add(new JLabel("COM Port"));
        form.add(comPortCombo);
        form.add(new JLabel("Baud Rate"));
        form.add(baudRateCombo);
        form.add(new JLabel("Stop Bits"));
        form.add(stopBitsCombo);
        form.add(new JLabel("Data Bits"));
        form.add(dataBitsCombo);
        form.add(new JLabel("Parity (0 none, 1 odd, 2 even)"));
        form.add(parityCombo);

        JButton newButton = new JButton("New");
        newButton.addActionListener(event -> {
            machinesTable.clearSelection();
            // A blank id makes Save insert a new machine; the defaults are a socket connection and
            // 9600 baud, 8 data bits, no parity and 1 stop bit.
            fillForm(new Machines("", "", "", "", "", "", "", AnalyzerConnectionType.SOCKET.name(), "", "9600", "1", "8", "0"));
        });
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(event -> saveMachineForm());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(newButton);
        buttons.add(saveButton);

        JPanel formPanel = new JPanel(new BorderLayout());
        formPanel.add(form, BorderLayout.NORTH);
        formPanel.add(buttons, BorderLayout.SOUTH);

        machinesTable.getSelectionModel().addListSelectionListener(event -> {
            int row = machinesTable.getSelectedRow();
            // Drag updates are skipped, and the bounds check stops clearSelection's -1 or a row
            // beyond a reloaded list from reaching machines.get.
            if (!event.getValueIsAdjusting() && row >= 0 && row < machines.size()) {
                fillForm(machines.get(row));
            }
        });
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(machinesTable), new JScrollPane(formPanel));
    }

    private void fillForm(Machines machine) {
        formMachineId = text(machine.getMachineId());
        formTransmissionType = text(machine.getTransmission_type());
        nameField.setText(text(machine.getMachineName()));
        serialNumberField.setText(text(machine.getSerialNumber()));
        folderField.setText(text(machine.getFilePath()));
        ipArea.setText(NetworkEndpointParser.formatForEditor(machine.getIpaddress(), machine.getPort()));
        // On a non-editable combo, setSelectedItem with a value that is not among the items leaves
        // the previous choice selected.
        connectionTypeCombo.setSelectedItem(text(machine.getConnection_type()));
        comPortCombo.setSelectedItem(text(machine.getComport()));
        baudRateCombo.setSelectedItem(text(machine.getBaudrate()));
        stopBitsCombo.setSelectedItem(text(machine.getStopbits()));
        dataBitsCombo.setSelectedItem(text(machine.getDatabits()));
        parityCombo.setSelectedItem(text(machine.getParity()));
    }

    private void saveMachineForm() {
        // The endpoints are stored as host:port lines; the port column keeps the first one's port.
        List<NetworkEndpointParser.Endpoint> endpoints = NetworkEndpointParser.parseMultiEndpointValue(ipArea.getText());
        String port = endpoints.isEmpty() || endpoints.get(0).getPort() <= 0 ? "" : String.valueOf(endpoints.get(0).getPort());
        Machines machine = new Machines(formMachineId, nameField.getText().trim(), serialNumberField.getText().trim(),
            folderField.getText().trim(), formTransmissionType, NetworkEndpointParser.formatForStorage(endpoints),
            port, (String) connectionTypeCombo.getSelectedItem(),
            comPortCombo.getEditor().getItem().toString().trim(), baudRateCombo.getEditor().getItem().toString().trim(),
            (String) stopBitsCombo.getSelectedItem(), (String) dataBitsCombo.getSelectedItem(),
            (String) parityCombo.getSelectedItem());
        // Saving and starting run off the Swing thread. The new id is written back on the Swing
        // thread, so a second Save of the same form updates the row instead of inserting another.
        new Thread(() -> {
            String machineId = saveAndStartMachine(machine);
            if (!machineId.isBlank()) {
                AddToDisplay.Display("Machine " + machine.getMachineName() + " saved with id " + machineId + ".", DisplayMessageType.INFORMATION);
                SwingUtilities.invokeLater(() -> {
                    formMachineId = machineId;
                    reloadMachines();
                });
            }
        }, "window-machine-save").start();
    }

    /**
     * Saves the machine from the form. A machine the save added is started at once, the way the
     * runtime starts machines of its connection type; a change to a saved one applies at the next
     * start.
     *
     * @return the machine id, or "" when saving failed
     */
    static String saveAndStartMachine(Machines machine) {
        // A non-blank id on input means an edit of a stored machine, which is saved but not
        // restarted here; only a newly inserted machine is started.
        H2Connection h2Connection = new H2Connection();
        String machineId = h2Connection.saveMachine(machine);
        if (machineId.isBlank()) {
            return machineId;
        }
        if (!text(machine.getMachineId()).isBlank()) {
            AddToDisplay.Display("Machine " + machine.getMachineName() + " changed; the change applies at the next start.", DisplayMessageType.INFORMATION);
            return machineId;
        }
        // The stored row is read back so the machine is started with its generated id and values
        // as the database holds them.
        Machines saved = h2Connection.returnMachinesDetailsMachine(machineId);
        if (AnalyzerConnectionType.SOCKET.name().equalsIgnoreCase(saved.getConnection_type())) {
            new MultiThreadRun().startNetworkMachine(saved);
        } else if (AnalyzerConnectionType.SERIAL.name().equalsIgnoreCase(saved.getConnection_type())) {
            new MultiThreadRun().startSerialMachine(saved);
        } else {
            FolderLocationRuntime.startWatchingAfterRegistration(saved);
        }
        return machineId;
    }

    private void reloadMachines() {
        // The list and the table model come from the same MachinesTableModel, and the combo names
        // are built from that list in order, so row i, combo item i and machines.get(i) describe
        // one machine.
        MachinesTableModel machinesTableModel = new MachinesTableModel();
        machines = machinesTableModel.myDbMachines;
        machinesTable.setModel(machinesTableModel.model);
        List<String> names = new ArrayList<>();
        for (Machines machine : machines) {
            names.add(machine.getMachineId() + " - " + machine.getMachineName());
        }
        otherUtilities.populateComboBox(mappingMachineCombo, names);
    }

    private void refreshResults() {
        new Thread(() -> {
            // Both models are built on the worker thread and only swapped into the tables on the
            // Swing thread.
            ResultsTableModel results = new ResultsTableModel();
            AlinityResultsTableModel alinityResults = new AlinityResultsTableModel();
            SwingUtilities.invokeLater(() -> {
                resultsTable.setModel(results.model);
                alinityTable.setModel(alinityResults.model);
            });
        }, "window-results-refresh").start();
    }

    private JPanel buildMappingsTab() {
        JButton loadButton = new JButton("Load LIS test parameters");
        loadButton.addActionListener(event -> loadMappings());
        JButton saveButton = new JButton("Save mappings");
        saveButton.addActionListener(event -> {
            // Ending an open edit first writes the code being typed into the model; otherwise that
            // value would be missed by the save.
            if (mappingsTable.isEditing()) {
                mappingsTable.getCellEditor().stopCellEditing();
            }
            // The list, machine id and model are taken on the Swing thread before the worker
            // starts, so later loads cannot change what this save writes.
            List<LisTestParameters> parameters = mappingParameters;
            String machineId = mappingMachineId;
            TableModel model = mappingsTable.getModel();
            new Thread(() -> saveMappings(machineId, parameters, model), "window-mappings-save").start();
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Machine"));
        top.add(mappingMachineCombo);
        top.add(loadButton);
        top.add(saveButton);

        // Column 0 holds the row's item, which is not for display.
        TableColumn itemColumn = mappingsTable.getColumnModel().getColumn(0);
        itemColumn.setMinWidth(0);
        itemColumn.setMaxWidth(0);
        itemColumn.setPreferredWidth(0);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(mappingsTable), BorderLayout.CENTER);
        return panel;
    }

    private void loadMappings() {
        // The combo index also indexes machines, since reloadMachines fills both in the same
        // order; -1 (nothing selected) or an index past the list loads nothing.
        int index = mappingMachineCombo.getSelectedIndex();
        if (index < 0 || index >= machines.size()) {
            return;
        }
        String machineId = machines.get(index).getMachineId();
        new Thread(() -> {
            try {
                List<LisTestParameters> parameters = loadLisTestParameters(machineId);
                SwingUtilities.invokeLater(() -> {
                    mappingParameters = parameters;
                    mappingMachineId = machineId;
                    otherUtilities.mappingData(mappingsTable, parameters);
                });
            } catch (Exception exception) {
                AddToDisplay.Display("Failed to read the LIS test parameters: " + exception.getMessage(), DisplayMessageType.ERROR);
            }
        }, "window-mappings-load").start();
    }

    /**
     * Reads the machine's test parameters from the LIS (GET {ALIS_IP}/api/machines/{id}/test-parameters),
     * each with the system code already mapped to it here.
     */
    static List<LisTestParameters> loadLisTestParameters(String machineId) throws Exception {
        H2Connection h2Connection = new H2Connection();
        String alisAddress = h2Connection.returnALISiP();
        if (alisAddress.isBlank()) {
            throw new IllegalStateException("the LIS address (ALIS_IP) is not set");
        }
        if (!alisAddress.startsWith("http://") && !alisAddress.startsWith("https://")) {
            alisAddress = "http://" + alisAddress;
        }
        JSONArray rows = OtherUtilities.getJsonFromApi(
            alisAddress.replaceAll("/+$", "") + "/api/machines/" + machineId + "/test-parameters");
        JSONArray mappings = h2Connection.returnMachineMappings(machineId);

        List<LisTestParameters> parameters = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // optInt gives 0 when parameter_id is missing, so such rows compare as parameter "0".
            String parameterId = String.valueOf(row.optInt("parameter_id"));
            String facilityId = row.optString("facility_id", "");
            String systemCode = row.optString("system_code", "");
            // Every stored mapping is scanned, and a later match overwrites an earlier one, so
            // among duplicates the highest mapping_id decides. Without a match, the LIS's own
            // system_code is kept.
            for (int j = 0; j < mappings.length(); j++) {
                JSONObject mapping = mappings.getJSONObject(j);
                // Facility ids must be equal exactly, so a mapping saved with an empty facility
                // applies only to LIS rows whose facility_id is missing or empty.
                if (parameterId.equals(mapping.optString("parameter_id")) && facilityId.equals(mapping.optString("facility_id"))) {
                    systemCode = mapping.optString("system_code");
                }
            }
            parameters.add(new LisTestParameters(row.optInt("list_id"), row.optInt("test_id"), row.optInt("parameter_id"),
                row.optString("parameter_name", ""), systemCode, machineId, facilityId));
        }
        return parameters;
    }

    /**
     * Saves each row's system code (column 5 of the table that mappingData filled from these
     * parameters, row for row) as the machine's mapping of that parameter.
     */
    static void saveMappings(String machineId, List<LisTestParameters> parameters, TableModel table) {
        // The parameters and table rows must have the same order and count. The parameter objects
        // are changed in place, so the list the window holds also carries the new codes.
        H2Connection h2Connection = new H2Connection();
        int saved = 0;
        for (int row = 0; row < parameters.size(); row++) {
            LisTestParameters parameter = parameters.get(row);
            // An empty or null cell is saved as an empty code.
            parameter.setSystemTestCode(text((String) table.getValueAt(row, SYSTEM_CODE_COLUMN)));
            // Each row is saved in its own transaction, so a failing row leaves the others saved;
            // "Saved 9 of 10" is then shown as a warning.
            if (h2Connection.saveTestMapping(machineId, parameter)) {
                saved++;
            }
        }
        AddToDisplay.Display("Saved " + saved + " of " + parameters.size() + " test mappings for machine " + machineId + ".",
            saved == parameters.size() ? DisplayMessageType.INFORMATION : DisplayMessageType.WARNING);
    }

    private JPanel buildLisTab() {
        // Both settings are read once, when the tab is built on the Swing thread.
        alisAddressField.setText(h2Connection.returnALISiP());
        facilitiesCheckBox.setSelected(h2Connection.isFacilitiesEnabled());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(event -> saveSettings(alisAddressField.getText(), facilitiesCheckBox.isSelected()));

        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        form.add(new JLabel("LIS address (ALIS_IP)"));
        form.add(alisAddressField);
        form.add(new JLabel("Facilities"));
        form.add(facilitiesCheckBox);
        form.add(new JLabel());
        form.add(saveButton);
        form.setMaximumSize(new Dimension(700, 100));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.NORTH);
        return panel;
    }

    /**
     * The && means the facilities flag is written only after ALIS_IP saved; saveSetting already
     * reports each failure, so nothing more is shown then. The flag is stored as TRUE or FALSE,
     * which isFacilitiesEnabled reads in any case.
     */
    static void saveSettings(String alisAddress, boolean facilitiesEnabled) {
        H2Connection h2Connection = new H2Connection();
        if (h2Connection.saveSetting("ALIS_IP", alisAddress.trim())
            && h2Connection.saveSetting("FACILITIES_ENABLED", facilitiesEnabled ? "TRUE" : "FALSE")) {
            AddToDisplay.Display("LIS settings saved.", DisplayMessageType.INFORMATION);
        }
    }

    /**
     * Turns null from the Machines getters into "" so text fields and comparisons never receive
     * null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
