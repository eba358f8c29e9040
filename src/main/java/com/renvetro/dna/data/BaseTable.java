/*
 * Stores a table column by column, where each column is one Java array held in data, its name in
 * columns and its index in columnMap. Columns start through addColumn, and all of them are grown
 * together by ensureRowCapacity so every array has rowCapacity slots. appendNewRow reserves rows
 * that count in numPendingRows but not in numRows, and commit moves them into numRows. The append
 * methods, commit and the removals report to the optional listeners at once, while the typed
 * getters and setters cast a column array straight to the expected type. The lock is only stored
 * and returned; no method here acquires it.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.ListenerHelper;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.c;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Base implementation for tables.
 * <p>
 * The data structure of this table is column based. Each column is an array
 * (primitive or object). The number of columns and number of rows can be chosen
 * freely (limited by available memory). Each column has a string column name.
 * </p>
 */
public class BaseTable implements Table {

    private static Logger logger = Logger.getLogger(BaseTable.class.getName());

    /** number of rows for pending commit **/
    protected int numPendingRows = 0;
    /** current usable rows **/
    protected int numRows = 0;
    /** current number of columns **/
    protected int numColumns = 0;
    /** total capacity of the columns (in sync) **/
    protected int rowCapacity = 0;
    /** names of all columns. Check capacity! **/
    protected String[] columns = null;
    /** group by keys. Optional, can be null. Check capacity! **/
    protected String[] keys = null;
    /** raw data of columns **/
    protected Object[] data = null;
    /** maps from column name to index of column list/array **/
    protected HashMap<String, Integer> columnMap = new HashMap<String, Integer>();

    //
    // internal update management:
    //

    /** controls if the table listeners are informed as soon as a table value (or row or column or whatever) is changed **/
    protected TableUpdateMode updateMode = TableUpdateMode.UPDATE_IMMEDIATE;
    
    /** listeners for all table modifications. can be null. **/
    protected ListenerHelper<TableListener> listeners;
    
    /** the lock used for all synchronization purposes **/
    private ReadWriteLock lock;

    /**
     * Creates a new table with a default lock.
     */
    public BaseTable() {
        // The default lock is reentrant, but it is only returned to callers by getReadWriteLock.
        this(new ReentrantReadWriteLock());
    }
    
    /**
     * Creates a new table with a given lock.
     * 
     * @param lock the lock.
     */
    public BaseTable(ReadWriteLock lock) {
        this.lock = lock;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvetro.dna.data.Table#ensureColumnCapacity(int)
     */
    @Override
    public void ensureColumnCapacity(int capacity) {
        // Zero or negative capacity is rejected before any array is touched.
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be greater than 0!");
        }

        // Grows to exactly the requested size with no slack and never shrinks, so adding a fourth
        // column to three reallocates both arrays at length 4 and copies 3 entries.
        if (null == columns || capacity > columns.length) {
            // need to resize
            final String[] newColumns = new String[capacity];
            final Object[] newData = new Object[capacity];

            // With no columns yet, columns may still be null, so the copy is skipped.
            if (numColumns > 0) {
                // maintain data
                System.arraycopy(columns, 0, newColumns, 0, numColumns);
                System.arraycopy(data, 0, newData, 0, numColumns);
            }

            // takeover
            this.columns = newColumns;
            this.data = newData;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvetro.dna.data.Table#ensureRowCapacity(int)
     */
    @Override
    public void ensureRowCapacity(int capacity) {
        // for n rows we need exactly n entries in each column data

        if (capacity < 0) {
            // Negative requests are rejected, and requests that already fit are a no-op.
            throw new IllegalArgumentException("Capacity must be greater or equal to 0!");
        } else if (capacity <= rowCapacity) {
            return;
        }

        // Grows by at least 30 percent: at capacity 100 a request for 101 gives max(101, 130) =
        // 130, while at capacity 0 a request for 5 gives 5.
        capacity = Math.max(capacity, (int) (rowCapacity * 1.3));

        // need to resize all columns
        for (int i = 0; i < numColumns; ++i) {
            final Object column = data[i];
            // Each new array keeps the element type of the old one, so primitive columns stay
            // primitive.
            final Object newColumn = Array.newInstance(column.getClass().getComponentType(), capacity);

            // keep the used and pending rows
            if (numRows + numPendingRows > 0) {
                // Only committed and pending rows are copied; the extra slots hold the element
                // type's default (0, false or null).
                System.arraycopy(column, 0, newColumn, 0, numRows + numPendingRows);
            }

            data[i] = newColumn;
        }
        // Set after the loop so that it describes every column array at once.
        rowCapacity = capacity;
    }

    /**
     * Adds a named array as a new column, padding it to the table's row capacity so that all
     * columns share one length.
     */
    public void addColumn(String name, Object column) {
        if (null == name) {
            throw new IllegalArgumentException("Name cannot be null!");
        } else if (null == column || !column.getClass().isArray()) {
            throw new IllegalArgumentException("Column is not an array or null!");
        }

        // now add a new column
        // 1. determine new size of table
        final int newColumnLength = Array.getLength(column);
        // While rows are pending, the new column must have exactly numRows entries: with 10
        // committed and 2 pending rows, a length of 10 passes and 12 is rejected.
        if (numPendingRows > 0 && newColumnLength != numRows) {
            // default values to existing table: do not support naive resizing of table as soon as pending rows have to
            // be considered
            throw new IllegalArgumentException("Cannot add columns longer then current size while new rows are pending!");
        }

        // 2. resize table to new upper bound
        ensureColumnCapacity(numColumns + 1);
        // A column longer than the table grows every existing column first.
        ensureRowCapacity(newColumnLength);

        // if the new column is smaller than the table!
        if (newColumnLength < rowCapacity) {
            // A shorter column is copied into a new array of rowCapacity slots, for example 50
            // values into 130 slots with the rest left at defaults. An array that is exactly
            // rowCapacity long is stored as given, not copied.
            final Object newColumn = Array.newInstance(column.getClass().getComponentType(), rowCapacity);
            if (newColumnLength > 0) {
                System.arraycopy(column, 0, newColumn, 0, newColumnLength);
            }
            column = newColumn;
        }

        // 3. set the new column
        this.columns[numColumns] = name;
        // A name that is already present gets a second column, and columnMap then points to the
        // newer index.
        this.data[numColumns] = column;

        // 4. for faster name query by columns:
        columnMap.put(name, numColumns);

        // 5. finally update the new length
        ++numColumns;
        // numRows becomes the longest column's length, so the shorter columns read default values
        // in the extra rows.
        if (numRows < newColumnLength) {
            numRows = newColumnLength;
        }
    }

    //
    // update listener management:
    //

    @Override
    public boolean addListener(TableListener listener) {
        // The listener helper is created on first use, which is why every publish method checks
        // for null.
        if (null == listeners) {
            listeners = new ListenerHelper<TableListener>();
        }
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(TableListener listener) {
        if (null != listeners) {
            return listeners.removeListener(listener);
        }
        // Returns false when no listener was ever added.
        return false;
    }

    @Override
    public TableUpdateMode getUpdateMode() {
        return updateMode;
    }

    @Override
    public void setUpdateMode(TableUpdateMode mode) {
        // Nothing in this class reads the mode, so listeners are still notified during each
        // change.
        this.updateMode = mode;
    }

    @Override
    public void flushUpdates() {
        // nothing to be done
    }

    //
    // methods of indexable:
    //

    @Override
    public RowIterator rowIterator() {
        return new BaseRowIterator(this);
    }

    @Override
    public Iterator<String> columnIterator() {
        // Before the first column, columns is null and the iterator is empty; otherwise only the
        // first numColumns names are listed.
        final List<String> columnList = null == columns ? Arrays.<String>asList() : Arrays.asList(columns).subList(0, numColumns);
        return columnList.iterator();
    }

    @Override
    public int getSize() {
        // Pending rows are not counted until commit.
        return numRows;
    }

    @Override
    public int getNumColumns() {
        return numColumns;
    }

    @Override
    public int getColumnIndex(String column) {
        // lookup via the name map, -1 if unknown
        final Integer val = columnMap.get(column);
        // Unknown names give -1, which the name-based getters pass straight to data[...], so they
        // fail with ArrayIndexOutOfBoundsException.
        return val == null ? -1 : val;
    }

    //
    // methods for column/row based data access or add:
    //

    @Override
    public Object get(int column, int row) {
        // Array.get boxes primitive values. The row is checked only against the array length
        // (rowCapacity), so rows between numRows and rowCapacity read their stored or default
        // values.
        return Array.get(data[column], row);
    }

    @Override
    public Object get(String column, int row) {
        return Array.get(data[getColumnIndex(column)], row);
    }

    @Override
    public Object getColumn(int column) {
        return data[column];
    }

    @Override
    public boolean getBoolean(int column, int row) {
        // Each typed getter throws ClassCastException when the column's array has a different
        // element type.
        return ((boolean[]) data[column])[row];
    }

    @Override
    public boolean getBoolean(String column, int row) {
        return ((boolean[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public boolean[] getBooleanColumn(int column) {
        // Returns the backing array itself, so writes go into the table and its length is
        // rowCapacity rather than getSize().
        return (boolean[]) data[column];
    }

    @Override
    public byte getByte(int column, int row) {
        return ((byte[]) data[column])[row];
    }

    @Override
    public byte getByte(String column, int row) {
        return ((byte[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public byte[] getByteColumn(int column) {
        return (byte[]) data[column];
    }

    @Override
    public short getShort(int column, int row) {
        return ((short[]) data[column])[row];
    }

    @Override
    public short getShort(String column, int row) {
        return ((short[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public short[] getShortColumn(int column) {
        return (short[]) data[column];
    }

    @Override
    public int getInt(int column, int row) {
        return ((int[]) data[column])[row];
    }

    @Override
    public int getInt(String column, int row) {
        return ((int[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public int[] getIntColumn(int column) {
        return (int[]) data[column];
    }

    @Override
    public long getLong(int column, int row) {
        return ((long[]) data[column])[row];
    }

    @Override
    public long getLong(String column, int row) {
        return ((long[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public long[] getLongColumn(int column) {
        return (long[]) data[column];
    }

    @Override
    public double getDouble(int column, int row) {
        return ((double[]) data[column])[row];
    }

    @Override
    public double getDouble(String column, int row) {
        return ((double[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public double[] getDoubleColumn(int column) {
        return (double[]) data[column];
    }

    @Override
    public float getFloat(int column, int row) {
        return ((float[]) data[column])[row];
    }

    @Override
    public float getFloat(String column, int row) {
        return ((float[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public float[] getFloatColumn(int column) {
        return (float[]) data[column];
    }

    @Override
    public char getChar(int column, int row) {
        return ((char[]) data[column])[row];
    }

    @Override
    public char getChar(String column, int row) {
        return ((char[]) data[getColumnIndex(column)])[row];
    }

    @Override
    public char[] getCharColumn(int column) {
        return (char[]) data[column];
    }
    
    @Override
    public String getString(int column, int row) {
        return ((String[]) data[column])[row];
    }
    
    @Override
    public String getString(String column, int row) {
        return ((String[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public String[] getStringColumn(int column) {
        return (String[]) data[column];
    }
    
    @Override
    public java.sql.Date getDate(int column, int row) {
        return ((java.sql.Date[]) data[column])[row];
    }
    
    @Override
    public java.sql.Date getDate(String column, int row) {
        return ((java.sql.Date[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public java.sql.Date[] getDateColumn(int column) {
        return (java.sql.Date[]) data[column];
    }
    
    @Override
    public java.sql.Time getTime(int column, int row) {
        return ((java.sql.Time[]) data[column])[row];
    }
    
    @Override
    public java.sql.Time getTime(String column, int row) {
        return ((java.sql.Time[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public java.sql.Time[] getTimeColumn(int column) {
        return (java.sql.Time[]) data[column];
    }
    
    @Override
    public java.sql.Timestamp getTimestamp(int column, int row) {
        return ((java.sql.Timestamp[]) data[column])[row];
    }
    
    @Override
    public java.sql.Timestamp getTimestamp(String column, int row) {
        return ((java.sql.Timestamp[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public java.sql.Timestamp[] getTimestampColumn(int column) {
        return (java.sql.Timestamp[]) data[column];
    }
    
    @Override
    public c.Timespan getTimespan(int column, int row) {
        return ((c.Timespan[]) data[column])[row];
    }
    
    @Override
    public c.Timespan getTimespan(String column, int row) {
        return ((c.Timespan[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public c.Timespan[] getTimespanColumn(int column) {
        return (c.Timespan[]) data[column];
    }

    
    @Override
    public java.util.Date getDateTime(int column, int row) {
        // Because arrays are covariant, this cast also succeeds on java.sql.Date, Time and
        // Timestamp columns, whose element types extend java.util.Date.
        return ((java.util.Date[]) data[column])[row];
    }
    
    @Override
    public java.util.Date getDateTime(String column, int row) {
        return ((java.util.Date[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public java.util.Date[] getDateTimeColumn(int column) {
        return (java.util.Date[]) data[column];
    }
    
    
    @Override
    public c.Minute getMinute(int column, int row) {
        return ((c.Minute[]) data[column])[row];
    }
    
    @Override
    public c.Minute getMinute(String column, int row) {
        return ((c.Minute[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public c.Minute[] getMinuteColumn(int column) {
        return (c.Minute[]) data[column];
    }
    
    @Override
    public c.Month getMonth(int column, int row) {
        return ((c.Month[]) data[column])[row];
    }
    
    @Override
    public c.Month getMonth(String column, int row) {
        return ((c.Month[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public c.Month[] getMonthColumn(int column) {
        return (c.Month[]) data[column];
    }    
    
    @Override
    public c.Second getSecond(int column, int row) {
        return ((c.Second[]) data[column])[row];
    }
    
    @Override
    public c.Second getSecond(String column, int row) {
        return ((c.Second[]) data[getColumnIndex(column)])[row];
    }
    
    @Override
    public c.Second[] getSecondColumn(int column) {
        return (c.Second[]) data[column];
    }
    
    /**
     * Ensures room for increase more rows beyond the committed and pending ones.
     */
    private void ensureUpdateFriendlyCapacity(int increase) {
        // grows to at least double the current capacity to avoid resizing on each new row
        final int requestedCapacity = numRows + numPendingRows + increase;
        // Example: capacity 10 with 10 committed rows and increase 1 asks for max(11, 20) = 20,
        // and ensureRowCapacity keeps 20. Starting from capacity 0, the sizes go 1, 2, 4 and so
        // on.
        if (requestedCapacity > rowCapacity) {
            // resize the rows of all columns
            ensureRowCapacity(Math.max(requestedCapacity, rowCapacity * 2));
        }
    }

    //
    // methods for structural table modification:
    //
    
    @Override
    public void removeAll() {
        // With no columns there is nothing to clear, and no listener is notified.
        if (numColumns < 1) {
            return;
        }

        // The count is taken before the reset so that listeners learn how many rows were dropped.
        final int deletedRows = getSize();
        numPendingRows = 0;
        numRows = 0;
        // -1 is below every valid request, so the next ensureRowCapacity call, even for 0,
        // reallocates every column and copies nothing, since both row counts are now 0.
        rowCapacity = -1;
        
        // notify all listeners
        publishTableCleared(deletedRows);
    }

    @Override
    public void remove(int index) {
        // Listeners get the row index before the data moves and again after it.
        final int[] rows = {index};
        
        // notify all listeners
        publishPreRowRemoved(rows);
        
        // remove!
        --numRows;
        // After the decrement, numRows >= index holds when index was a committed row. Example: 5
        // rows and index 2 give numRows 4, and each column shifts the slots from 3 to the array
        // end down by one, including pending rows.
        if (numRows >= index) {
            // need to copy data!
            for (int c = 0; c < numColumns; c++) {
                final Object col = data[c];
                // copy one column of data
                System.arraycopy(col, index + 1, col, index, Array.getLength(col) - index - 1);
            }
        }
        
        // notify all listeners
        publishAfterRowRemoved(rows);
    }
    
    //
    // row/pending row based data add and management:
    //

    protected void publishPreRowRemoved(int[] deletedRows) {
        // Listeners run synchronously in the calling thread, and an exception from one skips the
        // rest.
        if (null != listeners) {
            for (TableListener listener : listeners) {
                listener.tablePreDeletedRows(this, deletedRows);
            }
        }
    }
    
    protected void publishAfterRowRemoved(int[] deletedRows) {
        if (null != listeners) {
            for (TableListener listener : listeners) {
                listener.tableAfterDeletedRows(this, deletedRows);
            }
        }
    }
    
    protected void publishTableCleared(int deletedRows) {
        if (null != listeners) {
            for (TableListener listener : listeners) {
                listener.tableCleared(this, deletedRows);
            }
        }
    }

    protected void publishUpdates(int[] changedRows, int newRows) {
        if (null != listeners) {
            for (TableListener listener : listeners) {
                listener.tableUpdated(this, changedRows, newRows);
            }
        }
    }

    @Override
    public int[] append(Object[] row) {
        // Makes room for one row after the pending rows; pending rows are committed together with
        // this one.
        ensureUpdateFriendlyCapacity(1);
        final int lastRow = numRows + numPendingRows;
        for (int column = 0; column < row.length; ++column) {
            // Array.set unboxes into primitive columns. A row longer than the column count fails
            // on data[column], and a value of the wrong type fails on Array.set.
            Array.set(data[column], lastRow, row[column]);
        }
        // Rows still pending from appendNewRow are committed with this one.
        final int newRows = numPendingRows + 1;
        numPendingRows = 0;
        // Example: with 4 committed and 2 pending rows, the values go into slot 6, numRows becomes
        // 7 and listeners hear of 3 new rows.
        numRows = lastRow + 1;
        publishUpdates(Utils.EMPTY_INT_ARRAY, newRows);
        // No changed-row indices are reported back to the caller.
        return new int[0];
    }
    
    @Override
    public int[] append(Table table) {
        // Pending rows are discarded, and the incoming rows are written over their slots starting
        // at numRows.
        numPendingRows = 0;
        final int incSize = table.getSize();
        final int oldSize = numRows;
        final int newSize = numRows + incSize;
        // Growth uses the 30 percent rule, so rowCapacity may end up above newSize.
        ensureRowCapacity(newSize);
        
        // iterate through all columns of the source table:
        final String[] sourceNames = table.getColumnNames();
        // Columns are matched by name; columns of this table that the source lacks get no values
        // for the new rows.
        for (int i = 0; i < sourceNames.length; i++) {
            final String colName = sourceNames[i];
            final Object source = table.getColumn(i);
            final Integer targetColumnIndex = columnMap.get(colName);
            Object target;
            if (targetColumnIndex == null) {
                // column not in this table yet: create it with the source type
                target = Array.newInstance(source.getClass().getComponentType(), newSize);
                addColumn(colName, target);
                // addColumn pads a column shorter than the spare row capacity into a new array
                target = data[numColumns - 1];
            } else {
                target = data[targetColumnIndex];
            }
            // Copies incSize source rows after the old rows. Mismatched element types raise
            // ArrayStoreException from System.arraycopy.
            System.arraycopy(source, 0, target, oldSize, incSize);
        }
        numRows = newSize;
        
        // indicate all changes:
        publishUpdates(Utils.EMPTY_INT_ARRAY, incSize);
        
        return Utils.EMPTY_INT_ARRAY;
    }

    @Override
    public int appendNewRow() {
        ensureUpdateFriendlyCapacity(1);
        // Example: 10 committed and 0 pending rows returns 10 and leaves 1 pending; the next call
        // returns 11. The slot keeps whatever it held until set() writes it.
        return numRows + (++numPendingRows) - 1;
    }

    @Override
    public void commit() {
        int[] updatedRows = Utils.EMPTY_INT_ARRAY;
        // Uses Utils.createIndexArray on the row count from before this commit, so the update
        // report covers the rows that already existed. It must run before numRows grows, and it is
        // skipped when no one listens.
        if (null != listeners && numRows > 0) {
            // create index array for all update columns
            updatedRows = Utils.createIndexArray(numRows);
        }
        // Example: 5 committed and 3 pending rows become 8 committed, and listeners hear of 3 new
        // rows.
        numRows += numPendingRows;
        int pendingRows = numPendingRows;
        numPendingRows = 0;

        // publish updates:
        if (null != listeners) {
            this.publishUpdates(updatedRows, pendingRows);
        }
    }

    @Override
    public int getNumPendingRows() {
        return numPendingRows;
    }

    //
    // methods for direct access update:
    //

    @Override
    public void set(int column, int row, boolean data) {
        ((boolean[]) this.data[column])[row] = data;
    }

    /**
     * The setters write directly into the backing arrays: they notify no listener and change no
     * row count, and any row below rowCapacity is accepted.
     */
    @Override
    public void set(int column, int row, byte data) {
        ((byte[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, char data) {
        ((char[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, double data) {
        ((double[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, float data) {
        ((float[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, int data) {
        ((int[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, long data) {
        ((long[]) this.data[column])[row] = data;
    }

    @Override
    public void set(int column, int row, short data) {
        ((short[]) this.data[column])[row] = data;
    }

    /**
     * Array covariance lets this compile for any reference column, but storing a value that the
     * element type does not accept, such as an Integer into a String[] column, throws
     * ArrayStoreException.
     */
    @Override
    public void set(int column, int row, Object data) {
        ((Object[]) this.data[column])[row] = data;
    }
    
    @Override
    public void set(int column, int row, String data) {
        ((String[]) this.data[column])[row] = data;
    }
    
    @Override
    public void set(int column, int row, java.sql.Date data) {
        ((java.sql.Date[]) this.data[column])[row] = data;
    }
    
    @Override
    public void set(int column, int row, java.sql.Time data) {
        ((java.sql.Time[]) this.data[column])[row] = data;
    }
    
    @Override
    public void set(int column, int row, java.sql.Timestamp data) {
        ((java.sql.Timestamp[]) this.data[column])[row] = data;
    }

    /**
     * Goes through the Object overload, so the value lands in any reference column whose element
     * type accepts it.
     */
    @Override
    public void set(int column, int row, java.util.Date data) {
        set(column, row, (Object) data);
    }

    @Override
    public void set(int column, int row, c.Month data) {
        set(column, row, (Object) data);
    }

    @Override
    public void set(int column, int row, c.Second data) {
        set(column, row, (Object) data);
    }
    
    @Override
    public void set(int column, int row, c.Minute data) {
        set(column, row, (Object) data);
    }
    
    //
    // standard object methods:
    //
    
    @Override
    public String[] getColumnNames() {
        // not defencive at this point for speed/simplicity!
        return columns;
    }
    
    /**
     * Returns the backing column array, which may hold null slots beyond numColumns reserved by
     * ensureColumnCapacity.
     */
    @Override
    public Object[] getColumns() {
        return data;
    }
    
    @Override
    public ColumnType getColumnType(String columnName) {
        // An unknown name gives index -1 and fails when the column is read.
        return getColumnType(getColumnIndex(columnName));
    }
    
    @Override
    public ColumnType getColumnType(int iColumn) {
        // The order of the checks matters: String[] is tested before Object[], and the java.sql
        // Time, Timestamp and Date arrays before java.util.Date[], because each of them would also
        // match the later test.
        final Object column = this.getColumn(iColumn);
        if (column instanceof boolean[]) {
            return ColumnType.BOOLEANLIST;
        }
        if (column instanceof byte[]) {
            return ColumnType.BYTELIST;
        }
        if (column instanceof short[]) {
            return ColumnType.SHORTLIST;
        }
        if (column instanceof int[]) {
            return ColumnType.INTLIST;
        }
        if (column instanceof long[]) {
            return ColumnType.LONGLIST;
        }
        if (column instanceof float[]) {
            return ColumnType.FLOATLIST;
        }
        if (column instanceof double[]) {
            return ColumnType.DOUBLELIST;
        }
        if (column instanceof char[]) {
            return ColumnType.CHARLIST;
        }
        if (column instanceof String[]) {
            return ColumnType.SYMBOLLIST;
        }
        if (column instanceof java.sql.Time[]) {
            return ColumnType.TIMELIST;
        }
        if (column instanceof java.sql.Timestamp[]) {
            return ColumnType.TIMESTAMPLIST;
        }
        if (column instanceof java.sql.Date[]) {
            return ColumnType.DATELIST;
        }
        if (column instanceof java.util.Date[]) {
            return ColumnType.DATETIMELIST;
        }
        // Any other reference column is STRINGLIST only when every slot holds a char[] (or there
        // are no slots); {char[], char[]} gives STRINGLIST and {char[], 5} gives LIST. The scan
        // covers the full array length, so a null spare slot beyond numRows yields LIST.
        if (column instanceof Object[]) {
            final Object[] col = (Object[]) column;
            int i = col.length - 1; 
            for ( ; i >= 0; i--) {
                if (col[i] instanceof char[] == false) {
                    break;
                }
            }
            if (i < 0) {
                return ColumnType.STRINGLIST;
            }
            return ColumnType.LIST;
        }
        // Every primitive array and every reference array is matched above, so this is reached
        // only when the slot holds no array, for example a null slot.
        throw new RuntimeException("Unknown type encountered!");
    }
    
    @Override
    public ColumnType[] getColumnTypes() {
        // One type per column, in column index order.
        final ColumnType[] types = new ColumnType[numColumns];
        for (int i = 0; i < numColumns; i++) {
            types[i] = this.getColumnType(i);
        }
        return types;
    }
    
    private static final String[] EMPTY_KEYS = new String[0];

    @Override
    public String[] getKeys() {
        // Never returns null; tables without keys share one empty array.
        return null != keys ? keys : EMPTY_KEYS;
    }

    protected void setKeys(String[] keys) {
        this.keys = keys;
    }
    
    /**
     * Returns the table as text, one row per line.
     */
    @Override
    public String toString() {
        // The buffer size is a guess of 10 characters per cell: 3 columns by 4 rows starts at 120.
        final int numCells = getNumColumns() * getSize();
        final StringBuffer buf = new StringBuffer(numCells * 10);

        final Iterator<Row> i = rowIterator();
        while (i.hasNext()) {
            final Row row = i.next();
            row.appendRow(buf);
            buf.append('\n');
        }
        
        return buf.toString();
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        // Callers that need thread safety must lock through this object themselves.
        return lock;
    }
}
