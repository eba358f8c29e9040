/*
 * Exposes a Table to Swing's JTable as a TableModel and turns the table's listener callbacks into
 * table model events. Reads go straight to the table, and every change notice is posted with
 * SwingUtilities.invokeLater so the fire methods run on the event dispatch thread.
 * cachedNumColumns holds the column count last seen, which tableUpdated compares to tell a
 * structure change from a data change.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableListener;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Adapter class that allows using JTable with our Table implementation
 */
public class TableModelAdapter extends AbstractTableModel implements TableListener {
    protected Table table;

    /**
     * Column count at the last check; it is set on construction, in setTable and in each
     * tableUpdated.
     */
    protected int cachedNumColumns;

    public TableModelAdapter(Table table) {
        // A null table is replaced by an empty BaseIndexTable so the model always has a table to
        // read.
        this.table = table == null ? new BaseIndexTable() : table;
        cachedNumColumns = getColumnCount();
        this.table.addListener(this);
    }

    public int getColumnCount() {
        return table.getNumColumns();
    }

    public int getRowCount() {
        return table.getSize();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Table.get takes the column first, then the row.
        Object value = table.get(columnIndex, rowIndex);
        // A char[] cell (a q string) is shown as its text.
        return value instanceof char[] ? new String((char[]) value) : value;
    }

    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        // For columns typed as Object it falls back to the cell's runtime class; null cells keep
        // Object.
        Class<?> columnClass = getColumnClass(columnIndex);
        if (columnClass == Object.class) {
            Object value = table.get(columnIndex, rowIndex);
            if (value != null) columnClass = value.getClass();
        }
        return columnClass;
    }

    public String getColumnName(int column) {
        return table.getColumnNames()[column];
    }

    public int findColumn(final String columnName) {
        return table.getColumnIndex(columnName);
    }

    public Class<?> getColumnClass(int columnIndex) {
        Object column = table.getColumn(columnIndex);
        // Columns are arrays, so the column class is their element type, e.g. int for an int[]
        // column.
        return column.getClass().getComponentType();
    }

    public final Table getTable() {
        return table;
    }

    public final void setTable(Table table) {
        // Moves the listener from the old table to the new one so that only the current table
        // drives events.
        this.table.removeListener(this);
        this.table = table;
        cachedNumColumns = getColumnCount();
        this.table.addListener(this);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TableModelAdapter.this.fireTableStructureChanged();
            }
        });



    }

    public void tableUpdated(final Table table, final int[] changedRows, final int newRows) {
        final int newNumColumns = table.getNumColumns();
        // Column count and size are read now, at callback time, rather than later inside the
        // Runnable.
        final boolean structureChanged = cachedNumColumns != newNumColumns;
        cachedNumColumns = newNumColumns;
        final int updateSize = changedRows.length;
        final int tableSize = table.getSize();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Worked cases: changedRows {4} with newRows 0 updates one row; {3,7} with 0 new
                // rows fires a full data change; five changed rows that are all new in a table of
                // size 20 inserts rows 15..19; no changed and no new rows fires nothing.
                if (structureChanged) {
                    TableModelAdapter.this.fireTableStructureChanged();
                } else if (updateSize == 1 && newRows == 0) {
                    // single value was updated
                    TableModelAdapter.this.fireTableRowsUpdated(changedRows[0], changedRows[0]);
                } else if (updateSize > 0 && updateSize != newRows) {
                    // we have to do it as we have discrete update

                    TableModelAdapter.this.fireTableDataChanged();
                } else if (newRows > 0) {
                    // new records inserted to the table

                    TableModelAdapter.this.fireTableRowsInserted(tableSize - newRows, tableSize - 1);
                }
            }
        });
    }

    public void tableCleared(Table table, int deletedRows) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TableModelAdapter.this.fireTableDataChanged();
            }
        });
    }

    public void tablePreDeletedRows(Table table, final int[] deletedRows) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Fires one deletion event per index, in the order given.
                for (int r : deletedRows)
                    TableModelAdapter.this.fireTableRowsDeleted(r, r);

            }
        });
    }

    /**
     * Deletions are already reported from tablePreDeletedRows.
     */
    public void tableAfterDeletedRows(Table table, int[] deletedRows) {
    }
}
