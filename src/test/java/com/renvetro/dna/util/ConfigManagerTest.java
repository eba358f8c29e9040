/*
 * Reads the shipped transport configuration and rewrites its ports to an in-process broker's port.
 * It also changes the environment prefix and the two transport ids, and turns the password into a
 * property reference. The rewritten file goes to a temporary path that a system property points
 * ConfigManager at. After loading, initializing the transports for the environment "cmtest" and
 * choosing the default, the test checks the transport classes, their properties and the default.
 * The finally block restores the system property and the factory's previous default.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.comm.ems.TibcoEMSTransport;
import com.renvetro.dna.comm.rv.TibcoRVTransport;

import stubs.Broker;

/**
 * The shipped config/dnatransports.cfg, moved onto an in-process broker (and renamed so no other test's ids
 * clash), builds its RV and EMS transports, and the first one listed becomes the default.
 */
class ConfigManagerTest {

	@Test
	void sampleConfigBuildsBothTransportsAndTheDefault() throws Exception {
		Broker broker = Broker.start(0);
		TransportFactory factory = TransportFactory.getInstance();
		// TransportFactory is a single shared instance, so its default is saved here and put back
		// afterwards.
		String previousDefault = factory.getDefaultTransportID();
		try {
			// replaceAll with \b changes only whole ids, so TIBRV becomes cmRV while longer names
			// that merely contain it stay as they are.
			String cfg = Files.readString(Path.of("config/dnatransports.cfg"))
					.replace("tcp:7500", "tcp:" + broker.getPort()).replace(":7053", ":" + broker.getPort())
					.replace("dna.dev1.", "dna.cmtest.").replaceAll("\\bTIBRV\\b", "cmRV")
					.replaceAll("\\bTibcoEMS\\b", "cmEMS").replace("password=dna", "password=${decrypt.c1pher}");
			Path file = Files.writeString(Files.createTempFile("dnatransports", ".cfg"), cfg);
			// Must be set before loadConfig, which reads the file it names.
			System.setProperty(ConfigManager.PROP_CONFIG_FILE, file.toString());
			ConfigManager cm = ConfigManager.getInstance();
			cm.loadConfig();
			cm.initTransports("cmtest");
			cm.setDefaultTransportByEnv("cmtest");

			Transport rv = factory.getTransport("cmRV"), ems = factory.getTransport("cmEMS");
			assertTrue(rv instanceof TibcoRVTransport);
			assertTrue(ems instanceof TibcoEMSTransport);
			// ENV holds the environment passed to initTransports.
			assertEquals("cmtest", ems.getProperty("ENV", null));
			// the stand-in SmartCryption refuses, so the value passes through
			assertEquals("c1pher", ems.getProperty("password", null));
			// The RV transport is listed first, so it becomes the default.
			assertSame(rv, factory.getDefaultTransport());
		} finally {
			System.clearProperty(ConfigManager.PROP_CONFIG_FILE);
			factory.setDefaultTransportID(previousDefault);
			broker.stop();
		}
	}

	@Test
	void missingConfigPropertyIsRefused() {
		// Asks loadConfig for a system property that is not set, which throws.
		assertThrows(RuntimeException.class, () -> ConfigManager.getInstance().loadConfig("dnatest.no.such.cfg"));
	}
}
