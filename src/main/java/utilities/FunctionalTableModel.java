/*
 * Presents a list as a Swing table model in which each column's cell value comes from its own
 * accessor function applied to the row item.
 */
package utilities;

import java.util.List;
import java.util.function.Function;

import javax.swing.table.AbstractTableModel;

public class FunctionalTableModel<T> extends AbstractTableModel {
    private final List<T> data;
    /**
     * Indexed by column. It needs at least as many entries as columnNames, since the column count
     * comes from the names.
     */
    private final Function<T, Object>[] columnAccessors;
    private final String[] columnNames;

    @SafeVarargs
    public FunctionalTableModel(List<T> data, String[] columnNames, Function<T, Object>... columnAccessors) {
        // The list is held by reference, so later changes show up only after the caller fires a
        // table-changed event.
        this.data = data;
        this.columnNames = columnNames;
        this.columnAccessors = columnAccessors;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        T rowItem = data.get(rowIndex);
        return columnAccessors[columnIndex].apply(rowItem);
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }
}
