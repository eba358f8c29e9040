/*
 * Iterates a Table row by row and hands out TableRow views. A view holds only the table and a row
 * number, and reads each cell from the table when it is asked. The iterator keeps the next row to
 * visit and the row it last returned; remove deletes that row and steps back, so the walk
 * continues at the same number. Because views hold numbers, a Row kept after a remove reads
 * whatever row now sits at its number.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.Utils;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.NoSuchElementException;

/**
 * Walks the rows of any Table from 0 to getSize(). Each row read through the iterator is live: it
 * reads the table cell on every call. remove() deletes the current row through Table.remove and
 * the walk carries on with the row that moved into its place.
 */
public class BaseRowIterator implements RowIterator {

	private final Table table;
	/**
	 * next is the row to hand out next; current is the row last handed out, or -1 when there is
	 * none or it was removed.
	 */
	private int next = 0;
	private int current = -1;

	public BaseRowIterator(Table table) {
		this.table = table;
	}

	@Override
	public boolean hasNext() {
		// The size is read on every call, so rows added or removed during the walk change where it
		// stops.
		return next < table.getSize();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		current = next++;
		return new TableRow(table, current);
	}

	@Override
	public void remove() {
		if (current < 0) {
			throw new IllegalStateException("next() has not been called or the row is already removed");
		}
		table.remove(current);
		// Stepping back to the removed number means no row is skipped: removing row 2 of 5 sets
		// next to 2, and the row that moved into place 2 is returned next.
		next = current;
		// Reset so that a second remove without a call to next() throws.
		current = -1;
	}

	/**
	 * A row of a table, read through the table's getters.
	 */
	static class TableRow implements Row {
		private final Table table;
		private final int row;

		TableRow(Table table, int row) {
			this.table = table;
			this.row = row;
		}

		@Override
		public Object get(int column) {
			return table.get(column, row);
		}

		@Override
		public Object get(String column) {
			return table.get(column, row);
		}

		@Override
		public byte getByte(int column) {
			return table.getByte(column, row);
		}

		@Override
		public byte getByte(String column) {
			return table.getByte(column, row);
		}

		@Override
		public short getShort(int column) {
			return table.getShort(column, row);
		}

		@Override
		public short getShort(String column) {
			return table.getShort(column, row);
		}

		@Override
		public int getInt(int column) {
			return table.getInt(column, row);
		}

		@Override
		public int getInt(String column) {
			return table.getInt(column, row);
		}

		@Override
		public long getLong(int column) {
			return table.getLong(column, row);
		}

		@Override
		public long getLong(String column) {
			return table.getLong(column, row);
		}

		@Override
		public double getDouble(int column) {
			return table.getDouble(column, row);
		}

		@Override
		public double getDouble(String column) {
			return table.getDouble(column, row);
		}

		@Override
		public float getFloat(int column) {
			return table.getFloat(column, row);
		}

		@Override
		public float getFloat(String column) {
			return table.getFloat(column, row);
		}

		@Override
		public char getChar(int column) {
			return table.getChar(column, row);
		}

		@Override
		public char getChar(String column) {
			return table.getChar(column, row);
		}

		@Override
		public String getString(int column) {
			return table.getString(column, row);
		}

		@Override
		public String getString(String column) {
			return table.getString(column, row);
		}

		@Override
		public Date getDate(int column) {
			return table.getDate(column, row);
		}

		@Override
		public Date getDate(String column) {
			return table.getDate(column, row);
		}

		@Override
		public Time getTime(int column) {
			return table.getTime(column, row);
		}

		@Override
		public Time getTime(String column) {
			return table.getTime(column, row);
		}

		@Override
		public Timestamp getTimestamp(int column) {
			return table.getTimestamp(column, row);
		}

		@Override
		public Timestamp getTimestamp(String column) {
			return table.getTimestamp(column, row);
		}

		/**
		 * Cells separated by ", "; char[] cells print as text, other arrays as (a, b, ...).
		 */
		@Override
		public void appendRow(StringBuffer sb) {
			for (int c = 0; c < table.getNumColumns(); c++) {
				if (c > 0) {
					sb.append(", ");
				}
				// Cells are fetched one at a time from the table, and a null cell prints as null
				// through StringBuffer.append.
				Object v = table.get(c, row);
				if (v instanceof char[]) {
					sb.append((char[]) v);
				} else if (v != null && v.getClass().isArray()) {
					Utils.writeObjectArrayToString(sb, v);
				} else {
					sb.append(v);
				}
			}
		}

		@Override
		public int getRowNumber() {
			return row;
		}

		/**
		 * Another live row over the same table and row number.
		 */
		@Override
		public Row copy() {
			return new TableRow(table, row);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			appendRow(sb);
			return sb.toString();
		}
	}
}
