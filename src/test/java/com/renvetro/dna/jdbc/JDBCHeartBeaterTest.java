/*
 * Runs JDBCHeartBeater against three database service definitions written as property files. One
 * points at a live in-process database with a valid query, one at a port where nothing listens,
 * and one has a query on a missing table. The heartbeater runs on a daemon thread and publishes
 * its results as an sd table. The test polls that table through the heartbeater's own service
 * until a second probe pass begins.
 */
package com.renvetro.dna.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.jdbc.SybaseService;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.JDBCHeartBeater;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jdbc.DatabaseServer;

/**
 * JDBCHeartBeater probing a reachable database, one nobody serves and one whose probe query fails:
 * only the first is heartbeated active, and its sd table says so to a client.
 */
class JDBCHeartBeaterTest {
	@TempDir
	static File dir;

	@Test
	void probesAndPublishes() throws Exception {
		TestEnv.start();
		DatabaseServer db = DatabaseServer.start(0);
		// The login matches the user and pwd in the property files, and table T gives the working
		// probe query something to count.
		db.create("JH_DB", new StringReader("CREATE USER hbu PASSWORD 'hbp' ADMIN; CREATE TABLE T (a int)"));
		int closedPort;
		// Binding port 0 and closing the socket gives a free port with nothing left listening on
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The heartbeater reads its transport list from the file named by dnatransports.cfg, so
		// the file is written and the property set before it starts.
		File cfg = write("transports.cfg", "dna." + TestEnv.ENV + ".transports=" + TestEnv.TRANSPORT);
		System.setProperty("dnatransports.cfg", cfg.getPath());
		String files = props("JH_UP", db.getPort(), "select count(*) from T") + "," + props("JH_DOWN", closedPort, "select 1")
				+ "," + props("JH_FAIL", db.getPort(), "select * from NoSuchTable");
		// The shutdown time, two minutes ahead in yyyyMMdd'T'HH:mm form, lets the heartbeater
		// outlive the test.
		String shutdown = new SimpleDateFormat("yyyyMMdd'T'HH:mm").format(new Date(System.currentTimeMillis() + 120000));
		Thread main = new Thread(() -> JDBCHeartBeater.main("JH", "1", TestEnv.ENV, TestEnv.TRANSPORT, shutdown, files, "1000"));
		main.setDaemon(true);
		main.start();

		DiscoveryClient disco = new DiscoveryClient();
		Service up = disco.getServiceWithWait("JH_UP", 15000, 250);
		// JH_UP is announced once its probe succeeds, and its declared Type decides the client
		// class returned.
		assertTrue(up instanceof SybaseService);
		Service hb = disco.getServiceWithWait("JH", 10000, 250);
		System.clearProperty("dnatransports.cfg");
		// a pass probes the files in order, so once JH_UP is stamped again the first pass is complete
		IndexTable sd = sd(hb);
		Timestamp first = sd.findTimestamp("last_checked", key("JH_UP"));
		for (long end = System.currentTimeMillis() + 20000; !sd.findTimestamp("last_checked", key("JH_UP")).after(first)
				&& System.currentTimeMillis() < end; sd = sd(hb))
			Thread.sleep(200);
		assertTrue(sd.findTimestamp("last_checked", key("JH_UP")).after(first), "a second pass started");
		assertEquals(3, sd.getSize());
		assertTrue(sd.findBoolean("active", key("JH_UP")));
		for (String down : new String[] { "JH_DOWN", "JH_FAIL" }) {
			// A probe that fails, whether at connecting or at the query, leaves the service
			// inactive and undiscoverable.
			assertFalse(sd.findBoolean("active", key(down)));
			assertNull(disco.discoverService(down, null));
		}
	}

	private static IndexTable sd(Service hb) throws Exception {
		// Fetches sd through the value function and keys it on service and instance, the pair
		// key() builds.
		IndexTable sd = hb.getDataManager().toIndexTable(hb.exec("value", "sd"));
		sd.setPrimaryIndex("service", "instance");
		return sd;
	}

	private static CompositeKey key(String service) {
		return new CompositeKey(service, "1");
	}

	private static String props(String service, int port, String query) throws Exception {
		// Each file gives service, instance 1, type, host and port, database JH_DB, the probe
		// query and the login.
		return write(service + ".properties", "Service=" + service + "\nInstance=1\nType=SYBASE\nHost=127.0.0.1\nPort=" + port
				+ "\nDB=JH_DB\nQuery=" + query + "\nuser=hbu\npwd=hbp\n").getPath();
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}
}
