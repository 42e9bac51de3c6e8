/*
 * Table cell editor offering a drop-down of the distinct test codes stored for one machine, plus a
 * blank entry. Codes are loaded once, when the editor is built. Each edit selects the cell's
 * current value and adds it to the list if it is missing, so it still shows.
 */
package utilities;

import dbConnection.H2Connection;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class SystemCodeCellEditor extends DefaultCellEditor {

    private final H2Connection h2Connection = new H2Connection();
    private final JComboBox<String> comboBox;

    public SystemCodeCellEditor(String machineId) {
        super(new JComboBox<String>());
        this.comboBox = (JComboBox<String>) getComponent();
        comboBox.setEditable(false);
        loadItems(machineId);
        // Editing starts on a single click.
        this.clickCountToStart = 1;
    }

    private void loadItems(String machineId) {
        comboBox.removeAllItems();
        // A null cell value selects this blank first entry. It is kept even when no machine is
        // given or the lookup returns null.
        comboBox.addItem("");

        if (machineId == null || machineId.isBlank()) {
            return;
        }

        List<String> testStrings = h2Connection.selectDistinctTestCodes(machineId);
        if (testStrings == null) {
            return;
        }

        for (String testCode : testStrings) {
            if (testCode != null && !testCode.isBlank()) {
                comboBox.addItem(testCode);
            }
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {

        if (value != null) {
            @SuppressWarnings("unchecked")
            DefaultComboBoxModel<String> model =
                    (DefaultComboBoxModel<String>) comboBox.getModel();

            String currentValue = value.toString();

            // Values added here stay in the list for later cells edited with this same editor.
            if (model.getIndexOf(currentValue) == -1) {
                comboBox.addItem(currentValue);
            }

            comboBox.setSelectedItem(currentValue);
        } else {
            comboBox.setSelectedItem("");
        }

        // Passes the chosen item to DefaultCellEditor, which sets it as the editor's value and
        // returns the combo box.
        return super.getTableCellEditorComponent(
                table, comboBox.getSelectedItem(), isSelected, row, column
        );
    }
}
