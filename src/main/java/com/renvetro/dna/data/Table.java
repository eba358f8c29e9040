package com.renvetro.dna.data;

import com.renvetro.dna.util.c;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * The interface to the Table data structure. This is a tabular structure, with each row containing columns stored by
 * index or name. Column types are typically double, float, byte, int, long, char, String, but is not limited to these.
 * 
 */
public interface Table {
	/**
	 * Returns read write lock to synchronize on table's appending records/columns.
	 */
	ReadWriteLock getReadWriteLock();

	/**
	 * Initializes a new row iterator
	 * 
	 * @return A RowIterator
	 */
	RowIterator rowIterator();

	/**
	 * Obtains an iterator for all column names in the Table
	 * 
	 * @return Iterator over all column names in the table
	 */
	Iterator<String> columnIterator();

	/**
	 * Obtain the number of rows in the table.
	 * 
	 * @return the number of rows
	 */
	int getSize();

	/**
	 * @return the number of columns in the table
	 */
	int getNumColumns();

	/**
	 * Get the index of the column by name
	 * 
	 * @param column
	 *            the name of the column
	 * @return the index of the column
	 */
	int getColumnIndex(String column);

	/**
	 * Retrieves the object from the column at the row index
	 * 
	 * @param column
	 *            the index of the column
	 * @param row
	 *            the row to retrieve at
	 * @return the object value
	 */
	Object get(int column, int row);

	/**
	 * Retrieves an object from the column at the row index
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve at
	 * @return the object value
	 */
	Object get(String column, int row);

	/**
	 * Retrieves the column data as an Object. This call is useful for cases where it is
	 * impossible to interpret the data type.
	 * 
	 * @param column
	 *            the column to retrieve
	 * @return the column data
	 */
	Object getColumn(int column);

	/**
	 * Retrieves a double value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return double value
	 */
	double getDouble(int column, int row);

	/**
	 * Retrieves a double value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return double value
	 */
	double getDouble(String column, int row);

	/**
	 * retrieves the double column as an array of doubles
	 * 
	 * @param column
	 *            The index of the column to retrieve
	 * @return The column array
	 */
	double[] getDoubleColumn(int column);

	/**
	 * Retrieves a float value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return float value
	 */
	float getFloat(int column, int row);

	/**
	 * Retrieves a float value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return float value
	 */
	float getFloat(String column, int row);

	/**
	 * retrieves the float column as an array
	 * 
	 * @param column
	 *            the column to retrieve
	 * @return the float array of column data
	 * @throws ClassCastException
	 *             when the column is not a float
	 */
	float[] getFloatColumn(int column);

	/**
	 * Retrieves a boolean value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return boolean value
	 */
	boolean getBoolean(int column, int row);

	/**
	 * Retrieves a boolean value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return boolean value
	 */
	boolean getBoolean(String column, int row);

	/**
	 * get boolean column as a boolean array
	 * 
	 * @param column
	 * @return the boolean array of column data
	 * @throws ClassCastException
	 *             when the column is not a boolean
	 */
	boolean[] getBooleanColumn(int column);

	/**
	 * Retrieves a byte value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return byte value
	 */
	byte getByte(int column, int row);

	/**
	 * Retrieves a byte value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return byte value
	 */
	byte getByte(String column, int row);

	/**
	 * Returns the byte column as an array
	 * 
	 * @param column
	 * @return the byte of data
	 * @throws ClassCastException
	 *             when the column is not a byte
	 */
	byte[] getByteColumn(int column);

	/**
	 * Retrieves a short value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return short value
	 */
	short getShort(int column, int row);

	/**
	 * Retrieves a short value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return short value
	 */
	short getShort(String column, int row);

	/**
	 * Returns the short column array
	 * 
	 * @param column
	 * @return the short of data
	 * @throws ClassCastException
	 *             when the column is not a short
	 */
	short[] getShortColumn(int column);

	/**
	 * Retrieves a int value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return int value
	 */
	int getInt(int column, int row);

	/**
	 * Retrieves a int value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return int value
	 */
	int getInt(String column, int row);

	/**
	 * Retrieves the int column as an array
	 * 
	 * @param column
	 * @return the int of data
	 * @throws ClassCastException
	 *             when the column is not an int
	 */
	int[] getIntColumn(int column);

	/**
	 * Retrieves a long value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return long value
	 */
	long getLong(int column, int row);

	/**
	 * Retrieves a long value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return long value
	 */
	long getLong(String column, int row);

	/**
	 * get long column as a long array
	 * 
	 * @param column
	 * @return the long of data
	 * @throws ClassCastException
	 *             when the column is not a long
	 */
	long[] getLongColumn(int column);

	/**
	 * Retrieves a char value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return char value
	 */
	char getChar(int column, int row);

	/**
	 * Retrieves a char value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return char value
	 */
	char getChar(String column, int row);

	/**
	 * Returns the char column as an array of character
	 * 
	 * @param column
	 *            The column number to retrieve
	 * @return The char array of column data
	 * @throws ClassCastException
	 *             when the column is not a char
	 */
	char[] getCharColumn(int column);

	/**
	 * Retrieves a String value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return String value
	 */
	String getString(int column, int row);

	/**
	 * Retrieves a String value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return String value
	 */
	String getString(String column, int row);

	/**
	 * Whole-column form of getString(int, int). The other typed column getters state that they
	 * throw ClassCastException when the column holds another type, so check getColumnType(int)
	 * first when the type is not known.
	 */
	String[] getStringColumn(int column);

	/**
	 * Retrieves a java.sql.Date value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Date value
	 */
	Date getDate(int column, int row);

	/**
	 * Retrieves a java.sql.Date value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Date value
	 */
	Date getDate(String column, int row);

	/**
	 * Column form of getDate for java.sql.Date columns. getDateTimeColumn is the java.util.Date
	 * counterpart. Choose by the column's ColumnType, not by which Date class the caller wants.
	 */
	Date[] getDateColumn(int column);

	/**
	 * Retrieves a java.util.Date value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.util.Date value
	 */
	java.util.Date getDateTime(int column, int row);

	/**
	 * Retrieves a java.util.Date value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.util.Date value
	 */
	java.util.Date getDateTime(String column, int row);

	/**
	 * Column form of getDateTime. The getMinute, getSecond and getMonth families point back to
	 * these getDateTime methods, each returning its own type.
	 */
	java.util.Date[] getDateTimeColumn(int column);

	/**
	 * @see getDateTime(int, int)
	 */
	c.Minute getMinute(int column, int row);

	/**
	 * @see getDateTime(String, int)
	 */
	c.Minute getMinute(String column, int row);

	/**
	 * @see getDateTimeColumn(int)
	 */
	c.Minute[] getMinuteColumn(int column);

	/**
	 * @see getDateTime(int, int)
	 */
	c.Second getSecond(int column, int row);

	/**
	 * @see getDateTime(String, int)
	 */
	c.Second getSecond(String column, int row);

	/**
	 * @see getDateTimeColumn(int)
	 */
	c.Second[] getSecondColumn(int column);

	/**
	 * @see getDateTime(int, int)
	 */
	c.Month getMonth(int column, int row);

	/**
	 * @see getDateTime(String, int)
	 */
	c.Month getMonth(String column, int row);

	/**
	 * @see getDateTimeColumn(int)
	 */
	c.Month[] getMonthColumn(int column);

	/**
	 * Retrieves a java.sql.Time value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Time value
	 */
	Time getTime(int column, int row);

	/**
	 * Retrieves a java.sql.Time value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Time value
	 */
	Time getTime(String column, int row);

	/**
	 * Column form of getTime, returning java.sql.Time values. Like the other typed column getters,
	 * it expects the column to hold that type.
	 */
	Time[] getTimeColumn(int column);

	/**
	 * Retrieves a java.sql.Timestamp value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Timestamp value
	 */
	Timestamp getTimestamp(int column, int row);

	/**
	 * Retrieves a java.sql.Timestamp value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return java.sql.Timestamp value
	 */
	Timestamp getTimestamp(String column, int row);

	/**
	 * Column form of getTimestamp, returning java.sql.Timestamp values. Read a timestamp column
	 * through this method, not through getDateColumn or getTimeColumn.
	 */
	Timestamp[] getTimestampColumn(int column);

	/**
	 * Retrieves a new c.Timespan value from the table.
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return c.Timespan value
	 */
	c.Timespan getTimespan(int column, int row);

	/**
	 * Retrieves a new c.Timespan value from the table.
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param row
	 *            the row to retrieve from in this column
	 * @return c.Timespan value
	 */
	c.Timespan getTimespan(String column, int row);

	/**
	 * Column form of getTimespan. The single-row getTimespan is documented as returning a new
	 * value on each call.
	 */
	c.Timespan[] getTimespanColumn(int column);

	/**
	 * Attaches a TableListener to the table, to receive notification of changes to this table
	 * 
	 * @param listener
	 *            the TableListener
	 * @return true if added
	 */
	boolean addListener(final TableListener listener);

	/**
	 * Removes a TableListener from this table's listeners
	 * 
	 * @param listener
	 *            the TableListener
	 * @return true if removed
	 */
	boolean removeListener(final TableListener listener);

	/**
	 * Get the update mode for this table
	 * 
	 * @return the update mode
	 */
	TableUpdateMode getUpdateMode();

	/**
	 * Set the update mode for this table
	 * 
	 * @param updateMode
	 *            the update mode
	 */
	void setUpdateMode(TableUpdateMode updateMode);

	/**
	 * Pushes accumulated updates to the listeners
	 */
	void flushUpdates();

	/**
	 * Remove all rows from the table. This is usually more efficient that calling remove for each row available, as the
	 * implementation usually knows
	 * what inner data structures can be cleared.
	 */
	void removeAll();

	/**
	 * Delete the row at the given index
	 * 
	 * @param row
	 */
	void remove(int row);

	/**
	 * Append objects to a table. The array passed in must either represent columns or a single row, depending upon the
	 * current state of the table.
	 * Only use this function when you are not concerned about performance.
	 * 
	 * @param values
	 *            the values to append
	 */
	int[] append(Object[] values);

	/**
	 * Appends rows from a Table to this Table
	 * 
	 * @param table
	 *            the table to append
	 */
	int[] append(Table table);

	/**
	 * Reserve space for the given number of rows in the table to reduce the re-allocation of data structures
	 * 
	 * @param capacity
	 */
	void ensureRowCapacity(int capacity);

	/**
	 * Reserve space for the given number of columns in the table to reduce the re-allocation of data structures
	 * 
	 * @param capacity
	 */
	void ensureColumnCapacity(int capacity);

	/**
	 * Append a new 'pending' row to the table. All newly added rows will be uninitialized for all columns until set
	 * methods are called to fill up the columns
	 * Once all columns have been filled in, call 'commit' to actually push the changes to listeners and therefore update
	 * size.
	 * 
	 * If you have on, say, millions of rows to add, adding lists is an expensive operation. Use this function to create
	 * uninitialized rows, then just fill in the data
	 * in the columns
	 * 
	 * return the pending row index
	 * 
	 */
	int appendNewRow();

	/**
	 * Commit changes made to the table since last commit - this will actually push the changes to listeners and
	 * therefore update the size of the table.
	 */
	void commit();

	/**
	 * @return the number of rows since last commit
	 */
	int getNumPendingRows();

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, double value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, float value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, boolean value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, byte value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, short value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, int value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, long value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, char value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, Object value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, String value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, java.sql.Date value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, java.sql.Time value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, java.sql.Timestamp value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, java.util.Date value);

	/**
	 * Set the value at column in the row to the given value
	 * 
	 * @param column
	 *            The column to set
	 * @param row
	 *            The index of the row in the column to set
	 * @param value
	 *            The value to set
	 */
	void set(int column, final int row, c.Month value);

	/**
	 * @see set(int,int,c.Month)
	 */
	void set(int column, int row, c.Second value);

	/**
	 * @see set(int,int,c.Month)
	 */
	void set(int column, int row, c.Minute value);

	/**
	 * Retrieve the column names which, if not empty, is an indication of a table index
	 * 
	 * @return a String array of key columns - if this is empty there is no index
	 */
	String[] getKeys();

	/**
	 * retrieve the string array of column names
	 * 
	 * @return the String array of column names
	 */
	String[] getColumnNames();

	/**
	 * Untyped counterpart of the typed column getters. What each entry holds depends on that
	 * column's ColumnType, so check getColumnTypes() before casting an entry.
	 */
	Object[] getColumns();

	/**
	 * Retrieve the column types in order that the columns appear in the table
	 * 
	 * @return the array of column types
	 */
	ColumnType[] getColumnTypes();

	/**
	 * retrieve the type for the column by name
	 * 
	 * @param column
	 *            the column to retrieve
	 * @return the type of the column
	 */
	ColumnType getColumnType(String column);

	/**
	 * Retrieve the type for the column by column index
	 * 
	 * @param column
	 *            The column index to retrieve
	 * @return The type of the given column
	 */
	ColumnType getColumnType(int column);

}
