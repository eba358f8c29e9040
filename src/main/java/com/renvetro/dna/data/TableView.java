/*
 * Presents a read-only, reordered and optionally column-filtered window onto another Table without
 * copying cell data. The constructor resolves each view column name to a source column index once
 * and stores it in colMap. The rows array maps each view row to a source row. Index-based getters
 * translate both the column and the row before delegating to src. Name-based getters pass the
 * column name straight to src and translate only the row. Writes, listener calls and most typed
 * whole-column reads throw IllegalStateException, while getColumn, toString and the row iterator
 * build their results from the view's own mapping.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.c;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A view onto a Table where the size and order of rows may differ from the underlying Table.
 * The columns in the view may also differ from the underlying Table.
 */

public class TableView implements Table {

    /**
     * Source of every value the view returns; the view holds no cell data of its own, so later
     * changes to src show through on the next read.
     */
    private final Table src;
    /**
     * View row i reads source row rows[i], and the array length is the view's size. The
     * constructor stores the caller's array reference as is, with no range or duplicate check. A
     * repeated index shows the same source row twice, and an out-of-range index only fails when
     * that row is read.
     */
    private final int[] rows;
    /**
     * View column names in view order; the position of a name here is its view column index,
     * matching colMap and colList.
     */
    private final String[] cols;
    /**
     * Fixed-size list backed by cols, used for name-to-view-index lookups and column iteration.
     */
    private final List<String> colList;
    /**
     * colMap[i] is the source column index of view column i. For example, source columns [a, b, c]
     * viewed as [c, a] give colMap [2, 0], if the source reports a, b and c at 0, 1 and 2.
     */
    private int[] colMap;

    /**
     * Construct a view from a underlying table where the order of rows in the view is different from
     * those in the source table.
     * 
     * The columns in the underlying table are used.
     * 
     * @param source
     *            Underlying table source
     * @param rowIndices
     *            Source table row indices for view rows
     */
    public TableView(Table source, int[] rowIndices) {
        // Passes the source's full column list, so the view keeps every source column and changes
        // only the row order or row subset.
        this(source, source.getColumnNames(), rowIndices);
    }

    /**
     * Construct a view from a underlying table where the columns or order of rows in the view is different from
     * those in the source table.
     * 
     * @param source
     *            Underlying table source
     * @param cols
     *            Columns to display in the view
     * @param rowIndices
     *            Source table row indices for view rows
     */
    public TableView(Table source, String[] cols, int[] rowIndices) {
        this.src = source;
        // A null column array also falls back to all source columns, so callers can pass null to
        // keep the source columns.
        this.cols = cols == null ? source.getColumnNames() : cols;
        // An empty array gives a view with zero rows even if the source has data.
        this.rows = rowIndices;
        // Resolving names here once means each indexed getter costs one array lookup instead of a
        // name search per cell.
        this.colMap = new int[this.cols.length];
        for (int i = 0; i < this.cols.length; i++) {
            int ci = source.getColumnIndex(this.cols[i]);
            // A negative index from the source means the name is absent; construction fails rather
            // than leaving a bad entry in colMap.
            if (ci < 0) {
                throw new IllegalStateException("Column " + this.cols[i] + " doesn't exist");
            } else {
                colMap[i] = ci;
            }
        }

        // Because asList is backed by cols, indexOf on this list returns the same positions used
        // for colMap. With duplicate names, only the first position is ever found.
        colList = Arrays.asList(this.cols);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addListener(TableListener listener) {
        // The view supports reads only; listener registration and every mutating call below throw
        // the same exception instead of touching src.
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] append(Object[] row) {
        throw new IllegalStateException("Not Implemented");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] append(Table table) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int appendNewRow() {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<String> columnIterator() {
        // Yields names in view order, which can differ from the source's order and omit source
        // columns.
        return colList.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ensureColumnCapacity(int cols) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ensureRowCapacity(int rows) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushUpdates() {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(int column, int row) {
        // Translates both coordinates. With colMap [2, 0] and rows [5, 3], get(1, 0) becomes
        // src.get(0, 5).
        return src.get(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(String column, int row) {
        // Only the row is remapped here. The name is resolved by src, so it can name any source
        // column, including one not in this view.
        return src.get(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(int column, int row) {
        // Same two-step translation as get(int, int); the other indexed typed getters below follow
        // this pattern.
        return src.getBoolean(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(String column, int row) {
        // Like get(String, int), the column name is looked up in the source, not in cols.
        return src.getBoolean(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean[] getBooleanColumn(int column) {
        // Typed whole-column reads throw; getColumn below is the one column-level read the view
        // answers.
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(int column, int row) {
        return src.getByte(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(String column, int row) {
        return src.getByte(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getChar(int column, int row) {
        return src.getChar(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getChar(String column, int row) {
        return src.getChar(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char[] getCharColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getColumn(int column) {
        // The source column is returned unchanged only when the view covers exactly the source's
        // rows in the same order. A view of the same length that is permuted, or a view of a
        // different length, takes the copying branch.
        if (src.getSize() == rows.length && isIdentityRowOrder()) {
            // Column selection still applies through colMap even on this path.
            return src.getColumn(colMap[column]);
        } else {
            // Copy the source column's values in view row order
        	Object data = src.getColumn(colMap[column]);
            // Reflection creates a new array of the source's component type, so a primitive column
            // such as int[] stays primitive in the copy.
            Object target = Array.newInstance(data.getClass().getComponentType(), rows.length);
            // Array.get boxes and Array.set unboxes per element. For example, data [10, 20, 30]
            // with rows [2, 0] yields [30, 10].
            for (int i=0; i<rows.length; i++) Array.set(target, i, Array.get(data, rows[i]));
            return target;
        }
    }

    /**
     * @return true if every view row maps to the source row with the same index
     */
    private boolean isIdentityRowOrder() {
        // An empty rows array skips the loop and counts as identity. Combined with the size check
        // in getColumn, that path is then taken only for an empty source.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnIndex(String column) {
        // Returns the view position, or -1 when the name is not a view column, even if the source
        // has it. The result is suitable for the indexed getters of this view, not for src.
        return colList.indexOf(column);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself. Writing into it would also change colList, since that
        // list is backed by it, but not colMap.
        return cols;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColumnType getColumnType(String columnName) {
        // Resolved by name in the source, like the other name-based methods.
        return src.getColumnType(columnName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColumnType getColumnType(int column) {
        // Maps the view index through colMap before asking the source.
        return src.getColumnType(colMap[column]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public ColumnType[] getColumnTypes() {
		// Builds a new array on each call, in view column order, with one entry per view column.
		ColumnType[] types = new ColumnType[colMap.length];
		for (int i = 0; i<types.length; i++) {
			types[i] = src.getColumnType(colMap[i]);
		}
		// The length equals getNumColumns(); the source's types for columns outside the view are
		// not included.
		return types;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getColumns() {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate(int column, int row) {
        return src.getDate(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate(String column, int row) {
        return src.getDate(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date[] getDateColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(int column, int row) {
        return src.getDouble(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(String column, int row) {
        return src.getDouble(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getDoubleColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(int column, int row) {
        return src.getFloat(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(String column, int row) {
        return src.getFloat(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] getFloatColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(int column, int row) {
        return src.getInt(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(String column, int row) {
        return src.getInt(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getIntColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getKeys() {
        // The view reports no key columns at all, whatever keys the source defines.
        return new String[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(int column, int row) {
        return src.getLong(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(String column, int row) {
        return src.getLong(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long[] getLongColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumColumns() {
        // Counts view columns, not source columns.
        return cols.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumPendingRows() {
        // A view never buffers writes, so it always reports zero pending rows.
        return 0;
    }

    /**
     * Hands out the source's lock, so code that locks through the view coordinates with code
     * locking the source directly.
     */
    @Override
    public ReadWriteLock getReadWriteLock() {
        return src.getReadWriteLock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(int column, int row) {
        return src.getShort(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(String column, int row) {
        return src.getShort(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short[] getShortColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // The view row count can be smaller or larger than the source's, because rows may skip or
        // repeat source rows.
        return rows.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int column, int row) {
        return src.getString(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(String column, int row) {
        return src.getString(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getStringColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime(int column, int row) {
        return src.getTime(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime(String column, int row) {
        return src.getTime(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time[] getTimeColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Timespan getTimespan(int column, int row) {
        return src.getTimespan(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Timespan getTimespan(String column, int row) {
        return src.getTimespan(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Timespan[] getTimespanColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp(int column, int row) {
        return src.getTimestamp(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp(String column, int row) {
        return src.getTimestamp(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp[] getTimestampColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * Same translation as the other indexed getters: the view column goes through colMap and the
     * view row through rows.
     */
    @Override
    public java.util.Date getDateTime(int column, int row) {
        return src.getDateTime(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Date getDateTime(String column, int row) {
        // Column name goes to the source unchanged; only the row index is remapped.
        return src.getDateTime(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Date[] getDateTimeColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Minute getMinute(int column, int row) {
        return src.getMinute(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Minute getMinute(String column, int row) {
        return src.getMinute(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Minute[] getMinuteColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Month getMonth(int column, int row) {
        return src.getMonth(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Month getMonth(String column, int row) {
        return src.getMonth(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Month[] getMonthColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Second getSecond(int column, int row) {
        return src.getSecond(colMap[column], rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Second getSecond(String column, int row) {
        return src.getSecond(column, rows[row]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public c.Second[] getSecondColumn(int column) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableUpdateMode getUpdateMode() {
        // The update mode of a view cannot be read or set; both calls throw.
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAll() {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(int index) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeListener(TableListener listener) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowIterator rowIterator() {
        // The iterator is built over the view itself rather than over src, so it is handed the
        // view object and not the source table.
        return new BaseRowIterator(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, double data) {
        // Every set overload throws, so no view call can change a value in the source through this
        // object.
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, float data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, boolean data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, byte data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, short data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, int data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, long data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, char data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, Object data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, String data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, Date data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, Time data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, Timestamp data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUpdateMode(TableUpdateMode mode) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, java.util.Date data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, c.Month data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, c.Second data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(int column, int row, c.Minute data) {
        throw new IllegalStateException("Not Implemented");
    }

    /**
     * @return The table as a string
     */
    @Override
    public String toString() {
        // Sizing assumes about ten characters per cell. For example, 3 columns by 4 rows reserves
        // 120 characters; a longer output simply grows the buffer.
        int numCells = getNumColumns() * getSize();
        StringBuffer buf = new StringBuffer(numCells * 10);
        Iterator<Row> i = rowIterator();
        while (i.hasNext()) {
            Row row = i.next();
            // Each row formats itself into the shared buffer, and a newline follows every row,
            // including the last.
            row.appendRow(buf);
            buf.append('\n');
        }
        // An empty view yields an empty string.
        return buf.toString();
    }

}
