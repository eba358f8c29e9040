/*
 * Keeps a table's rows reachable by key through an optional primary index and any number of named
 * indexes, each of which turns a key value into row numbers. A lookup runs find*, then rowOf or
 * rowsOf; index(name) picks the index, toKey shapes the value into the form the index stores, and
 * the index answers with a row, where a negative row becomes the getter type's default. With a
 * unique primary index, append merges incoming rows by key instead of only adding them, then
 * reports the overwritten rows and the count of new ones through publishUpdates. The two index
 * fields are the only state added here; row data, row counts and listener registration are
 * inherited.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.SmartArray;
import com.renvetro.dna.util.Utils;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * BaseTable with an optional primary (unique) index and named indexes. The indexes listen to the
 * table, so appends, commits, deletes and clears keep them current. Cells written with set show in
 * the indexes only after the next commit.
 */
public class BaseIndexTable extends BaseTable implements IndexTable {

	/**
	 * Null when no primary index is set; append then falls back to the plain append, and every
	 * lookup without an index name throws.
	 */
	private Index primaryIndex = null;
	/**
	 * Each name maps to at most one index; addIndex unregisters the one it replaces.
	 */
	private final Map<String, Index> indexes = new HashMap<String, Index>();

	/**
	 * The key columns also become the table's keys (getKeys). No keys drops the primary index.
	 */
	@Override
	public void setPrimaryIndex(String... keys) {
		// The old primary index is unregistered first, so it stops receiving table events once it
		// is replaced or dropped.
		if (null != primaryIndex) {
			removeListener(primaryIndex);
		}
		// Null or empty keys leave no primary index, and setKeys still receives the same argument,
		// null included.
		primaryIndex = null == keys || keys.length == 0 ? null : new UniqueIndex(this, keys);
		setKeys(keys);
	}

	@Override
	public Index getPrimaryIndex() {
		return primaryIndex;
	}

	/**
	 * The index must have been built on this table; it is (re)registered as a listener, and an
	 * index of the same name is dropped.
	 */
	@Override
	public void addIndex(String name, Index index) {
		// Putting the same instance again skips removeListener, so that index stays registered.
		Index old = indexes.put(name, index);
		if (null != old && old != index) {
			removeListener(old);
		}
		addListener(index);
	}

	@Override
	public void addMultiValueIndex(String name, String... keys) {
		addIndex(name, new MultiValueIndex(this, keys));
	}

	@Override
	public Index removeIndex(String name) {
		// Returns null, and leaves the listeners untouched, when no index has that name.
		Index index = indexes.remove(name);
		if (null != index) {
			removeListener(index);
		}
		return index;
	}

	/**
	 * With a primary index, an incoming row whose key is already in the table overwrites that row,
	 * and the other rows are appended; of rows repeating a key within the incoming table the last
	 * one wins. Listeners get the overwritten rows as changed rows. Without a primary index this is
	 * BaseTable's plain append.
	 * 
	 * @return for each incoming row, the row it was written to (empty without a primary index)
	 */
	@Override
	public int[] append(Table table) {
		// instanceof is false for null, so both no primary index and one that is not a UniqueIndex
		// take BaseTable's path.
		if (!(primaryIndex instanceof UniqueIndex)) {
			return super.append(table);
		}
		numPendingRows = 0;
		// match receives the current row count and returns the number of keys not yet in the table
		// plus, for each incoming row, its target row; targets at or above the old size are new.
		// Example: the table has 3 rows and match gives newRows 1 and rowMap {1, 3, 3}, so
		// incoming row 0 overwrites row 1, and rows 1 and 2 both write row 3.
		final Object[] match = ((UniqueIndex) primaryIndex).match(table, numRows);
		final int newRows = (Integer) match[0];
		final int[] rowMap = (int[]) match[1];
		final int oldSize = numRows;
		// Capacity grows before any cell is written, because new rows land at oldSize and above.
		ensureRowCapacity(oldSize + newRows);
		final String[] names = table.getColumnNames();
		for (int c = 0; c < table.getNumColumns(); c++) {
			final Object source = table.getColumn(c);
			// Columns are matched by name, not position; a column the table lacks is added empty
			// with the source's component type, and is taken to be the last column.
			int target = getColumnIndex(names[c]);
			if (target < 0) {
				addColumn(names[c], Array.newInstance(source.getClass().getComponentType(), 0));
				target = numColumns - 1;
			}
			// Incoming rows are copied in order, so when a key repeats, the later row overwrites
			// the earlier one in the same target row; in the example, row 3 ends up holding
			// incoming row 2.
			for (int r = 0; r < rowMap.length; r++) {
				Array.set(data[target], rowMap[r], Array.get(source, r));
			}
		}
		// The TreeSet drops rows written twice and sorts the overwritten rows ascending, while
		// rows at oldSize and above count only in newRows; in the example changedRows is {1}.
		final TreeSet<Integer> changed = new TreeSet<Integer>();
		for (int row : rowMap) {
			if (row < oldSize) {
				changed.add(row);
			}
		}
		final int[] changedRows = new int[changed.size()];
		int i = 0;
		for (int row : changed) {
			changedRows[i++] = row;
		}
		// numRows moves only after every cell is in place, so the new rows exist before
		// publishUpdates reports them.
		numRows = oldSize + newRows;
		publishUpdates(changedRows, newRows);
		return rowMap;
	}

	/**
	 * A null name means the primary index.
	 */
	private Index index(String name) {
		final Index index = null == name ? primaryIndex : indexes.get(name);
		if (null == index) {
			throw new IllegalStateException(null == name ? "Table has no primary index" : "Table has no index [" + name + "]");
		}
		return index;
	}

	/**
	 * Turns a lookup value into the form the index stores: an Object[] becomes a CompositeKey
	 * unless the index has a single key column, null becomes Utils.NULL_KEY and any other array is
	 * wrapped in SmartArray. A CompositeKey is used as given.
	 */
	private static Object toKey(Index index, Object keys) {
		// A single-key UniqueIndex is excluded, so an Object[] looked up on it counts as one array
		// value and is wrapped in SmartArray below rather than split into parts. The clone keeps
		// later writes to the caller's array out of the key.
		if (keys instanceof Object[] && !(index instanceof UniqueIndex && ((UniqueIndex) index).getKeys().length == 1)) {
			return new CompositeKey(((Object[]) keys).clone());
		}
		return null == keys ? Utils.NULL_KEY : keys.getClass().isArray() ? new SmartArray(keys) : keys;
	}

	private int rowOf(String indexName, Object keys) {
		final Index index = index(indexName);
		return index.getRow(toKey(index, keys));
	}

	private int[] rowsOf(String indexName, Object... keys) {
		final Index index = index(indexName);
		// One value is passed bare and several as an Object[]; on an index other than a single-key
		// UniqueIndex, two or more values always become a CompositeKey.
		return index.getRows(toKey(index, keys.length == 1 ? keys[0] : keys));
	}

	@Override
	public int findRow(Object... keys) {
		// Through varargs, findRow("A") looks up "A" itself and findRow("A", 5) looks up the pair
		// {"A", 5}. A single Object[] argument becomes the varargs array, so its items count as
		// several values.
		return rowOf(null, keys.length == 1 ? keys[0] : keys);
	}

	@Override
	public int[] findRows(Object... keys) {
		return rowsOf(null, keys);
	}

	@Override
	public int findRow(String name, Object... keys) {
		return rowOf(name, keys.length == 1 ? keys[0] : keys);
	}

	@Override
	public int[] findRows(String indexName, Object... keys) {
		return rowsOf(indexName, keys);
	}

	/**
	 * The find methods read the first matching row. A missing key gives null, or 0 (false, '\0')
	 * for the primitive forms.
	 */
	@Override
	public Object find(int column, Object keys) {
		// These single-key forms pass keys to rowOf without varargs unwrapping, so an Object[]
		// here is a composite key, and the null index name selects the primary index. Every typed
		// finder below follows this same pattern.
		return find(column, null, keys);
	}

	@Override
	public Object find(String column, Object keys) {
		return find(getColumnIndex(column), null, keys);
	}

	@Override
	public Object find(int column, String indexName, Object keys) {
		// A negative row from the index means no match, and then the column is not read.
		final int row = rowOf(indexName, keys);
		return row < 0 ? null : get(column, row);
	}

	@Override
	public Object find(String column, String indexName, Object keys) {
		return find(getColumnIndex(column), indexName, keys);
	}

	@Override
	public double findDouble(int column, Object keys) {
		return findDouble(column, null, keys);
	}

	@Override
	public double findDouble(String column, Object keys) {
		return findDouble(getColumnIndex(column), null, keys);
	}

	@Override
	public double findDouble(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		// A matching row can also hold 0, so a found 0 and a missing key give the same result;
		// findRow tells the two cases apart.
		return row < 0 ? 0 : getDouble(column, row);
	}

	@Override
	public double findDouble(String column, String indexName, Object keys) {
		return findDouble(getColumnIndex(column), indexName, keys);
	}

	@Override
	public float findFloat(int column, Object keys) {
		return findFloat(column, null, keys);
	}

	@Override
	public float findFloat(String column, Object keys) {
		return findFloat(getColumnIndex(column), null, keys);
	}

	@Override
	public float findFloat(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? 0 : getFloat(column, row);
	}

	@Override
	public float findFloat(String column, String indexName, Object keys) {
		return findFloat(getColumnIndex(column), indexName, keys);
	}

	@Override
	public boolean findBoolean(int column, Object keys) {
		return findBoolean(column, null, keys);
	}

	@Override
	public boolean findBoolean(String column, Object keys) {
		return findBoolean(getColumnIndex(column), null, keys);
	}

	@Override
	public boolean findBoolean(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? false : getBoolean(column, row);
	}

	@Override
	public boolean findBoolean(String column, String indexName, Object keys) {
		return findBoolean(getColumnIndex(column), indexName, keys);
	}

	@Override
	public byte findByte(int column, Object keys) {
		return findByte(column, null, keys);
	}

	@Override
	public byte findByte(String column, Object keys) {
		return findByte(getColumnIndex(column), null, keys);
	}

	@Override
	public byte findByte(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? 0 : getByte(column, row);
	}

	@Override
	public byte findByte(String column, String indexName, Object keys) {
		return findByte(getColumnIndex(column), indexName, keys);
	}

	@Override
	public short findShort(int column, Object keys) {
		return findShort(column, null, keys);
	}

	@Override
	public short findShort(String column, Object keys) {
		return findShort(getColumnIndex(column), null, keys);
	}

	@Override
	public short findShort(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? 0 : getShort(column, row);
	}

	@Override
	public short findShort(String column, String indexName, Object keys) {
		return findShort(getColumnIndex(column), indexName, keys);
	}

	@Override
	public int findInt(int column, Object keys) {
		return findInt(column, null, keys);
	}

	@Override
	public int findInt(String column, Object keys) {
		return findInt(getColumnIndex(column), null, keys);
	}

	@Override
	public int findInt(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? 0 : getInt(column, row);
	}

	@Override
	public int findInt(String column, String indexName, Object keys) {
		return findInt(getColumnIndex(column), indexName, keys);
	}

	@Override
	public long findLong(int column, Object keys) {
		return findLong(column, null, keys);
	}

	@Override
	public long findLong(String column, Object keys) {
		return findLong(getColumnIndex(column), null, keys);
	}

	@Override
	public long findLong(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? 0 : getLong(column, row);
	}

	@Override
	public long findLong(String column, String indexName, Object keys) {
		return findLong(getColumnIndex(column), indexName, keys);
	}

	@Override
	public char findChar(int column, Object keys) {
		return findChar(column, null, keys);
	}

	@Override
	public char findChar(String column, Object keys) {
		return findChar(getColumnIndex(column), null, keys);
	}

	@Override
	public char findChar(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		// '\0' is the char form of the missing-key default.
		return row < 0 ? '\0' : getChar(column, row);
	}

	@Override
	public char findChar(String column, String indexName, Object keys) {
		return findChar(getColumnIndex(column), indexName, keys);
	}

	@Override
	public String findString(int column, Object keys) {
		return findString(column, null, keys);
	}

	@Override
	public String findString(String column, Object keys) {
		return findString(getColumnIndex(column), null, keys);
	}

	@Override
	public String findString(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? null : getString(column, row);
	}

	@Override
	public String findString(String column, String indexName, Object keys) {
		return findString(getColumnIndex(column), indexName, keys);
	}

	@Override
	public Date findDate(int column, Object keys) {
		return findDate(column, null, keys);
	}

	@Override
	public Date findDate(String column, Object keys) {
		return findDate(getColumnIndex(column), null, keys);
	}

	@Override
	public Date findDate(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? null : getDate(column, row);
	}

	@Override
	public Date findDate(String column, String indexName, Object keys) {
		return findDate(getColumnIndex(column), indexName, keys);
	}

	@Override
	public Time findTime(int column, Object keys) {
		return findTime(column, null, keys);
	}

	@Override
	public Time findTime(String column, Object keys) {
		return findTime(getColumnIndex(column), null, keys);
	}

	@Override
	public Time findTime(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		return row < 0 ? null : getTime(column, row);
	}

	@Override
	public Time findTime(String column, String indexName, Object keys) {
		return findTime(getColumnIndex(column), indexName, keys);
	}

	@Override
	public Timestamp findTimestamp(int column, Object keys) {
		return findTimestamp(column, null, keys);
	}

	@Override
	public Timestamp findTimestamp(String column, Object keys) {
		return findTimestamp(getColumnIndex(column), null, keys);
	}

	@Override
	public Timestamp findTimestamp(int column, String indexName, Object keys) {
		final int row = rowOf(indexName, keys);
		// The object finders (String, Date, Time, Timestamp) return null for a missing key, which
		// a null cell also gives.
		return row < 0 ? null : getTimestamp(column, row);
	}

	@Override
	public Timestamp findTimestamp(String column, String indexName, Object keys) {
		return findTimestamp(getColumnIndex(column), indexName, keys);
	}
}
