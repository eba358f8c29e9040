package com.renvetro.dna.data.q;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.c;

import java.lang.reflect.Array;

public class QTable extends BaseIndexTable implements Table {

	public QTable() {}
	
	/*
	 * blob can be either a KE Dict, or a Flip
	 */
	public QTable(Object blob, boolean initPrimaryIndex) {
		// In a Flip, x holds the column names and y holds the column data at matching indexes.
		if (blob instanceof c.Flip) {
			//Flip
			c.Flip flip = (c.Flip)blob;
			processColumnsInBulk(flip.x, flip.y);
		} else if (blob instanceof c.Dict) {
			processDict((c.Dict)blob);
		} else throw new IllegalArgumentException("blob must be of type Dict or Flip");
		// The primary index is set only when getKeys returns at least one name. processDict calls
		// setKeys only for the Flip-keyed Dict.
		if (initPrimaryIndex) {
			String[] keyList = getKeys();
			if (keyList.length > 0) {
				setPrimaryIndex(keyList);
			}
		}
	}

	/*
	 * Dict can be:
	 * a) column names to column values
	 * b) flip of keys to flip of values (keyed table)
	 * c) anything else, stored as a "key" and a "value" column
	 */
	private void processDict(c.Dict d) {
		if (d.x instanceof String[]) {
			// Scalar values arrive as one typed list, e.g. int[], so they are boxed one by one.
			Object[] values = new Object[Array.getLength(d.y)];
			for (int i = 0; i < values.length; i++) {
				values[i] = Array.get(d.y, i);
			}
			processColumnsInBulk((String[])d.x, values);
		} else if (d.x instanceof c.Flip) {
			c.Flip keys = (c.Flip)d.x;
			c.Flip data = (c.Flip)d.y;
			// Key columns must be added before the data columns, because setKeys takes every
			// column name present at that point.
			processColumnsInBulk(keys.x, keys.y);
			setKeys(getColumnNames());
			processColumnsInBulk(data.x, data.y);
		} else {
			// A scalar x or y becomes a one-element column through processColumnsInBulk.
			processColumnsInBulk(new String[]{"key", "value"}, new Object[]{d.x, d.y});
		}
	}
	/*
	 * Kdb allows for generic lists that will not be typed as primitive array.
	 * Complex and mixed types may be treated as Object[]. These do not need to be
	 * invalidated here. Check for getClass().isArray() and convert simple objects
	 * to single items
	 */
	private void processColumnsInBulk(String[] cols, Object[] data) {
		// cols and data are matched by index, so data needs at least as many entries as cols.
		int numCols = cols.length;
		this.ensureColumnCapacity(numCols);
		for (int i = 0; i < numCols; i++) {
			String name = cols[i];
			Object column = data[i];

			// A null column throws NullPointerException at getClass.
			if (!column.getClass().isArray()) {
				Class columnClass;
				// Boxed scalars map to primitive types so they match primitive array columns.
				// Integer 5 becomes int[]{5}, while a String becomes a one-element String[].
				if (column instanceof Boolean) columnClass = Boolean.TYPE;
				else if (column instanceof Character) columnClass = Character.TYPE;
				else if (column instanceof Byte) columnClass = Byte.TYPE;
				else if (column instanceof Short) columnClass = Short.TYPE;
				else if (column instanceof Integer) columnClass = Integer.TYPE;
				else if (column instanceof Long) columnClass = Long.TYPE;
				else if (column instanceof Float) columnClass = Float.TYPE;
				else if (column instanceof Double) columnClass = Double.TYPE;
				else columnClass = column.getClass();
				Object newColumn= Array.newInstance(columnClass, 1);
				Array.set(newColumn, 0, column);
				column = newColumn;
			}
			this.addColumn(name, column);
		}
	}
}
