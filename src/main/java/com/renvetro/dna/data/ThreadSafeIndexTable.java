/*
 * Wraps an IndexTable so that its index lookups and index changes run under the wrapped table's
 * own read-write lock. The lookups (find, the typed find variants, findRow, findRows, getKeys,
 * getPrimaryIndex) take the read lock, so many threads can run them together. The index changes
 * (addIndex, addMultiValueIndex, removeIndex, setPrimaryIndex) take the write lock and run alone.
 * Every method follows one pattern: take the lock, pass the call and its arguments unchanged to
 * the delegate inside try, and release the lock in finally. The wrapper holds no lock of its own
 * and fetches the lock from the table on every call, so any other code that locks that same table
 * shares the exclusion.
 */
package com.renvetro.dna.data;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A ReadWrite locked IndexTable implementation.
 */
public class ThreadSafeIndexTable extends ThreadSafeTable implements IndexTable {


    /**
     * This is the same object handed to super, kept here under its IndexTable type so the index
     * methods can be delegated. Every lock in this class is obtained from it, and each method
     * dereferences it, so a null table cannot work. Lock and unlock each fetch the lock
     * separately, so getReadWriteLock must return the same lock on every call.
     */
    private final IndexTable table;

    /**
     * The wrapper keeps a reference to the table and does not copy it. Code that uses the wrapped
     * table directly is only excluded from these methods if it takes the same lock.
     */
    public ThreadSafeIndexTable(IndexTable table) {
        super(table);
        this.table = table;
    }

    @Override
    public void addIndex(String indexName, Index index) {
        // lock() is called before try so that, if acquiring the lock fails, the finally block
        // never tries to unlock a lock this thread does not hold.
        table.getReadWriteLock().writeLock().lock();
        try {
            // The write lock is exclusive against readers and other writers, so no lookup in this
            // wrapper overlaps the change to the table's indexes.
            table.addIndex(indexName, index);
        }
        finally {
            // Unlocking in finally releases the lock even when the delegate throws. Without it,
            // one failed call would leave every later reader and writer on this table blocked.
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public Object find(int column, Object key) {
        // With the read lock, any number of threads may run lookups at once, but none runs while a
        // write-locked method such as addIndex or removeIndex holds the lock.
        table.getReadWriteLock().readLock().lock();
        try {
            return table.find(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Object find(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.find(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Object find(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.find(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Object find(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.find(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public boolean findBoolean(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findBoolean(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public boolean findBoolean(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findBoolean(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public boolean findBoolean(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findBoolean(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public boolean findBoolean(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findBoolean(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public byte findByte(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findByte(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public byte findByte(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findByte(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public byte findByte(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findByte(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public byte findByte(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findByte(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public char findChar(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findChar(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public char findChar(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findChar(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public char findChar(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findChar(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public char findChar(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findChar(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Date findDate(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            // The lock covers only the lookup. The returned Date is used by the caller after the
            // read lock has been released.
            return table.findDate(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Date findDate(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDate(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Date findDate(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDate(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Date findDate(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDate(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public double findDouble(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDouble(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public double findDouble(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDouble(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public double findDouble(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDouble(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public double findDouble(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findDouble(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public float findFloat(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findFloat(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public float findFloat(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findFloat(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public float findFloat(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findFloat(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public float findFloat(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findFloat(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findInt(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findInt(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findInt(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findInt(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findInt(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findInt(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findInt(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findInt(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public long findLong(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findLong(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public long findLong(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findLong(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public long findLong(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findLong(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public long findLong(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findLong(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findRow(Object... key) {
        table.getReadWriteLock().readLock().lock();
        try {
            // Because key is already an Object[], it fills the delegate's varargs parameter
            // directly instead of being wrapped in another array.
            return table.findRow(key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int findRow(String indexName, Object... key) {
        table.getReadWriteLock().readLock().lock();
        try {
            // The key array is handed through as-is, so the delegate sees the caller's own array.
            return table.findRow(indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public short findShort(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findShort(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public short findShort(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findShort(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public short findShort(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findShort(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public short findShort(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findShort(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public String findString(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findString(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public String findString(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findString(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public String findString(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findString(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public String findString(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findString(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Time findTime(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTime(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Time findTime(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTime(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Time findTime(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTime(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Time findTime(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTime(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Timestamp findTimestamp(int column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTimestamp(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Timestamp findTimestamp(int column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTimestamp(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Timestamp findTimestamp(String column, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTimestamp(column, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Timestamp findTimestamp(String column, String indexName, Object key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findTimestamp(column, indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public String[] getKeys() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getKeys();
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Index getPrimaryIndex() {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.getPrimaryIndex();
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public Index removeIndex(String indexName) {
        table.getReadWriteLock().writeLock().lock();
        try {
            return table.removeIndex(indexName);
        }
        finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public void setPrimaryIndex(String[] columns) {
        table.getReadWriteLock().writeLock().lock();
        try {
            // The columns array goes to the delegate without being copied by this wrapper, so
            // changing the array after the call is not covered by this lock.
            table.setPrimaryIndex(columns);
        }
        finally {
            table.getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public int[] findRows(Object... key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findRows(key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int[] findRows(String indexName, Object... key) {
        table.getReadWriteLock().readLock().lock();
        try {
            return table.findRows(indexName, key);
        }
        finally {
            table.getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public void addMultiValueIndex(String indexName, String... columns) {
        table.getReadWriteLock().writeLock().lock();
        try {
            table.addMultiValueIndex(indexName, columns);
        }
        finally {
            // The write lock is released in finally, as in the other writers, so a failure inside
            // the delegate cannot leave readers blocked.
            table.getReadWriteLock().writeLock().unlock();
        }

    }
}
