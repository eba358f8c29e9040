/*
 * Starts Java services in-process, each holding a "trades" table and a "snap" function, and
 * reaches them through discovery as clients that subscribe to the topic "trades". Rows are
 * published either by calling PubSub.dna_publish on the server or by a client calling
 * .dna.publish. Recorder turns each callback into a string on a queue, so a test reads events in
 * the order they were delivered. Each test uses its own service name so that discovery in one test
 * never reaches another test's service. The await helper polls server-side state, such as the
 * subscriber count, for up to 20 seconds.
 */
package com.renvetro.dna.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.client.q.QConnection;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.server.func.PubSub;
import com.renvetro.dna.server.func.ValueFunc;
import com.renvetro.dna.util.TableSubscription;
import com.renvetro.dna.util.TableSubscription1;
import com.renvetro.dna.util.c;

/**
 * Subscriptions of clients to topics on Java services: recovery, local and remote publishing, stop
 * and unsubscribe, resubscription after the service restarts, the table subscriptions and a deferred
 * subscription.
 */
class PubSubTest {
	@BeforeAll
	static void env() throws Exception {
		// Runs once for the whole class, before any service or discovery client is created.
		TestEnv.start();
	}

	/** A service with a table "trades" and a function "snap": snap[] gives trades, snap[`t] table t. */
	static com.renvetro.dna.server.Service server(String name, int... ids) {
		com.renvetro.dna.server.Service s = new com.renvetro.dna.server.Service(name, "i1");
		// The table has one row per id, so server(name, 1, 2) recovers as two rows.
		s.getContext().put("trades", TestEnv.rows(ids));
		s.registerFunction(new BaseFunctionHandler("snap", "", "snap[]") {
			public Object function(com.renvetro.dna.server.Service s, String f, Object[] args, boolean r) throws Exception {
				// With no arguments it returns the trades table; otherwise it returns the table
				// named by the first argument.
				return ValueFunc.VALUE(s, args.length == 0 ? "trades" : (String) args[0]);
			}
		});
		s.start();
		return s;
	}

	static Service client(String name) throws Exception {
		// Builds a fresh DiscoveryClient on each call, so roundTrip can hold one client that
		// subscribes and another that publishes.
		Service c = new DiscoveryClient().getServiceWithWait(name, 20000, 200);
		assertNotNull(c);
		return c;
	}

	static int subscribers(com.renvetro.dna.server.Service s) {
		// Counts rows in the server's subscriber table; a count of 0 shows the server has dropped
		// the subscription.
		return ((Table) s.getContext().get(PubSub.SERVICE_PUB_CLIENTS)).getSize();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Checks the condition, sleeps 50 ms after each false result, and fails with "timed out"
		// once 20000 ms have passed.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/** Records the callbacks as "recover:table:rows", "func:table:rows", "disconnect", "terminated". */
	static class Recorder extends SubscriptionCallbackAdapter {
		/**
		 * Callbacks add to this queue from the delivery side, while the test thread reads from it.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		Recorder() {
			// Recovery is value applied to "trades", so the first event carries the server table's
			// full row count; no filter is given.
			super("value", new Object[] { "trades" }, null, null);
		}

		public void recover(Service s, String table, Object data) {
			events.add("recover:" + table + ":" + s.getDataManager().toTable(data).getSize());
		}

		public void update(Service s, String func, String table, Object data) {
			events.add(func + ":" + table + ":" + s.getDataManager().toTable(data).getSize());
		}

		public void disconnect(Service s) {
			events.add("disconnect");
		}

		public void terminated(Service s, String table, SubscriptionRunner r) {
			events.add("terminated");
		}

		String next() throws InterruptedException {
			// Returns null after 20 seconds with no event, which the callers' assertions then
			// report.
			return events.poll(20, TimeUnit.SECONDS);
		}

		/** Skips other events up to the expected one. */
		void skipTo(String expected) throws InterruptedException {
			// Drops intervening events until the expected one arrives; a null from next ends the
			// loop by failing assertNotNull.
			for (String e = next(); !expected.equals(e); e = next())
				assertNotNull(e, "no " + expected);
		}
	}

	@Test
	void roundTrip() throws Exception {
		com.renvetro.dna.server.Service server = server("PUBSUB_RT", 1, 2);
		Service client = client("PUBSUB_RT"), other = client("PUBSUB_RT");
		Recorder cb = new Recorder();
		SubscriptionRunner runner = client.subscribe(cb, "trades");
		assertEquals("recover:trades:2", cb.next());
		PubSub.dna_publish(server, "trades", TestEnv.rows(3));
		// Published rows arrive through update with the function name "upd"; here that is one row.
		assertEquals("upd:trades:1", cb.next());
		// Publishing through a second client reaches the same subscriber with all 3 rows.
		other.exec(".dna.publish", "trades", TestEnv.rows(4, 5, 6));
		assertEquals("upd:trades:3", cb.next());
		// The unsubscribe is sent without waiting for a reply, so await waits for the server to
		// drop the subscriber. Only then does the 300 ms silence show that a later publish is no
		// longer delivered.
		client.execAsync(".service.unsubscribe", "trades");
		await(() -> subscribers(server) == 0);
		PubSub.dna_publish(server, "trades", TestEnv.rows(7));
		assertNull(cb.events.poll(300, TimeUnit.MILLISECONDS));
		// Stopping the runner still yields "terminated" after an unsubscribe.
		runner.stop();
		assertEquals("terminated", cb.next());
	}

	@Test
	void stopEndsTheSubscriptionOnTheServer() throws Exception {
		com.renvetro.dna.server.Service server = server("PUBSUB_STOP", 1);
		Recorder cb = new Recorder();
		SubscriptionRunner runner = client("PUBSUB_STOP").subscribe(cb, "trades");
		assertEquals("recover:trades:1", cb.next());
		runner.stop();
		assertEquals("terminated", cb.next());
		// Here runner.stop alone, with no unsubscribe, removes the server's subscriber.
		await(() -> subscribers(server) == 0);
		PubSub.dna_publish(server, "trades", TestEnv.rows(7));
		assertNull(cb.events.poll(300, TimeUnit.MILLISECONDS));
		// Also waits until no thread whose name contains the service name is still alive.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("PUBSUB_STOP")));
	}

	@Test
	void resubscribesAfterTheServiceRestarts() throws Exception {
		com.renvetro.dna.server.Service first = server("PUBSUB_RS", 1, 2);
		Recorder cb = new Recorder();
		SubscriptionRunner runner = client("PUBSUB_RS").subscribe(cb, "trades");
		assertEquals("recover:trades:2", cb.next());
		first.stop();
		Thread.sleep(1000);
		// A new service under the same name now holds three rows, so the client reports a
		// disconnect and then recovers all three. skipTo tolerates other events arriving in
		// between.
		com.renvetro.dna.server.Service second = server("PUBSUB_RS", 1, 2, 3);
		cb.skipTo("disconnect");
		cb.skipTo("recover:trades:3");
		PubSub.dna_publish(second, "trades", TestEnv.rows(4));
		assertEquals("upd:trades:1", cb.next());
		runner.stop();
	}

	/** A q client subscribing to several topics at once names a callback per topic. */
	@Test
	void eachTopicHasItsOwnCallback() throws Exception {
		com.renvetro.dna.server.Service server = server("PUBSUB_CB", 1);
		// Connects straight to the server's port, without discovery.
		QConnection q = new QConnection("localhost", server.getPort());
		q.connect();
		char[] none = new char[0];
		// Each property is a column with one item per topic, in the order a, b; insertcb names
		// "ua" for a and "ub" for b.
		q.exec(".dna.subscribe", new String[] { "a", "b" },
				new c.Flip(new c.Dict(new String[] { "recover", "filter", "param", "insertcb" },
						new Object[] { new Object[] { none, none }, new Object[] { none, none },
								new Object[] { null, null }, new Object[] { "ua".toCharArray(), "ub".toCharArray() } })));
		PubSub.dna_publish(server, "b", TestEnv.rows(1));
		// Only b was published to, so the message carries b's callback name and then the topic.
		Object[] update = (Object[]) q.waitForUpdate();
		assertEquals("ub", new String((char[]) update[0]));
		assertEquals("b", update[1]);
		q.close();
	}

	@Test
	void tableSubscriptionsFillTheirTables() throws Exception {
		com.renvetro.dna.server.Service server = server("PUBSUB_TS", 1, 2);
		// The two subscriptions differ only in the last argument: live passes null and keeps
		// following publishes, while once passes false and is checked without waiting.
		TableSubscription1 live = new TableSubscription1(client("PUBSUB_TS"), "trades", "value",
				new Object[] { "trades" }, null, null);
		TableSubscription1 once = new TableSubscription1(client("PUBSUB_TS"), "trades", "value",
				new Object[] { "trades" }, null, false);
		// snap with no arguments returns the trades table.
		TableSubscription plain = new TableSubscription(client("PUBSUB_TS"), "trades", "snap");
		assertEquals(2, once.getTable().getSize());
		await(() -> live.getTable() != null && live.getTable().getSize() == 2);
		await(() -> plain.getModel() != null && plain.getModel().getRowCount() == 2);
		PubSub.dna_publish(server, "trades", TestEnv.rows(3, 4));
		await(() -> live.getTable().getSize() == 4 && plain.getModel().getRowCount() == 4);
		((Table) server.getContext().get("trades")).append(TestEnv.rows(5));
		assertEquals(3, once.refresh().getSize());
		assertEquals(3, once.getTable().getSize());
		live.stopSubscription();
		plain.stopSubscription();
	}

	@Test
	void deferredSubscriptionResolvesWhenTheServiceAppears() throws Exception {
		// Shortens the retry interval before the proxy and its subscription are created.
		System.setProperty("dna.subscription.deferred_retry_interval", "200");
		// Passing true returns a proxy although no service with this name exists yet.
		Service proxy = new DiscoveryClient().getService("PUBSUB_DEF", true);
		Recorder cb = new Recorder();
		SubscriptionRunner runner = proxy.subscribe(cb, "trades");
		Thread.sleep(1500);
		// With no service for 1.5 seconds, no callback has fired.
		assertTrue(cb.events.isEmpty());
		server("PUBSUB_DEF", 1, 2);
		assertEquals("recover:trades:2", cb.next());
		runner.stop();
		assertEquals("terminated", cb.next());
	}
}
