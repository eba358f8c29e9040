/*
 * Wraps another Table and forwards each call to it, bracketing the call with the wrapped table's
 * own ReadWriteLock. Value, column, name, type, size, key and mode queries, plus listener
 * registration, take the shared read lock, so they may run alongside each other. Appends, sets,
 * removals, commits, flushes, capacity changes, mode changes and listener removal take the
 * exclusive write lock. Each lock is released in a finally block, so an exception from the wrapped
 * table still frees it. Apart from getReadWriteLock, which only hands back the lock, every method
 * follows this lock, forward, unlock pattern.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.c;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Wrapper table class, that implements thread safe table
 */
public class ThreadSafeTable implements Table {

    /**
     * The only state. Each method asks this table for its lock on every call rather than caching
     * it, so several wrappers around one table, or code locking the table directly, all contend on
     * the same lock as long as the table returns one lock object.
     */
    private final Table table;

    /**
     * No null check is done; a null table first fails with a NullPointerException on the first
     * method call, because each method begins with table.getReadWriteLock().
     */
    public ThreadSafeTable(Table table) {
        this.table = table;
    }

    /**
     * Registration runs under the read lock, so it can overlap other readers and other
     * registrations but waits for any append, set or removal in progress to finish.
     */
    public boolean addListener(TableListener listener) {
        // The lock is taken before the try, so a lock() call that throws never reaches the finally
        // and never unlocks a lock it does not hold.
        table.getReadWriteLock().readLock().lock();
        try {
            return table.addListener(listener);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * The write lock keeps all readers out for the whole append, so no reader sees a row with only
     * some of its values written; the returned indices come straight from the wrapped table.
     */
    public int[] append(Object[] row) {
        table.getReadWriteLock().writeLock().lock();
        try {
            return table.append(row);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Only this table's write lock is taken; any locking of other is left to other itself or to
     * the caller.
     */
    public int[] append(Table other) {
        table.getReadWriteLock().writeLock().lock();
        try {
            return table.append(other);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Adding an empty row changes the size, so it is exclusive like the other appends; the
     * returned int is whatever the wrapped table reports.
     */
    public int appendNewRow() {
        table.getReadWriteLock().writeLock().lock();
        try {
            return table.appendNewRow();
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * The read lock is held only while the wrapped table builds the iterator and is released when
     * this method returns.
     */
    public Iterator<String> columnIterator() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.columnIterator();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Treated as a mutation: the write lock waits until all current readers release the shared
     * lock, then holds off new readers and writers until commit returns.
     */
    public void commit() {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.commit();
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Also exclusive, so a flush never interleaves with a set, append or commit made through this
     * wrapper.
     */
    public void flushUpdates() {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.flushUpdates();
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Single-cell reads take the shared lock, so many threads may read at once while any writer
     * going through this wrapper is held off.
     */
    public Object get(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.get(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * The name lookup and the value read both happen inside one call to the wrapped table under
     * one read lock, so no write can land between resolving the column and reading it; calling
     * getColumnIndex and then get(int, int) separately gives no such guarantee.
     */
    public Object get(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.get(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Any type check or conversion belongs to the wrapped table; this method only adds the read
     * lock around it, and an exception thrown there propagates after the lock is released.
     */
    public boolean getBoolean(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getBoolean(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Same single-lock name path as get(String, int), returned as a primitive boolean.
     */
    public boolean getBoolean(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getBoolean(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Whole-column reads hold the read lock only while the wrapped table produces the array; the
     * array is handed to the caller after the lock is released.
     */
    public boolean[] getBooleanColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getBooleanColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Returns a primitive, so what an empty or mismatched cell yields is decided entirely by the
     * wrapped table; nothing is mapped here.
     */
    public byte getByte(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getByte(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public byte getByte(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getByte(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Same read-lock pattern as getBooleanColumn, typed as a byte array.
     */
    public byte[] getByteColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getByteColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Read under the shared lock; a char return leaves no room for null, so the wrapped table
     * decides the value of an empty cell.
     */
    public char getChar(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getChar(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public char getChar(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getChar(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Same read-lock pattern as the other typed column reads, typed as a char array.
     */
    public char[] getCharColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getCharColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Declared as Object, so callers must cast to the array type they expect; the typed column
     * methods return concrete array types instead.
     */
    public Object getColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * The index is looked up under the lock, but the caller uses it after the lock is gone; a
     * write between this call and a later index-based call is not excluded by this wrapper.
     */
    public int getColumnIndex(String colName) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumnIndex(colName);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Column names are read under the shared lock, so they cannot change partway through this one
     * call.
     */
    public String[] getColumnNames() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumnNames();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * All columns come back from a single locked call, so they reflect one state of the table,
     * unlike several separate getColumn calls.
     */
    public Object[] getColumns() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumns();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Type lookup by position under the read lock; an out-of-range index is handled by the wrapped
     * table.
     */
    public ColumnType getColumnType(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumnType(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Name resolution and type lookup happen in one locked call, as with get(String, int).
     */
    public ColumnType getColumnType(String colName) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumnType(colName);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * One locked call for every column type, consistent with the columns seen at that moment.
     */
    public ColumnType[] getColumnTypes() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getColumnTypes();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Returns java.sql.Date, the type imported here; the getDateTime methods further down return
     * java.util.Date instead.
     */
    public Date getDate(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDate(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public Date getDate(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDate(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Column of java.sql.Date values, read in one locked call.
     */
    public Date[] getDateColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDateColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Primitive double from the wrapped table, read under the shared lock.
     */
    public double getDouble(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDouble(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public double getDouble(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDouble(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Double column produced under the read lock in one call.
     */
    public double[] getDoubleColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getDoubleColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Primitive float read; conversion, if any, happens in the wrapped table.
     */
    public float getFloat(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getFloat(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public float getFloat(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getFloat(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public float[] getFloatColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getFloatColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Primitive int read under the shared lock.
     */
    public int getInt(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getInt(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public int getInt(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getInt(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Int column produced under the read lock in one call.
     */
    public int[] getIntColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getIntColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Keys come from the wrapped table unchanged, read under the shared lock.
     */
    public String[] getKeys() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getKeys();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Primitive long read under the shared lock.
     */
    public long getLong(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getLong(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public long getLong(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getLong(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public long[] getLongColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getLongColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Column count and size are separate locked calls, so two of them in a row can see different
     * states if a writer runs between them.
     */
    public int getNumColumns() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getNumColumns();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Read-only query, so it takes the shared lock even though commit and flushUpdates, which act
     * on table state, take the exclusive one.
     */
    public int getNumPendingRows() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getNumPendingRows();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Returns the wrapped table's lock without taking it, so callers can lock around several calls
     * themselves; whether wrapper methods may then be called while it is held depends on that lock
     * being reentrant.
     */
    public ReadWriteLock getReadWriteLock() {
        return table.getReadWriteLock();
    }

    /**
     * Primitive short read under the shared lock.
     */
    public short getShort(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getShort(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public short getShort(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getShort(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public short[] getShortColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getShortColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Row count read under the shared lock; an append through this wrapper cannot change it during
     * the call.
     */
    public int getSize() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getSize();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * String read; whether an empty cell gives null is up to the wrapped table.
     */
    public String getString(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getString(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public String getString(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getString(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public String[] getStringColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getStringColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * java.sql.Time read under the shared lock.
     */
    public Time getTime(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTime(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public Time getTime(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTime(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public Time[] getTimeColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimeColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * java.sql.Timestamp read under the shared lock.
     */
    public Timestamp getTimestamp(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimestamp(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public Timestamp getTimestamp(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimestamp(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public Timestamp[] getTimestampColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimestampColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Timespan read by position under the shared lock.
     */
    public c.Timespan getTimespan(int colIdx, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimespan(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public c.Timespan getTimespan(String colName, int rowIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimespan(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    public c.Timespan[] getTimespanColumn(int colIdx) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getTimespanColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Reading the mode takes the shared lock while setUpdateMode takes the exclusive one, so a
     * reader never observes the mode mid-change.
     */
    public TableUpdateMode getUpdateMode() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getUpdateMode();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Clearing the whole table is exclusive, so no reader is partway through a row when it
     * disappears.
     */
    public void removeAll() {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.removeAll();
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Unlike addListener, which uses the read lock, removal takes the write lock, so it waits for
     * every reader and writer in progress to finish.
     */
    public boolean removeListener(TableListener listener) {
        table.getReadWriteLock().writeLock().lock();
        try {
            return table.removeListener(listener);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * The read lock is held only while the wrapped table creates the row iterator.
     */
    public RowIterator rowIterator() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.rowIterator();
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Each set overload forwards to the wrapped table's overload with the same parameter type,
     * which Java picks at compile time from the declared type of value.
     */
    public void set(int colIdx, int rowIdx, boolean value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Exclusive write of a byte value.
     */
    public void set(int colIdx, int rowIdx, byte value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Exclusive write of a char value.
     */
    public void set(int colIdx, int rowIdx, char value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Takes java.sql.Date; a plain java.util.Date argument resolves to the set overload near the
     * end of the class instead.
     */
    public void set(int colIdx, int rowIdx, Date value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Exclusive write of a double value.
     */
    public void set(int colIdx, int rowIdx, double value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    public void set(int colIdx, int rowIdx, float value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    public void set(int colIdx, int rowIdx, int value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    public void set(int colIdx, int rowIdx, long value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Java picks the overload from the static type of the argument, so a String held in an Object
     * variable lands here rather than in set(int, int, String).
     */
    public void set(int colIdx, int rowIdx, Object value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    public void set(int colIdx, int rowIdx, short value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Chosen when the argument's declared type is String.
     */
    public void set(int colIdx, int rowIdx, String value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Exclusive write of a java.sql.Time value.
     */
    public void set(int colIdx, int rowIdx, Time value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Exclusive write of a java.sql.Timestamp value.
     */
    public void set(int colIdx, int rowIdx, Timestamp value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Changing the mode is exclusive, so it never takes effect partway through a locked read or
     * write.
     */
    public void setUpdateMode(TableUpdateMode mode) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.setUpdateMode(mode);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Treated as a write, so no reader runs while the column capacity changes.
     */
    public void ensureColumnCapacity(int newColCapacity) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.ensureColumnCapacity(newColCapacity);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Same exclusive handling as ensureColumnCapacity, for row capacity.
     */
    public void ensureRowCapacity(int newRowCapacity) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.ensureRowCapacity(newRowCapacity);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

	/**
	 * Spelled java.util.Date because the import of java.sql.Date claims the short name Date in
	 * this file.
	 */
	public java.util.Date getDateTime(int colIdx, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getDateTime(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }	}

	public java.util.Date getDateTime(String colName, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getDateTime(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Column of java.util.Date values, read in one locked call.
	 */
	public java.util.Date[] getDateTimeColumn(int colIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getDateTimeColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Read by position under the shared lock.
	 */
	public c.Minute getMinute(int colIdx, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMinute(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	public c.Minute getMinute(String colName, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMinute(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Column read in one locked call, like the other typed column methods.
	 */
	public c.Minute[] getMinuteColumn(int colIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMinuteColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Read by position under the shared lock.
	 */
	public c.Month getMonth(int colIdx, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMonth(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	public c.Month getMonth(String colName, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMonth(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Column read in one locked call.
	 */
	public c.Month[] getMonthColumn(int colIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getMonthColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Read by position under the shared lock.
	 */
	public c.Second getSecond(int colIdx, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getSecond(colIdx, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	public c.Second getSecond(String colName, int rowIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getSecond(colName, rowIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * Column read in one locked call.
	 */
	public c.Second[] getSecondColumn(int colIdx) {
		table.getReadWriteLock().readLock().lock();
        try {
            return table.getSecondColumn(colIdx);
        } finally {
            table.getReadWriteLock().readLock().unlock();
        }
	}

	/**
	 * java.sql.Date, Time and Timestamp all extend java.util.Date, but Java picks the most
	 * specific declared type, so an argument declared as java.sql.Date calls set(int, int, Date)
	 * above rather than this overload.
	 */
	public void set(int colIdx, int rowIdx, java.util.Date value) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
	}

	/**
	 * Exclusive write, chosen by the declared type of value.
	 */
	public void set(int colIdx, int rowIdx, c.Month value) {
		table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
	}

	public void set(int colIdx, int rowIdx, c.Second value) {
		table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
		
	}

	public void set(int colIdx, int rowIdx, c.Minute value) {
		table.getReadWriteLock().writeLock().lock();
        try {
            table.set(colIdx, rowIdx, value);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }
	}

	/**
	 * Removing a row is exclusive, so no reader is partway through a read when the row set
	 * changes; whether later rows shift is up to the wrapped table.
	 */
	public void remove(int rowIdx) {
		table.getReadWriteLock().writeLock().lock();
        try {
            table.remove(rowIdx);
        } finally {
            table.getReadWriteLock().writeLock().unlock();
        }		
	}

}
