/*
 * Exercises the in-memory tables: BaseIndexTable keeping its primary and multi-value indexes right
 * through append, cell updates with commit, removal and clearing. Appending whole tables
 * overwrites rows whose keys are already known. Also covered are composite, null and char-array
 * keys, column growth in BaseTable, TableView and UnionTable, and a ThreadSafeIndexTable shared by
 * several writer threads. Most tests start from the three-row table built by table().
 */
package com.renvetro.dna.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvetro.dna.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class IndexTableTest {

	/**
	 * Rows a/x/1, b/y/2 and c/x/3, keyed on id, with a multi-value index named grp over the grp
	 * column, so findRows("grp", "x") gives rows 0 and 2.
	 */
	private static BaseIndexTable table() {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("id", new String[0]);
		t.addColumn("grp", new String[0]);
		t.addColumn("qty", new int[0]);
		t.setPrimaryIndex("id");
		t.addMultiValueIndex("grp", "grp");
		t.append(new Object[] {"a", "x", 1});
		t.append(new Object[] {"b", "y", 2});
		t.append(new Object[] {"c", "x", 3});
		return t;
	}

	@Test
	void indexesFollowAppendUpdateDeleteClear() {
		BaseIndexTable t = table();
		assertEquals(1, t.findRow(new Object[] {"b"}));
		assertEquals(3, t.findInt("qty", "c"));
		assertNull(t.find("qty", "zz"));
		assertArrayEquals(new int[] {0, 2}, t.findRows("grp", "x"));

		// update: cells set, then commit tells the indexes
		t.set(0, 1, "B");
		t.set(1, 1, "x");
		t.commit();
		assertEquals(-1, t.findRow(new Object[] {"b"}));
		assertEquals(1, t.findRow(new Object[] {"B"}));
		assertArrayEquals(new int[] {0, 2, 1}, t.findRows("grp", "x"));
		assertEquals(0, t.findRows("grp", "y").length);

		// delete shifts the rows above
		t.remove(0);
		assertEquals(-1, t.findRow(new Object[] {"a"}));
		assertEquals(1, t.findRow(new Object[] {"c"}));
		assertArrayEquals(new int[] {1, 0}, t.findRows("grp", "x"));

		// Clearing empties the indexes as well, so the next append is row 0 again and is found by
		// both indexes.
		t.removeAll();
		assertEquals(-1, t.findRow(new Object[] {"c"}));
		t.append(new Object[] {"c", "z", 9});
		assertEquals(0, t.findRow(new Object[] {"c"}));
		assertEquals("z", t.findString("grp", "grp", "z"));
	}

	@Test
	void appendTableOverwritesRowsWithKnownKeys() {
		BaseIndexTable t = table();
		BaseTable in = new BaseTable();
		in.addColumn("id", new String[] {"b", "d", "d"});
		in.addColumn("grp", new String[] {"x", "y", "z"});
		in.addColumn("qty", new int[] {20, 40, 41});
		// Key b exists, so row 1 is overwritten in place and moves from group y to x. Key d is new
		// and comes twice; both go to one new row 3, the later qty 41 wins, and row 3 ends as the
		// only z.
		t.append(in);
		assertEquals(4, t.getSize());
		assertEquals(20, t.findInt("qty", "b"));
		assertEquals(41, t.findInt("qty", "d"));
		assertArrayEquals(new int[] {0, 2, 1}, t.findRows("grp", "x"));
		assertArrayEquals(new int[] {3}, t.findRows("grp", "z"));
	}

	@Test
	void compositePrimaryKey() {
		BaseIndexTable t = table();
		// Re-keying on grp and qty indexes the existing rows by pairs: (x, 3) is row 2, and (y, 2)
		// is row 1 with id b.
		t.setPrimaryIndex("grp", "qty");
		assertEquals(2, t.findRow(new Object[] {"x", 3}));
		assertEquals("b", t.findString("id", new Object[] {"y", 2}));
		// a new key repeated within the incoming table goes to one new row
		BaseTable in = new BaseTable();
		in.addColumn("id", new String[] {"f", "g", "h"});
		in.addColumn("grp", new String[] {"z", "w", "z"});
		in.addColumn("qty", new int[] {7, 7, 7});
		// append returns the target row of each incoming row: the new (z, 7) gets row 3, (w, 7)
		// gets row 4, and the second (z, 7) reuses row 3, so h replaces f.
		assertArrayEquals(new int[] {3, 4, 3}, t.append(in));
		assertEquals(5, t.getSize());
		assertEquals("h", t.findString("id", new Object[] {"z", 7}));
	}

	@Test
	void rowAppendCommitsPendingRows() {
		BaseIndexTable t = table();
		// appendNewRow gives a pending row whose cells are set before it is indexed; the row
		// append that follows commits it first, so d lands at row 3 and e at row 4.
		int r = t.appendNewRow();
		t.set(0, r, "d");
		t.set(1, r, "y");
		t.append(new Object[] {"e", "y", 5});
		assertEquals(0, t.getNumPendingRows());
		t.commit();
		assertEquals(5, t.getSize());
		assertEquals(3, t.findRow(new Object[] {"d"}));
		assertEquals(4, t.findRow(new Object[] {"e"}));
	}

	@Test
	void nullAndArrayKeys() {
		// Keys are plain Objects here: a char array must match by content, and null is indexed
		// like any other key in both indexes.
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("k", new Object[0]);
		t.addColumn("v", new int[0]);
		t.setPrimaryIndex("k");
		t.addMultiValueIndex("kk", "k");
		t.append(new Object[] {"ab".toCharArray(), 1});
		t.append(new Object[] {null, 2});
		assertEquals(0, t.findRow(new Object[] {"ab".toCharArray()}));
		assertEquals(2, t.findInt("v", null));
		assertArrayEquals(new int[] {1}, t.findRows("kk", new Object[] {null}));
		BaseTable in = new BaseTable();
		in.addColumn("k", new Object[] {"ab".toCharArray()});
		in.addColumn("v", new int[] {3});
		// A different char array with the same characters replaces row 0 rather than adding a
		// third row.
		t.append(in);
		assertEquals(2, t.getSize());
		assertEquals(3, t.findInt("v", "ab".toCharArray()));
	}

	@Test
	void spareCapacity() throws Exception {
		BaseTable t = new BaseTable();
		t.addColumn("a", new int[0]);
		for (int i = 0; i < 5; i++) {
			t.append(new Object[] {i});
		}
		// a column new to the table arrives while rows have spare capacity
		BaseTable in = new BaseTable();
		in.addColumn("a", new int[] {5});
		in.addColumn("b", new String[] {"x"});
		// The incoming table also brings a column b that t lacked; row 5 of that new column reads
		// x.
		t.append(in);
		assertEquals("x", t.get("b", 5));
		// Asking for capacity 4, below the six rows already held, leaves both columns, their types
		// and their order unchanged.
		t.ensureColumnCapacity(4);
		assertArrayEquals(new ColumnType[] {ColumnType.INTLIST, ColumnType.SYMBOLLIST}, t.getColumnTypes());
		List<String> names = new ArrayList<String>();
		t.columnIterator().forEachRemaining(names::add);
		assertEquals(List.of("a", "b"), names);
		assertFalse(new BaseTable().columnIterator().hasNext());
		// Every column shifts up one row, so column a now starts at 1 and six rows become five.
		t.remove(0);
		assertEquals(1, t.getInt(0, 0));
		assertEquals(5, t.getSize());

		// With columns of unequal length the size follows the longest, and a cell past the end of
		// the shorter column reads 0.
		BaseTable u = new BaseTable();
		u.addColumn("a", new int[] {1, 2, 3});
		u.addColumn("b", new int[] {9});
		assertEquals(3, u.getSize());
		assertEquals(0, u.getInt(1, 2));

		// The copy carries columns and the primary index but no rows, so its first appended row is
		// row 0; a table without a primary index gives a copy without one.
		BaseIndexTable copy = Utils.fromTableSchema(table());
		copy.append(new Object[] {"q", "x", 1});
		assertEquals(0, copy.findRow(new Object[] {"q"}));
		assertNull(Utils.fromTableSchema(u).getPrimaryIndex());
	}

	@Test
	void viewAndUnion() {
		BaseIndexTable t = table();
		// The view takes columns qty and id of base rows 2 and 0, in that order, so column 1 of
		// view row 0 is c; toString writes one comma-separated line per row.
		TableView v = new TableView(t, new String[] {"qty", "id"}, new int[] {2, 0});
		assertEquals(2, v.getSize());
		assertEquals("c", v.getString(1, 0));
		assertArrayEquals(new int[] {3, 1}, (int[]) v.getColumn(0));
		assertArrayEquals(new ColumnType[] {ColumnType.INTLIST, ColumnType.SYMBOLLIST}, v.getColumnTypes());
		assertEquals("3, c\n1, a\n", v.toString());

		BaseTable other = new BaseTable();
		other.addColumn("qty", new int[0]);
		other.addColumn("id", new String[0]);
		// The union is built before other gets its row and before t gets row d, yet it counts 3 +
		// 1 + 1 rows and finds keys in either member; the members are matched by column name,
		// since other orders qty before id.
		UnionTable u = new UnionTable(new String[] {"id", "qty"}, new Table[] {t, other});
		other.append(new Object[] {7, "z"});
		int r = t.appendNewRow();
		t.set(0, r, "d");
		t.set(2, r, 4);
		t.commit();
		u.setPrimaryIndex("id");
		assertEquals(5, u.getSize());
		assertEquals(7, u.findInt("qty", "z"));
		assertEquals(4, u.findInt("qty", "d"));
	}

	@Test
	void threadSafeTableUnderConcurrentWriters() throws Exception {
		BaseIndexTable base = new BaseIndexTable();
		base.addColumn("k", new int[0]);
		base.addColumn("w", new int[0]);
		base.setPrimaryIndex("k");
		base.addMultiValueIndex("w", "w");
		// Four writers each append 300 rows; keys writer * 1000 + i never collide, so all 1200
		// rows must be present and indexed once, e.g. writer 2's sixth row has key 2005 and w
		// value 2.
		ThreadSafeIndexTable t = new ThreadSafeIndexTable(base);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Future<?>[] done = new Future<?>[4];
		for (int w = 0; w < 4; w++) {
			final int writer = w;
			done[w] = pool.submit(() -> {
				for (int i = 0; i < 300; i++) {
					t.append(new Object[] {writer * 1000 + i, writer});
				}
			});
		}
		for (Future<?> f : done) {
			f.get();
		}
		pool.shutdown();
		assertEquals(1200, t.getSize());
		for (int w = 0; w < 4; w++) {
			assertEquals(300, t.findRows("w", new Object[] {w}).length);
			for (int i = 0; i < 300; i++) {
				// Column 0 of the row found for each key must hold that key.
				assertEquals(w * 1000 + i, t.getInt(0, t.findRow(new Object[] {w * 1000 + i})));
			}
		}
	}
}
