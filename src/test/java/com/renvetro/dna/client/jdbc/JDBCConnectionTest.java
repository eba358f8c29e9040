/*
 * Checks that JDBCConnection.exec closes every statement it creates except those handed back for
 * their result sets, using an in-memory H2 database behind a recording proxy.
 */
package com.renvetro.dna.client.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Statements of JDBCConnection.exec are closed unless handed on with a result set. */
class JDBCConnectionTest {

	@Test
	void statementsWithoutResultSetAreClosed() throws Exception {
		java.sql.Connection h2 = DriverManager.getConnection("jdbc:h2:mem:jdbcconnectiontest");
		List<Statement> made = new ArrayList<Statement>();
		JDBCConnection jc = new JDBCConnection("unused", null);
		// Forwards each call to the real H2 connection and records every Statement it returns, so
		// the test can inspect exactly what exec created.
		jc.connection = (java.sql.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { java.sql.Connection.class }, (p, m, a) -> {
					Object r = m.invoke(h2, a);
					if (r instanceof Statement)
						made.add((Statement) r);
					return r;
				});
		try {
			// Each of these four calls creates one statement, whether it returns nothing or
			// throws, hence the count of 4, all closed.
			assertNull(jc.exec("create table t (i int)")); // an update count
			assertThrows(SQLException.class, () -> jc.exec("select * from nosuch"));
			assertThrows(SQLException.class, () -> jc.exec("insert into t values (?)", new Object[] { 1 })); // no result set
			assertThrows(SQLException.class, () -> jc.exec("insert into t values (?)", new Object[] { 1, 2 })); // no parameter 2
			assertEquals(4, made.size());
			for (Statement st : made)
				assertTrue(st.isClosed());
			// A query result hands its statement on to the caller, so these two stay open.
			Statement rs = (Statement) jc.exec("select * from t");
			CallableStatement call = (CallableStatement) jc.exec("select * from t where i = ?", new Object[] { 1 });
			assertFalse(rs.isClosed());
			assertFalse(call.isClosed());
		} finally {
			h2.close();
		}
	}
}
