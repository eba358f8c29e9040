/*
 * Starts one database server holding a database for each of four service kinds, and advertises
 * each database through a heartbeat whose type is the kind. For every kind, the test then
 * discovers the service and checks which client class discovery built. It runs a query and a
 * stored procedure, converts each result to a typed table with nulls, and calls the catalog
 * lookups. The static db is shared by all cases; it is created in start before any heartbeat and
 * stopped in stop after the last case.
 */
package com.renvetro.dna.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.discovery.Heartbeater;
import com.renvetro.dna.util.c;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.jdbc.DatabaseServer;

/**
 * Each JDBC service kind, discovered from a heartbeat, against the H2 database stand-in: a query and a
 * stored procedure converted to typed tables with nulls, and the catalog lookups.
 */
public class JDBCServicesTest {
	/**
	 * Serves all four databases on one port, which every heartbeat advertises.
	 */
	static DatabaseServer db;
	/**
	 * The first %s is the database mode and the second is the Java method that the alias "trades"
	 * binds to. Row 2 leaves every column but Id null, which the null checks read, and Quote and
	 * Fill exist so that a catalog lookup lists three tables.
	 */
	static final String SQL = "SET MODE %s; CREATE USER dbu PASSWORD 'dbp' ADMIN;"
			+ "CREATE TABLE Trade (Id int, Qty bigint, Lots smallint, Px decimal(10,2), Sym varchar(8), Ok boolean, TDate date, TTime timestamp);"
			+ "INSERT INTO Trade VALUES (1, 100, 2, 10.5, 'IBM', true, '2011-04-12', '2011-04-12 16:05:00'),"
			+ " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL);"
			+ "CREATE TABLE Quote (Id int); CREATE TABLE Fill (Id int);"
			+ "CREATE ALIAS trades FOR 'com.renvetro.dna.jdbc.JDBCServicesTest.%s';";
	/**
	 * Lists base tables with type 'U' and routines with type 'P' and nothing else, so getViews
	 * finds no views even where this view exists.
	 */
	static final String SYSOBJECTS = "CREATE VIEW sysobjects AS SELECT TABLE_NAME AS name, 'U' AS type"
			+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'"
			+ " UNION ALL SELECT ROUTINE_NAME, 'P' FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = 'PUBLIC'";

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		// Class.forName initializes the driver class before any service opens a connection.
		Class.forName("stubs.jdbc.StandInDriver");
		db = DatabaseServer.start(0);
		for (String kind : new String[] { "SYBASE", "MSSQL", "NETEZZA", "ORACLE" }) {
			// SYBASE and MSSQL share a mode and are the only kinds given the sysobjects view.
			boolean tsql = kind.equals("SYBASE") || kind.equals("MSSQL");
			String mode = tsql ? "MSSQLServer" : kind.equals("ORACLE") ? "Oracle" : "PostgreSQL";
			// For ORACLE this yields mode Oracle, the alias bound to cursorTrades, and no view;
			// for NETEZZA it yields mode PostgreSQL, trades, and no view.
			db.create("JT_" + kind, new StringReader(String.format(SQL, mode, kind.equals("ORACLE") ? "cursorTrades" : "trades")
					+ (tsql ? ";" + SYSOBJECTS : "")));
			// The service name and the DB property both equal the database name, so the service is
			// looked up as "JT_" + kind.
			Heartbeater hb = new Heartbeater(TestEnv.start(), 1);
			hb.setService("JT_" + kind);
			hb.setInstance("1");
			hb.setType(kind);
			hb.setHost("127.0.0.1");
			hb.setPort(db.getPort());
			hb.addProperty("DB", "JT_" + kind);
			hb.setActive(true);
			hb.start();
		}
	}

	@AfterAll
	static void stop() {
		db.stop();
	}

	/** The stored procedure: Trade rows from minId on. */
	public static ResultSet trades(Connection c, int minId) throws SQLException {
		// With minId 2 only the all-null row matches, which the procedure check relies on.
		PreparedStatement p = c.prepareStatement("select * from Trade where Id >= ?");
		p.setInt(1, minId);
		return p.executeQuery();
	}

	/** Oracle's form: the REF CURSOR out parameter comes first. */
	public static ResultSet cursorTrades(Connection c, Object cursor, int minId) throws SQLException {
		return trades(c, minId);
	}

	/**
	 * The ORACLE row quotes its call because CsvSource would otherwise split it at the comma in
	 * (?, ?). The last column says whether the catalog lookups should find names.
	 */
	@ParameterizedTest
	@CsvSource({ "SYBASE, SybaseService, {call trades(?)}, true", "MSSQL, MSSQLService, {call trades(?)}, true",
			"NETEZZA, NZSQLService, {call trades(?)}, false", "ORACLE, OracleService, '{call trades(?, ?)}', false" })
	void queryAndProcedure(String kind, String cls, String call, boolean sysobjects) throws Exception {
		DiscoveryClient disco = new DiscoveryClient();
		// Registers the user and password created by the SQL before the lookup that returns the
		// connected service.
		disco.getAuthenticationManager().registerCredentials("JT_" + kind, "dbu", "dbp");
		Service s = disco.getServiceWithWait("JT_" + kind, 10000, 200);
		assertEquals(cls, s.getClass().getSimpleName());

		// Ordering by Id makes row 0 the filled row and row 1 the null row.
		Table t = s.getDataManager().toTable(s.exec("select * from Trade order by Id"));
		assertEquals(2, t.getSize());
		// Oracle's DATE carries a time of day, so it comes back as a timestamp
		Class<?>[] types = { int[].class, long[].class, short[].class, double[].class, String[].class, boolean[].class,
				kind.equals("ORACLE") ? Timestamp[].class : java.sql.Date[].class, Timestamp[].class };
		// Id (column 0) is never null, and the boolean column 5 is skipped because its null reads
		// back as false, as the check on Ok shows.
		for (int col = 0; col < types.length; col++) {
			assertEquals(types[col], t.getColumn(col).getClass(), "column " + col);
			if (col > 0 && col != 5)
				assertTrue(c.qn(t.get(col, 1)), "null in column " + col);
		}
		assertEquals("IBM", t.getString("Sym", 0));
		assertEquals(10.5, t.getDouble("Px", 0));
		assertEquals(Timestamp.valueOf("2011-04-12 16:05:00"), t.getTimestamp("TTime", 0));
		assertFalse(t.getBoolean("Ok", 1));

		// The call passes minId 2, so one row comes back with Id 2 and a null Sym.
		Table p = s.getDataManager().toTable(s.exec(call, new Object[] { 2 }));
		assertEquals(1, p.getSize());
		assertEquals(2, p.getInt("Id", 0));
		assertTrue(c.qn(p.get("Sym", 0)));

		// the given catalog SQL reads Sybase's sysobjects, which Oracle and Netezza do not have
		// three names: the table's backing array has room for four
		String[] tables = s.getTables();
		// The lookup's order is not relied on; the expected names are already in sorted order.
		Arrays.sort(tables);
		assertArrayEquals(sysobjects ? new String[] { "Fill", "Quote", "Trade" } : new String[0], tables);
		assertArrayEquals(sysobjects ? new String[] { "trades" } : new String[0], s.getFunctions());
		assertArrayEquals(new String[0], s.getViews());
	}
}
