/*
 * Starts the q services named REUT_TAQ_RT, which publish trades every 50 ms as set by the
 * property, and subscribes with a recovery and a filter on the sym "IBM". The test then adds MSFT
 * to the filter and later removes both syms, checking the syms of the tables that arrive after
 * each change. Recorder queues every recovered or updated table for the test thread to read.
 */
package com.renvetro.dna.qstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import stubs.QServices;

/** The q stand-in's trade table reaches a client subscribed with the recovery and filter that PubSubTest2 sends. */
class QServicesTest {

	static class Recorder extends SubscriptionCallbackAdapter {
		/**
		 * Holds tables from both recovery and update, in arrival order.
		 */
		final BlockingQueue<Table> tables = new LinkedBlockingQueue<Table>();

		Recorder() {
			// The recovery selects trade rows whose sym is in the list, and the filter applies the
			// same condition to each published table y; both start with "IBM".
			super("{select from trade where sym in x}", new Object[] { "IBM" }, "{select from y where sym in x}",
					new Object[] { "IBM" });
		}

		public void recover(Service s, String table, Object data) {
			tables.add(s.getDataManager().toTable(data));
		}

		public void update(Service s, String func, String table, Object data) {
			tables.add(s.getDataManager().toTable(data));
		}

		/** The syms of the next table with rows, each checked to be one of the allowed. */
		Set<String> nextSyms(String... allowed) throws InterruptedException {
			Set<String> syms = new HashSet<String>();
			// Tables without rows, such as an empty update, add nothing, so reading continues;
			// each poll waits up to 20 seconds.
			while (syms.isEmpty()) {
				Table t = tables.poll(20, TimeUnit.SECONDS);
				assertNotNull(t, "no rows published");
				for (int row = 0; row < t.getSize(); row++) {
					syms.add(t.getString("sym", row));
				}
			}
			// Every sym seen must be one of the allowed ones.
			assertTrue(Set.of(allowed).containsAll(syms), syms.toString());
			return syms;
		}
	}

	@Test
	void publishedTradesReachTheFilteredSubscriber() throws Exception {
		TestEnv.start();
		System.setProperty("qservices.interval", "50");
		List<com.renvetro.dna.server.Service> services = QServices.start("REUT_TAQ_RT");
		DiscoveryClient disco = new DiscoveryClient();
		Service client = disco.getServiceWithWait("REUT_TAQ_RT", 20000, 200);
		// Discovery reports these services with the type "Q".
		assertEquals("Q", disco.discoverService("REUT_TAQ_RT", null).get("Type"));
		Recorder cb = new Recorder();
		SubscriptionRunner runner = client.subscribe(cb, "trade");
		try {
			assertEquals(Set.of("IBM"), cb.nextSyms("IBM"));
			runner.addFilter(new String[] { "MSFT" });
			// Tables queued before the filter change may hold only IBM, so reading continues until
			// MSFT shows up.
			while (!cb.nextSyms("IBM", "MSFT").contains("MSFT")) {
			}
			runner.removeFilter(new String[] { "IBM", "MSFT" });
			// After both syms are removed, the pause lets earlier tables arrive so that clear
			// discards them. The next update must then be empty, because nothing passes the filter
			// any more.
			Thread.sleep(300);
			cb.tables.clear();
			Table t = cb.tables.poll(20, TimeUnit.SECONDS);
			assertEquals(0, t.getSize());
		} finally {
			runner.stop();
			// Runs even when an assertion fails, so the services do not outlive the test.
			services.forEach(com.renvetro.dna.server.Service::stop);
		}
	}
}
