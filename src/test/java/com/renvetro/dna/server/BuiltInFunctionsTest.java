/*
 * Starts two services: BUILTIN_FUNCS, holding a 10-row table and a long, and BUILTIN_OTHER,
 * holding a 3-row table that .dna.exec reaches by forwarding. A client discovered for the first
 * service calls each built-in function twice, as a query string and as a function name with an
 * argument list. show renders each result and the text must fully match a regular expression. The
 * root logger carries a handler for the whole run so that getLog has records to return.
 */
package com.renvetro.dna.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.LogDNAFuncHandler;
import com.renvetro.dna.util.c;

/** Every built-in function of server.Service, called by a client as a string and as a list. */
class BuiltInFunctionsTest {
	/**
	 * Added to the root logger in start and removed in stop.
	 */
	static final LogDNAFuncHandler log = new LogDNAFuncHandler();
	static Service server, other;
	static com.renvetro.dna.client.Service client;

	/**
	 * Row i holds i, "a" + i and the current time, so i runs from 0 to rows - 1; commit follows
	 * the appends.
	 */
	static BaseIndexTable table(int rows) {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("i", new int[0]);
		t.addColumn("appId", new String[0]);
		t.addColumn("time", new Date[0]);
		for (int i = 0; i < rows; i++) {
			int r = t.appendNewRow();
			t.set(0, r, i);
			t.set(1, r, "a" + i);
			t.set(2, r, new Date());
		}
		t.commit();
		return t;
	}

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		Logger.getLogger("").addHandler(log); // getLog is registered from a root handler
		server = new Service("BUILTIN_FUNCS", "b1");
		server.getContext().put("tbl", table(10));
		server.getContext().put("x", 42L);
		server.start();
		other = new Service("BUILTIN_OTHER", "o1");
		other.getContext().put("t2", table(3));
		other.start();
		DiscoveryClient dc = new DiscoveryClient();
		// Waits for the other service so that .dna.exec can reach it.
		assertNotNull(dc.getServiceWithWait("BUILTIN_OTHER", 15000, 200));
		client = dc.getServiceWithWait("BUILTIN_FUNCS", 15000, 200);
	}

	@AfterAll
	static void stop() {
		Logger.getLogger("").removeHandler(log);
		server.stop();
		other.stop();
	}

	/** Tables as "columns:rows", lists by their items, atoms as they print. */
	static String show(Object r) {
		if (r instanceof c.Flip)
			return String.join(",", ((c.Flip) r).x) + ":" + java.lang.reflect.Array.getLength(((c.Flip) r).y[0]);
		// Lists print through deepToString, so a one-name list shows as "[tbl]".
		return r instanceof Object[] ? Arrays.deepToString((Object[]) r) : String.valueOf(r);
	}

	static char[] s(String x) {
		// In the list form, arguments pass names and expressions as char arrays.
		return x.toCharArray();
	}

	static Stream<Arguments> calls() {
		// Each expected value is a regular expression matched against the whole text, so brackets
		// are escaped. For example, select with i>5 on i from 0 to 9 keeps 6, 7, 8 and 9, which
		// gives "i,appId:4". The list form of .dna.exec splits the forwarded query into a function
		// name and its argument list.
		return Stream.of(
			Arguments.of("\\f", "\\f", new Object[0], "\\[.*count.*\\]"),
			Arguments.of("help[`count]", "help", new Object[] { s("count") }, "name,description,signature:1"),
			Arguments.of("openConnections[]", "openConnections", new Object[0], "connection,connected,handle:[1-9]"),
			Arguments.of("count[`tbl]", "count", new Object[] { s("tbl") }, "10"),
			Arguments.of("select[`tbl;(`i`appId);\"i>5\"]", "select", new Object[] { s("tbl"), new Object[] { s("i"), s("appId") }, s("i>5") }, "i,appId:4"),
			Arguments.of("\\a", "\\a", new Object[0], "\\[.*tbl.*\\]"),
			Arguments.of("tables[]", "tables", new Object[0], "\\[tbl\\]"),
			Arguments.of("cols[`tbl]", "cols", new Object[] { s("tbl") }, "\\[i, appId, time\\]"),
			Arguments.of("value[`x]", "value", new Object[] { s("x") }, "42"),
			Arguments.of("value[`tbl]", "value", new Object[] { s("tbl") }, "i,appId,time:10"),
			Arguments.of("getEnvInfo[]", "getEnvInfo", new Object[0], "dnaVersion,.*,vmMemFree:1"),
			Arguments.of(".dna.exec[(`BUILTIN_OTHER`o1);\"count[`t2]\"]", ".dna.exec",
					new Object[] { new Object[] { s("BUILTIN_OTHER"), s("o1") }, s("count"), new Object[] { s("t2") } }, "3"),
			Arguments.of("getLog[2]", "getLog", new Object[] { 2 }, "level,time,msg:2"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("calls")
	void answersAsStringAndAsList(String query, String func, Object[] args, String expected) throws Exception {
		assertTrue(show(client.exec(query)).matches(expected), () -> {
			// Only on failure, the message runs the query again to show what came back, or the
			// exception's text.
			try { return query + " -> " + show(client.exec(query)); } catch (Exception e) { return e.toString(); }
		});
		assertTrue(show(client.exec(func, args)).matches(expected), func + " as list");
	}

	@Test
	void selectKeepsRowsAndTypes() throws Exception {
		// i<1 matches row 0 and appId 'a7' matches row 7, which come back in table order with the
		// time column still a Date array.
		c.Flip f = (c.Flip) client.exec("select[`tbl;(`i`appId`time);\"appId=='a7' or i<1\"]");
		assertArrayEquals(new int[] { 0, 7 }, (int[]) f.y[0]);
		assertArrayEquals(new String[] { "a0", "a7" }, (String[]) f.y[1]);
		assertTrue(f.y[2] instanceof Date[]);
	}

	@Test
	void serverErrorsReachTheClientWithTheirText() {
		// An unknown function and a missing variable both arrive as KException carrying the
		// server's text.
		Exception e = assertThrows(c.KException.class, () -> client.exec("nosuch[]"));
		assertTrue(e.getMessage().contains("nosuch not supported"), e.getMessage());
		e = assertThrows(c.KException.class, () -> client.exec("value[`missing]"));
		assertTrue(e.getMessage().contains("variable not found: missing"), e.getMessage());
	}
}
