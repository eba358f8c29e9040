package com.renvetro.dna.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class IndexTableTest {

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
		t.setPrimaryIndex("grp", "qty");
		assertEquals(2, t.findRow(new Object[] {"x", 3}));
		assertEquals("b", t.findString("id", new Object[] {"y", 2}));
	}
}
