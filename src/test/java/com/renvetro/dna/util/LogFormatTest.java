/*
 * Checks log output three ways: it formats one record directly and compares the whole line, starts
 * a child JVM that runs this class's main with the config file and inspects its stdout and stderr,
 * and publishes three records to LogDNAFuncHandler before reading the newest two back through its
 * getLog function. The child inherits this process's working directory, so the relative
 * config/logging.properties path is resolved against it.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.renvetro.dna.data.BaseTable;

/** DnaLogFormatter's line, the shipped config/logging.properties splitting records by level, and getLog. */
class LogFormatTest {
	static final String NL = System.lineSeparator();

	@Test
	void formatsOneLinePerRecord() {
		LogRecord r = new LogRecord(Level.INFO, "hello {0}");
		r.setParameters(new Object[] { "world" });
		r.setSourceClassName("a.b.Caller");
		r.setSourceMethodName("run");
		// The expected timestamp is built from the record's own millis with the same pattern, so
		// the line matches whenever the test runs.
		String date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date(r.getMillis()));
		// The level is padded to eight characters, the caller's package is dropped and the {0}
		// parameter is filled in.
		assertEquals(date + " INFO    : hello world (Caller:run in thread " + Thread.currentThread().getId() + ")" + NL,
				new DnaLogFormatter().format(r));
		r.setThrown(new IllegalStateException("boom"));
		// A thrown exception follows the closing parenthesis on a new line, indented two spaces.
		assertTrue(new DnaLogFormatter().format(r).contains(")" + NL + "  java.lang.IllegalStateException: boom"));
	}

	/** Run by the test below in a JVM configured with config/logging.properties. */
	public static void main(String[] args) {
		Logger log = Logger.getLogger("dnatest");
		log.info("info line");
		log.warning("warning line");
		System.err.println("stderr still open");
	}

	@Test
	void shippedConfigSendsWarningsToStderrAndTheRestToStdout() throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.logging.config.file=config/logging.properties", "-cp", System.getProperty("java.class.path"),
				LogFormatTest.class.getName()).start();
		String out = new String(p.getInputStream().readAllBytes()), err = new String(p.getErrorStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.contains(" INFO    : info line (LogFormatTest:main in thread "), out);
		assertFalse(out.contains("warning line"), out);
		// endsWith shows that the warning was written before the plain println and that nothing
		// came after it.
		assertTrue(err.contains(" WARNING : warning line (") && err.endsWith("stderr still open" + NL), err);
		assertFalse(err.contains("info line"), err);
	}

	@Test
	void getLogReturnsTheNewestRecordsOldestFirst() throws Exception {
		LogDNAFuncHandler h = new LogDNAFuncHandler();
		h.publish(new LogRecord(Level.INFO, "one"));
		h.publish(new LogRecord(Level.WARNING, "two"));
		h.publish(new LogRecord(Level.SEVERE, "three"));
		// Asking for 2 of 3 records drops "one", so row 0 holds "two" and row 1 holds "three"; get
		// takes the column first, then the row.
		BaseTable t = (BaseTable) h.function(null, "getLog", new Object[] { 2 }, true);
		assertEquals(2, t.getSize());
		assertEquals("WARNING", t.get(0, 0));
		assertTrue(new String((char[]) t.get(2, 1)).contains("SEVERE  : three"));
	}
}
