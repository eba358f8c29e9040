package com.renvetro.dna.data;

import com.renvetro.dna.util.SmartArray;
import com.renvetro.dna.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * This index maintains an index for efficient lookups by key where there are multiple values mapped to the same key
 */
public class MultiValueIndex extends UniqueIndex {

	/**
	 * Set by createMap. Each key maps to a List<Integer> of the rows holding that key, in the
	 * order they were added.
	 */
	private Map map;

	/**
	 * Construct an index to the table based on the table column keys
	 * 
	 * @param table
	 * @param keys
	 */
	public MultiValueIndex(final Table table, final String... keys) {
		super(table, keys);
	}

	/**
	 * Retrieve the row index of the matching key. If the key is not found, return -1
	 * 
	 * @param key
	 * @return the row index of the matching key
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getRow(Object key) {
		final List<Integer> l = (List<Integer>) map.get(key);
		// With several rows per key, the earliest-added row is returned. A missing key or an empty
		// list gives -1.
		return l != null && l.size() > 0 ? l.get(0) : -1;
	}

	/**
	 * Callback on index by table, so update the keycache accordingly..
	 * 
	 * @param table
	 *            the table being updated
	 * @param deletedRows
	 *            the rows deleted
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void tablePreDeletedRows(final Table table, final int[] deletedRows) {
		for (int row : deletedRows) {
			final Object key = keys.get(row);
			// Row numbers above the deleted row move down by one before it leaves, so every stored
			// row number stays valid. This row keeps its own number, so the remove below still
			// finds it.
			adjustIndices(row, -1);

			final List<Integer> l = (List<Integer>) map.get(key);
			l.remove(Integer.valueOf(row));
			// An emptied list is dropped so the map holds no key without rows.
			if (l.size() < 1)
				map.remove(key);

			// keys holds the key of row i at position i, so it must shrink in step with the table.
			keys.remove(row);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void adjustIndices(int over, int adjust) {
		for (Map.Entry<Object, List<Integer>> e : (Set<Map.Entry<Object, List<Integer>>>) map.entrySet()) {
			List<Integer> l = e.getValue();
			for (int i = 0; i < l.size(); i++) {
				// Only rows strictly above over move. Over itself is left for the caller to
				// remove.
				if (l.get(i) > over)
					l.set(i, l.get(i) + adjust);
			}
		}
	}

	/**
	 * get the list of row indices for the matching key.
	 * 
	 * @param key
	 * @return an array of integers referring to the indices of all rows that match the key
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int[] getRows(Object key) {
		final List<Integer> l = (List<Integer>) map.get(key);
		if (l != null && l.size() > 0) {
			int[] rows = new int[l.size()];
			for (int i = 0; i < rows.length; i++)
				rows[i] = l.get(i);
			return rows;
		}

		return Utils.EMPTY_INT_ARRAY;
	}

	/**
	 * @param size
	 *            the initial expected size of the map
	 * 
	 * @return the map holding the rows for each key
	 */
	@Override
	protected Map<Object, Integer> createMap(int size) {
		return map = MultiValueMap.decorate(new HashMap(size) {
			private ThreadLocal<SmartArray> keyHolder = new ThreadLocal<SmartArray>() {
				@Override
				protected SmartArray initialValue() {
					return new SmartArray(null);
				}
			};

			@SuppressWarnings("unchecked")
			@Override
			public Object get(Object key) {
				// Arrays compare by identity, so an array key is wrapped in SmartArray before
				// lookup. The per-thread holder avoids making a new wrapper on every get.
				if (key.getClass().isArray()) {
					return super.get(keyHolder.get().setArray(key));
				}
				return super.get(key);
			}

			@Override
			public Object put(Object key, Object value) {
				if (key.getClass().isArray()) {
					// A stored key needs its own wrapper, because the per-thread holder is reused
					// by the next get.
					return super.put(new SmartArray(key), value);
				}
				return super.put(key, value);
			}
		});
	}

	/**
	 * This method is called to notify us that a table has been update
	 * 
	 * @param table
	 * @param changedRows
	 *            rows which have been updated
	 * @param newRows
	 *            the number of new rows
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void tableUpdated(final Table table, final int[] changedRows, final int newRows) {
		final int size = table.getSize();

		// first of all ensure that the key map is the correct size!
		keys.ensureCapacity(size);
		if (keyColumnIndexes.length == 1) {

			// generic key algorithm

			for (int r = 0; r < changedRows.length; r++) {

				final int i = changedRows[r];
				Object key = getTableValue(table, keyColumnIndexes[0], i);
				// Null values are stored under Utils.NULL_KEY so that they can be used as a map
				// key and compared with equals.
				key = key == null ? Utils.NULL_KEY : key;
				// check whether the key has been updated
				if (!keys.get(i).equals(key)) {
					// remove the old key
					List<Integer> l = (List<Integer>) map.get(keys.get(i));
					l.remove(Integer.valueOf(i));
					// Remove the key once its last row has gone, as in tablePreDeletedRows.
					if (l.size() < 1)
						map.remove(keys.get(i));

					// add the new key
					map.put(key, Integer.valueOf(i));
					keys.set(i, key);
				}
			}

			// New rows are the last newRows positions. For example, size 10 with 3 new rows covers
			// rows 7, 8 and 9.
			for (int i = size - newRows; i < size; i++) {

				Object key = getTableValue(table, keyColumnIndexes[0], i);
				key = key == null ? Utils.NULL_KEY : key;

				// add the new key
				map.put(key, Integer.valueOf(i));
				keys.add(i, key);
			}
		}
		else {
			// composite key algorithm

			for (int r = 0; r < changedRows.length; r++) {

				final int i = changedRows[r];
				final CompositeKey ck = (CompositeKey) keys.get(i);
				for (int v = 0; v < keyColumnIndexes.length; v++)
					keyColumnValues[v] = getTableValue(table, keyColumnIndexes[v], i);

				// check whether the key has been updated
				tempKey.setKey(keyColumnValues);
				// tempKey is reused for the comparison so no object is made per row. A new
				// CompositeKey is built only when the key has changed.
				if (!ck.equals(tempKey)) {
					// keyColumnValues is a shared buffer that the next row overwrites, so the stored key takes
					// a copy.
					CompositeKey key = new CompositeKey(Arrays.copyOf(keyColumnValues, keyColumnValues.length));

					// remove the old key
					List<Integer> l = (List<Integer>) map.get(ck);
					l.remove(Integer.valueOf(i));
					if (l.size() < 1)
						map.remove(ck);
					// add the new key
					map.put(key, Integer.valueOf(i));
					keys.set(i, key);
				}
			}

			for (int i = size - newRows; i < size; i++) {

				for (int v = 0; v < keyColumnIndexes.length; v++)
					keyColumnValues[v] = getTableValue(table, keyColumnIndexes[v], i);

				CompositeKey key = new CompositeKey(Arrays.copyOf(keyColumnValues, keyColumnValues.length));

				// add the new key
				map.put(key, Integer.valueOf(i));
				keys.add(key);
			}
		}
	}

}
