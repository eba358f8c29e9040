/*
 * Checks that Glazed Lists adapters over a table keep downstream lists in step.
 * TableGlazedListAdapter presents the row numbers of a BaseIndexTable, here sorted by price,
 * highest first, and shown through a Swing table model. Changes made through a
 * ThreadSafeIndexTable over the same table must reach the model as inserts, updates and deletes.
 * RefreshableTableGlazedListAdapter reloads its rows from a service query on refresh.
 */
package com.renvetro.dna.data.glazedlists;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.ThreadSafeIndexTable;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.util.TableSubscription1;
import com.renvetro.dna.util.c;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.AdvancedTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TableGlazedListAdapterTest {

	@Test
	void sortedTableModelFollowsTable() throws Exception {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("sym", new Object[0]);
		t.addColumn("px", new double[0]);
		t.setPrimaryIndex("sym");
		t.append(new Object[] {"b".toCharArray(), 2.0});
		// The adapter is given the table's own read-write lock, so list events and the writers
		// below serialise on one lock.
		TableGlazedListAdapter list = new TableGlazedListAdapter(t, t.getReadWriteLock());
		// List elements are row numbers; the comparator reads the px column of each and reverses
		// the order.
		SortedList<Integer> sorted = new SortedList<Integer>(list, (x, y) -> Double.compare(t.getDouble(1, y), t.getDouble(1, x)));
		AdvancedTableModel<Integer> model = GlazedListsSwing.eventTableModelWithThreadProxyList(sorted, list.getTableFormat());
		// writers hold the table's lock, which the list shares
		ThreadSafeIndexTable w = new ThreadSafeIndexTable(t);
		w.append(new Object[] {"a".toCharArray(), 1.0});
		w.append(new Object[] {"c".toCharArray(), 3.0});
		assertEquals("c=3.0 b=2.0 a=1.0 ", rows(model));
		// Setting px of row 1, symbol a, to 5.0 shows in the sorted view only after commit, which
		// moves a to the top.
		w.set(1, 1, 5.0);
		w.commit();
		assertEquals("a=5.0 c=3.0 b=2.0 ", rows(model));
		// Removing row 0, symbol b, shifts the row numbers of a and c down by one.
		w.remove(0);
		assertEquals("a=5.0 c=3.0 ", rows(model));
		w.removeAll();
		assertEquals("", rows(model));
	}

	private static String rows(AdvancedTableModel<Integer> model) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The model is a thread-proxy list, so it is read on the Swing event thread, behind any
		// updates already queued there.
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < model.getRowCount(); r++) {
				sb.append(model.getValueAt(r, 0)).append('=').append(model.getValueAt(r, 1)).append(' ');
			}
		});
		return sb.toString();
	}

	@Test
	void refreshReplacesRows() throws Exception {
		int[] n = {1};
		// Each exec answers one column v of longs whose length is one more than on the previous
		// call, so each refresh yields one more row than before.
		Service service = (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class<?>[] {Service.class}, (p, m, a) -> {
			if (m.getName().equals("getDataManager")) {
				return QDataManager.getInstance();
			}
			if (!m.getName().equals("exec")) {
				return null;
			}
			long[] v = new long[n[0]++];
			return new c.Flip(new c.Dict(new String[] {"v"}, new Object[] {v}));
		});
		RefreshableTableGlazedListAdapter list = new RefreshableTableGlazedListAdapter(new TableSubscription1(service, "t", "select from t", null, "", false));
		SortedList<Integer> follower = new SortedList<Integer>(list, null);
		assertEquals(2, list.size());
		list.refresh();
		assertEquals(3, list.size());
		assertEquals(3, follower.size());
		// Row 2 is new and reads 0, the default of a fresh long array.
		assertEquals(0L, list.getTableFormat().getColumnValue(2, 0));
	}
}
