/*
 * Presents a Table as a glazedlists event list whose element at index i is the row number i, while
 * a TableGlazedListFormat turns those numbers into cell values. Table listener callbacks become
 * insert, update and delete events on the list's updates, and setTable and dispose run under the
 * write lock. That lock wraps a java.util.concurrent ReadWriteLock through the inner adapter
 * classes, so SetReadWriteLock must run before setTable, dispose or any other locking. The format
 * is created lazily and repointed whenever the table changes.
 */
package com.renvetro.dna.data.glazedlists;

import ca.odell.glazedlists.AbstractEventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableListener;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableGlazedListAdapter extends AbstractEventList<Integer> implements TableListener
{
	static Logger logger = Logger.getLogger(TableGlazedListFormat.class.getName());
	private Table table = null;
	private TableGlazedListFormat tableFormat = null;

	public TableGlazedListAdapter()
	{

	}
	public TableGlazedListAdapter(final Table aTable, final ReadWriteLock aReadWriteLock)
	{
		SetReadWriteLock(aReadWriteLock);
		setTable(aTable);

		init();

	}

	protected void init()
	{
		// Registers for table changes; call it after setTable, because a null table fails here.
		table.addListener(this);
	}

	public TableFormat<Integer> getTableFormat()
	{
		// Created on first use; setTable and dispose cast the result, which holds because only
		// TableGlazedListFormat is ever assigned.
		if (tableFormat == null)
			tableFormat = new TableGlazedListFormat(table);
		return this.tableFormat;
	}
	
	public Table getTable(){return table;}

	@Override
	public Integer get(int index)
	{
		// Elements are row numbers, so the list holds no copy of the data.
		return index;
	}

	public int size()
	{
		return table == null ? 0 : table.getSize();

	}

	public void dispose()
	{
		if (table == null)
			return;
		getReadWriteLock().writeLock().lock();
		try
		{
			table.removeListener(this);
			// The rows leave the list with delete events, as when the table is cleared.
			int rows = size();
			// size() is read before the table is dropped, because it returns 0 once table is null.
			table = null;
			((TableGlazedListFormat)getTableFormat()).setTable(table);
			tableCleared(null, rows);
		}
		finally
		{
			getReadWriteLock().writeLock().unlock();
		}
	}

	protected void SetReadWriteLock(final ReadWriteLock aReadWriteLock)
	{
		// Wraps the given lock so list consumers and this adapter lock the same underlying lock.
		readWriteLock = new GlazedReadWriteLock(aReadWriteLock);
	}

	public void setTable(final Table aTable)
	{
		getReadWriteLock().writeLock().lock();
		try
		{

			if (this.table != null)
			{
				int rows = size();
				// Empties the previous table, then reports its rows deleted from the last index
				// down, so each index stays valid while the lower rows are still present.
				table.removeAll();
				if(rows > 0){
					updates.beginEvent();
					try
					{
						for (int i = rows - 1; i >= 0; i--) {
							updates.elementDeleted(i, i);
						}
					} catch (Exception ex)
					{
						logger.log(Level.SEVERE, "Failed to remove all records", ex);
					}
					finally
					{
						try
						{
							updates.commitEvent();
						} catch(Exception ex)
						{
							logger.log(Level.WARNING, "failed to commit updates", ex);
							// A failed commit is discarded so the event is not left begun.
							updates.discardEvent();
						}
					}
				}
			}

			this.table = aTable;
			((TableGlazedListFormat)getTableFormat()).setTable(aTable);

			updates.beginEvent();
			try
			{
				// One insert event per row of the new table; with no table, size() is 0 and the
				// event holds no changes.
				for (int i = 0; i < size(); i++) {
					updates.elementInserted(i, i);
				}
			} catch (Exception ex)
			{
				logger.log(Level.SEVERE, "Failed to insert all records", ex);
			}
			finally
			{
				updates.commitEvent();
			}
		} catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Failed refreshing table [" + aTable + "]", ex);
		}
		finally
		{
			getReadWriteLock().writeLock().unlock();
		}
	}

	@Override
	public void tableUpdated(Table table,
							 int[] changedRows, int newRows) {

		updates.beginEvent();

		try
		{

			int index;

			// New rows are the last newRows indices and are inserted before changed rows are
			// reported; for size 10 and newRows 2, this inserts 8 and 9.
			for ( index = this.table.getSize() - newRows; index < this.table.getSize(); index++) {
				updates.elementInserted(index, index);
			}

			for (int i : changedRows) {
				updates.elementUpdated(i, i, i);
			}

			updates.commitEvent();
		} catch (Exception ex)
		{
			logger.log(Level.WARNING, "Got an exception processing firing updates", ex);
			// Logs the input of the failed event before discarding it.
			StringBuffer buf = new StringBuffer();
			buf.append("changedRows: [ ");
			for (int i : changedRows) {
				buf.append(i).append(", ");
			}
			buf.append("]");
			logger.info(buf.toString());
			logger.info("new rows: " + newRows);

			updates.discardEvent();
		}

	}

	@Override
	public void tableCleared(Table table, int deletedRows) {
		updates.beginEvent();
		int i = 0;
		try
		{

			while (i < deletedRows)
			{
				// Deleting index 0 each time works because each delete moves the remaining rows
				// down, so deletedRows deletes empty the list.
				updates.elementDeleted(0, 0);
				i++;
			}
			updates.commitEvent();
		} catch (Exception ex)
		{
			logger.log(Level.WARNING, "Got an exception processing firing deletes", ex);
			StringBuffer buf = new StringBuffer();
			buf.append("deletedRows: [ ");
			buf.append(deletedRows);
			buf.append("]");
			logger.info(buf.toString());
			updates.discardEvent();
		}

	}

	@Override
	public void tablePreDeletedRows(Table table, int[] deletedRows) {

	}

	@Override
	public void tableAfterDeletedRows(Table table, int[] deletedRows) {
		// The rows are gone by now, so size() already matches; each index counts against the rows
		// left by the deletes before it, as in the table.
		updates.beginEvent();
		int from = size();
		for (int i : deletedRows) {
			updates.elementDeleted(i, i);
			from = Math.min(from, i);
		}
		// Element i is row number i, so each row that moved down now has a new element value.
		for (int i = from; i < size(); i++) {
			// For one deleted row, such as row 1 of 5, from is 1 and rows 1 to 3 are reported
			// updated from old values 2 to 4.
			updates.elementUpdated(i, i + 1, i);
		}
		updates.commitEvent();
	}

	/**
	 * Exposes the two adapted locks under the glazedlists ReadWriteLock interface.
	 */
	final class GlazedReadWriteLock implements ca.odell.glazedlists.util.concurrent.ReadWriteLock {
		private final Lock readLock;
		private final Lock writeLock;
		public GlazedReadWriteLock(ReadWriteLock aReadWriteLock) {
			readLock = new LockAdapter(aReadWriteLock.readLock());
			writeLock = new LockAdapter(aReadWriteLock.writeLock());
		}

		@Override
		public Lock readLock() {
			return readLock;
		}
		@Override
		public Lock writeLock() {
			return writeLock;
		}
	}

	/**
	 * Forwards lock, tryLock and unlock to a java.util.concurrent lock.
	 */
	final class LockAdapter implements Lock {
		private final java.util.concurrent.locks.Lock delegateLock;

		LockAdapter(java.util.concurrent.locks.Lock aDelegateLock) {
			delegateLock = aDelegateLock;
		}

		@Override
		public void lock() {
			delegateLock.lock();
		}
		@Override
		public boolean tryLock() {
			return delegateLock.tryLock();
		}

		@Override
		public void unlock() {
			delegateLock.unlock();
		}
	}

}
