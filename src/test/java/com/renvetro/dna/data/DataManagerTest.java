/*
 * Checks two data managers' conversions: QDataManager turning a keyed dictionary of scalars into a
 * one-row table, and JDBCDataManager turning JDBC results into index tables. The JDBC cases run
 * against an in-memory H2 database. Dynamic proxies wrap a real ResultSet or fake a Statement, so
 * a mid-fetch failure and a mixed run of results can be produced on demand.
 */
package com.renvetro.dna.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvetro.dna.data.jdbc.JDBCDataManager;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.util.c;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DataManagerTest {

	@Test
	void dictOfScalarsInATypedList() {
		Table t = QDataManager.getInstance().toTable(new c.Dict(new String[] {"a", "b"}, new int[] {1, 2}));
		// Two keys become two columns of a single row, so column 1, row 0 holds the second value,
		// 2.
		assertEquals(1, t.getSize());
		assertEquals(2, t.getInt(1, 0));
	}

	@Test
	void jdbcResults() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
			// a fetch that fails part way is an error, not a shorter table
			ResultSet real = con.createStatement().executeQuery("select x from system_range(1, 3)");
			int[] fetched = {0};
			// Every call passes through to the real result set except the third next(), which
			// fails; two rows have already arrived by then, yet the manager must throw rather than
			// return them.
			ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
				if (m.getName().equals("next") && ++fetched[0] > 2) {
					throw new SQLException("connection reset");
				}
				return m.invoke(real, a);
			});
			assertThrows(IllegalStateException.class, () -> JDBCDataManager.getInstance().toIndexTable(rs));

			// result sets after an update count are read too
			Object[] results = {con.createStatement().executeQuery("select 1 a"), 1, con.createStatement().executeQuery("select 2 b")};
			int[] at = {0};
			// Walks the results array: a result set, an update count of 1, then a result set.
			// getMoreResults moves on and reports whether the new entry is a result set; past the
			// end, getResultSet gives null and getUpdateCount -1, the JDBC sign that nothing
			// remains.
			Statement st = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class}, (p, m, a) -> {
				Object now = at[0] < results.length ? results[at[0]] : null;
				switch (m.getName()) {
				case "getResultSet": return now instanceof ResultSet ? now : null;
				case "getUpdateCount": return now instanceof Integer ? now : -1;
				case "getMoreResults": return ++at[0] < results.length && results[at[0]] instanceof ResultSet;
				default: return null;
				}
			});
			IndexTable[] tables = JDBCDataManager.getInstance().toIndexTables(st);
			// Only the two result sets become tables, and the second holds the 2 selected as b.
			assertEquals(2, tables.length);
			assertEquals(2, tables[1].get(0, 0));
		}
	}
}
