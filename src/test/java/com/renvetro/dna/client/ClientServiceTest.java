/*
 * Exercises the client-side service API and discovery against server services started inside this
 * JVM on the shared test environment. The setup starts that environment and two services built by
 * start, one of which admits a single login. It then resolves the client for CLIENT_SVC that the
 * discovery, exec and listing tests share. The static calls queue carries each "rec" call's user
 * and arguments from server threads back to the test, which reads it with next. Other tests build
 * their own discovery clients, heartbeats, proxies or connections to reach reconnection, deferred
 * resolution, timeouts and the deferred subscription runner's locking.
 */
package com.renvetro.dna.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.q.QConnection;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.BasicServiceCallback;
import com.renvetro.dna.server.func.BaseFunctionHandler;

/** client.Service and DiscoveryClient against Java services started in this JVM. */
class ClientServiceTest {
	/**
	 * Each service's "rec" handler adds the calling user followed by the deep string of its
	 * arguments, for example "bob[1, 2]". Because next waits at most five seconds, a call that
	 * never arrives yields null instead of hanging the test.
	 */
	static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	/**
	 * server is CLIENT_SVC instance c1 and secured is CLIENT_AUTH instance a1; stop shuts both
	 * down after all tests.
	 */
	static com.renvetro.dna.server.Service server, secured;
	/**
	 * The setup's discovery client; later tests reuse it for lookups and to build services from
	 * hand-made heartbeats.
	 */
	static DiscoveryClient dc;
	static Service client;

	/** A service with "echo" (returns its arguments), "rec" (records them) and table "tbl". */
	static com.renvetro.dna.server.Service start(String name, String instance) {
		// Functions and the table are added before s.start(), so the service already offers them
		// when it is discovered.
		com.renvetro.dna.server.Service s = new com.renvetro.dna.server.Service(name, instance);
		// echo returns its argument array unchanged, which is why tests cast exec's result to
		// Object[].
		s.registerFunction(new BaseFunctionHandler("echo", "", "") {
			public Object function(com.renvetro.dna.server.Service service, String f, Object[] args, boolean sync) {
				return args;
			}
		});
		s.registerFunction(new BaseFunctionHandler("rec", "", "") {
			public Object function(com.renvetro.dna.server.Service service, String f, Object[] args, boolean sync) {
				// The user comes from the call's thread-local connection context; tests expect the
				// JVM's user.name by default and "alice" once credentials are registered.
				calls.add(service.getThreadLocalCH().getUser() + Arrays.deepToString(args));
				return null;
			}
		});
		// One int column i with rows 1, 2, 3, so count on "tbl" gives 3 and row 2 of that column
		// holds 3.
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("i", new int[] { 1, 2, 3 });
		s.getContext().put("tbl", t);
		s.start();
		return s;
	}

	@BeforeAll
	static void env() throws Exception {
		// Must run first so the transport and discovery responder exist before any service starts
		// and announces itself.
		TestEnv.start();
		server = start("CLIENT_SVC", "c1");
		secured = start("CLIENT_AUTH", "a1");
		// Only user "alice" with password "secret" is admitted; any other client is rejected,
		// which the credentials test relies on.
		secured.setServiceCallback(new BasicServiceCallback() {
			public boolean clientConnected(com.renvetro.dna.server.Service s, String user, String pwd, String host) {
				return "alice".equals(user) && "secret".equals(pwd);
			}
		});
		dc = new DiscoveryClient();
		// Fails the whole class in setup if c1 is never discovered within the wait.
		client = dc.getServiceWithWait("CLIENT_SVC", 15000, 200);
		assertNotNull(client);
	}

	@AfterAll
	static void stop() {
		server.stop();
		secured.stop();
	}

	@Test
	void discovery() throws Exception {
		// discoverService returns the raw heartbeat; its Port field must equal the port the server
		// actually bound.
		Message hb = dc.discoverService("CLIENT_SVC", "c1");
		assertEquals(server.getPort(), hb.get("Port"));
		assertEquals("JAVA", client.getServiceType());
		// A second lookup by name returns the very instance cached during setup.
		assertSame(client, dc.getService("CLIENT_SVC"));
		assertEquals("c1", dc.getService("CLIENT_SVC", "c1").getInstance());
		// A name no one serves gives null after the short wait rather than an exception.
		assertNull(dc.getServiceWithWait("CLIENT_NONE", 300, 100));
	}

	@Test
	void execInEveryForm() throws Exception {
		// The string form is parsed on the server into a call with 1 and the symbol a; every
		// overload below must echo the same array.
		assertEquals("[1, a]", Arrays.deepToString((Object[]) client.exec("echo[1;`a]")));
		assertEquals("[1]", Arrays.deepToString((Object[]) client.exec("echo", 1)));
		assertEquals("[1, b]", Arrays.deepToString((Object[]) client.exec("echo", 1, "b")));
		assertEquals("[1, b, 2.5]", Arrays.deepToString((Object[]) client.exec("echo", 1, "b", 2.5)));
		assertEquals("[1, b]", Arrays.deepToString((Object[]) client.exec("echo", new Object[] { 1, "b" })));
		// execAsync returns no result, so each call's effect is observed only through its entry in
		// calls.
		client.execAsync("rec", 1);
		client.execAsync("rec", 1, 2);
		client.execAsync("rec", 1, 2, 3);
		client.execAsync("rec", new Object[] { 1, 2, 3, 4 });
		String u = System.getProperty("user.name"); // async calls run on their own threads, in any order
		// Comparing sets ignores arrival order; a lost call makes next return null and the sets
		// differ.
		assertEquals(new java.util.HashSet<String>(Arrays.asList(u + "[1]", u + "[1, 2]", u + "[1, 2, 3]", u + "[1, 2, 3, 4]")),
				new java.util.HashSet<String>(Arrays.asList(next(), next(), next(), next())));
	}

	static String next() throws InterruptedException {
		return calls.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void listsAndTables() throws Exception {
		// .service.pubClients appears too once any connection of the service has closed
		assertTrue(Arrays.asList(client.getTables()).contains("tbl"));
		assertEquals(0, client.getViews().length); // a Java service has no views
		// count and select are listed although the service registered only echo and rec.
		assertTrue(Arrays.asList(client.getFunctions()).containsAll(Arrays.asList("echo", "count", "select")));
		// value returns the raw table data, which the data manager turns into a Table; getInt(0,
		// 2) reads the third row of the only column.
		Table t = client.getDataManager().toTable(client.exec("value[`tbl]"));
		assertEquals(3, t.getSize());
		assertEquals(3, t.getInt(0, 2));
		// The static python.Service helpers reach the same service; count comes back as a long,
		// hence 3L.
		assertEquals(3L, com.renvetro.dna.python.Service.execute(client, "count[`tbl]"));
		assertEquals(3L, com.renvetro.dna.python.Service.execute(client, "count", new Object[] { "tbl" }));
		com.renvetro.dna.python.Service.executeAsync(client, "rec", new Object[] { "py" });
		assertEquals(System.getProperty("user.name") + "[py]", next());
	}

	@Test
	void credentialsComeFromTheAuthenticationManager() throws Exception {
		DiscoveryClient anon = new DiscoveryClient();
		// A fresh discovery client has no credentials for CLIENT_AUTH, so the callback rejects it
		// and exec throws with "Denied connection" in its message.
		Exception e = assertThrows(RuntimeException.class, () -> anon.getServiceWithWait("CLIENT_AUTH", 15000, 200).exec("rec", 1));
		assertTrue(e.getMessage().contains("Denied connection"), e.getMessage());
		DiscoveryClient alice = new DiscoveryClient();
		// Credentials registered under the service name are sent on connect; the "alice[2]" entry
		// proves the server saw that user.
		alice.getAuthenticationManager().registerCredentials("CLIENT_AUTH", "alice", "secret");
		alice.getServiceWithWait("CLIENT_AUTH", 15000, 200).exec("rec", 2);
		assertEquals("alice[2]", next());
	}

	@Test
	void reconnectStrategies() throws Exception {
		// Binding port 0 and closing the socket gives a port that is very likely unused, so
		// connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A hand-built heartbeat, with the fields a discovered one carries, for a dead instance
		// named "gone".
		Message gone = TestEnv.start().newMessage();
		gone.add("Service", "CLIENT_SVC");
		gone.add("Instance", "gone");
		gone.add("Host", "127.0.0.1");
		gone.add("Port", closed.getLocalPort());
		gone.add("Type", "JAVA");
		for (Service.ReconnectStrategy s : Service.ReconnectStrategy.values()) {
			// A new Service per strategy, so one strategy's connection state cannot carry into the
			// next.
			Service svc = dc.createService(gone, "CLIENT_SVC", "gone", false);
			svc.setReconnectStrategy(s);
			if (s == Service.ReconnectStrategy.SameInstanceAlways) {
				assertThrows(RuntimeException.class, svc::connect); // only the dead instance is tried
			} else {
				svc.connect(); // the dead instance fails, discovery then finds c1
				assertTrue(svc.isConnected(), s.name());
				assertEquals("c1", svc.getInstance());
			}
		}
	}

	@Test
	void deferredProxyResolvesOnceTheServiceExists() throws Exception {
		// Passing true returns an unconnected proxy even though nothing named CLIENT_LATER exists
		// yet.
		Service proxy = dc.getService("CLIENT_LATER", true);
		assertFalse(proxy.isConnected());
		assertThrows(RuntimeException.class, () -> proxy.exec("count[`tbl]"));
		com.renvetro.dna.server.Service later = start("CLIENT_LATER", "l1");
		try {
			Object n = null;
			// Retries every 500 ms for up to 20 s, since the new service must be announced and
			// discovered first; n stays null until a call succeeds.
			for (long end = System.currentTimeMillis() + 20000; n == null && System.currentTimeMillis() < end;) {
				try {
					n = proxy.exec("count[`tbl]");
				} catch (RuntimeException notYet) {
					Thread.sleep(500);
				}
			}
			assertEquals(3L, n);
			later.stop();
			assertThrows(Exception.class, () -> proxy.exec("count[`tbl]")); // a stopped service answers no more
		} finally {
			// Also stops the service when an assertion above fails.
			later.stop();
		}
	}

	@Test
	void waitForUpdateReturnsWhenNothingArrivesInTime() throws Exception {
		// Connects straight to the server's port, bypassing discovery.
		QConnection q = new QConnection("127.0.0.1", server.getPort());
		q.connect();
		try {
			// With nothing published, waitForUpdate(300) must return null soon after its timeout;
			// the preemptive 5-second limit fails the test if it blocks.
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> q.waitForUpdate(300)));
			// The connection still answers afterwards and reports a timeout of 0, so the 300 is
			// not kept.
			assertEquals(3L, q.exec("count[`tbl]")); // the link still works, without the short timeout
			assertEquals(0, q.getTimeout());
		} finally {
			q.close();
		}
	}

	@Test
	void failedServiceCreationIsRetried() throws Exception {
		Message noUrl = TestEnv.start().newMessage(); // an HTTP heartbeat without its URL
		noUrl.add("Service", "CLIENT_SVC");
		noUrl.add("Host", "127.0.0.1");
		noUrl.add("Port", 1);
		noUrl.add("Type", "HTTP");
		// Each lookup takes the next heartbeat: first the URL-less HTTP one, then the real c1 one.
		Iterator<Message> hbs = Arrays.asList(noUrl, dc.discoverService("CLIENT_SVC", "c1")).iterator();
		DiscoveryClient disco = new DiscoveryClient() {
			public Message discoverService(String service, String instance) {
				return hbs.next();
			}
		};
		DeferredServiceProxy proxy = new DeferredServiceProxy(new ServiceFactory(disco), disco, "CLIENT_SVC", "c1");
		// The first heartbeat yields no service, so resolve returns null; exec then succeeds only
		// by fetching the second.
		assertNull(proxy.resolve());
		assertEquals(3L, proxy.exec("count[`tbl]"));
	}

	/** The deferred runner's own thread is inside resolve when another call resolves too. */
	@Test
	void deferredRunnerSubscribesOnceAndNeverAfterStop() throws Exception {
		// Once with the user thread calling stop, once with it calling addFilter.
		for (boolean stop : new boolean[] { true, false }) {
			AtomicInteger subscribed = new AtomicInteger(), stopped = new AtomicInteger();
			// Stands in for the subscription: counts stop calls and returns null for every other
			// method.
			SubscriptionRunner sub = (SubscriptionRunner) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { SubscriptionRunner.class }, (p, m, a) -> m.getName().equals("stop") ? stopped.incrementAndGet() : null);
			// Its subscribe counts each call and always returns sub, since incrementAndGet() is
			// positive.
			Service found = (Service) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Service.class },
					(p, m, a) -> m.getName().equals("subscribe") && subscribed.incrementAndGet() > 0 ? sub : null);
			// inside signals that the runner's thread has reached getService; release holds it
			// there until the user thread is waiting.
			CountDownLatch inside = new CountDownLatch(1);
			Semaphore release = new Semaphore(0);
			Message hb = TestEnv.start().newMessage();
			DiscoveryClient disco = new DiscoveryClient() {
				public Message discoverService(String service, String instance) {
					return hb;
				}
			};
			ServiceFactory factory = new ServiceFactory(disco) {
				public Service getService(Message m, String name, String instance, boolean deferred) {
					if (inside.getCount() > 0) { // the first lookup, the runner's thread, waits
						inside.countDown();
						release.acquireUninterruptibly();
					}
					return found;
				}
			};
			// Constructing the runner starts its thread, which resolves the proxy and blocks in
			// the factory above.
			DeferredSubscriptionRunner runner = new DeferredSubscriptionRunner(new DeferredServiceProxy(factory, disco, "LATER", null),
					new SubscriptionCallbackAdapter(), "t");
			Thread background = runner.thread;
			assertTrue(inside.await(5, TimeUnit.SECONDS));
			Thread user = new Thread(() -> {
				if (stop)
					runner.stop();
				else
					runner.addFilter("f");
			});
			user.start();
			// Waits until the user thread is blocked on a monitor, has finished or 5 s pass, then
			// lets the runner's thread continue.
			for (long end = System.currentTimeMillis() + 5000; user.getState() != Thread.State.BLOCKED
					&& user.isAlive() && System.currentTimeMillis() < end;)
				Thread.sleep(10);
			release.release();
			user.join(5000);
			background.join(5000);
			// Across both threads subscribe ran exactly once; the subscription's stop ran once
			// only when the runner was stopped.
			assertEquals(1, subscribed.get(), "stop " + stop);
			assertEquals(stop ? 1 : 0, stopped.get(), "stop " + stop);
		}
	}
}
