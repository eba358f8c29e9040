/*
 * Checks that TableModelAdapter keeps a JTable in step with a BaseIndexTable: committed and
 * appended rows appear, a removal shifts rows up, and each change fires one TableModelEvent; after
 * setTable, only the new table is followed.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvetro.dna.data.BaseIndexTable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TableModelAdapterTest {

	@Test
	void jtableFollowsTable() throws Exception {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("sym", new Object[0]);
		t.addColumn("px", new double[0]);
		TableModelAdapter model = new TableModelAdapter(t);
		JTable jt = new JTable(model);
		List<String> events = new ArrayList<String>();
		// Each event is recorded as type:firstRow, where Swing's INSERT is 1, UPDATE is 0 and
		// DELETE is -1.
		model.addTableModelListener(e -> events.add(e.getType() + ":" + e.getFirstRow()));
		int r = t.appendNewRow();
		t.set(0, r, (Object) "IBM".toCharArray());
		t.set(1, r, 1.5);
		// The row filled in above stays hidden until commit.
		assertEquals(0, jt.getRowCount());
		t.commit();
		t.append(new Object[] {"GE".toCharArray(), 2.5});
		assertEquals("IBM", cell(jt, 0, 0));
		assertEquals("2.5", cell(jt, 1, 1));
		t.remove(0);
		assertEquals("GE", cell(jt, 0, 0));
		// Commit inserts row 0, append inserts row 1, and remove deletes row 0.
		assertEquals("[1:0, 1:1, -1:0]", events.toString());
		assertEquals(1, new TableModelIndexNameMapper(model).getIndex("px"));
		assertEquals(-1, new TableModelIndexNameMapper(model).getIndex("qty"));
	}

	@Test
	void followsOnlyTheTableSetLast() throws Exception {
		BaseIndexTable first = new BaseIndexTable(), second = new BaseIndexTable();
		first.addColumn("px", new double[0]);
		second.addColumn("px", new double[] {0.5});
		TableModelAdapter model = new TableModelAdapter(first);
		model.setTable(second);
		// The empty task waits for anything already queued on the Swing thread, so events left by
		// setTable finish before the listener is added.
		SwingUtilities.invokeAndWait(() -> {});
		List<String> events = new ArrayList<String>();
		model.addTableModelListener(e -> events.add(e.getType() + ":" + e.getFirstRow()));
		first.append(new Object[] {1.5});
		second.append(new Object[] {2.5});
		SwingUtilities.invokeAndWait(() -> {});
		// second already had one row, so its append is row 1; the append to first fires nothing.
		assertEquals("[1:1]", events.toString());
	}

	private static String cell(JTable jt, int row, int column) throws Exception {
		String[] text = new String[1];
		// The renderer is prepared on the Swing thread, and its label text is what the cell shows.
		SwingUtilities.invokeAndWait(() -> text[0] = ((JLabel) jt.prepareRenderer(jt.getCellRenderer(row, column), row, column)).getText());
		return text[0];
	}
}
