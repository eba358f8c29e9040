/*
 * Runs the same scenario, request/reply, a timed-out request, a wildcard subscription and typed
 * fields with a nested message, over both the RV and the EMS transport against one in-process
 * broker. transport builds each transport from key/value pairs through TransportFactory, and
 * exercise drives a server/client pair with listeners it registers. Further tests cover nested
 * message counts, EMS resubscription after a failed replay, dispatcher threads meeting a failed
 * queue, and an HTTP transport whose server replies with an error.
 */
package com.renvetro.dna.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Topic;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.client.http.HTTPConstants;
import com.renvetro.dna.client.http.HTTPUtils;
import com.renvetro.dna.comm.ems.TibcoEMSMessageConsumerDispatcher;
import com.renvetro.dna.comm.ems.TibcoEMSTransport;
import com.renvetro.dna.comm.rv.TibcoRVQueueDispatcher;
import com.renvetro.dna.util.dnac;
import com.sun.net.httpserver.HttpServer;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

import stubs.Broker;

/**
 * Request/reply, a request timing out, a wildcard subscription and typed fields plus a nested message,
 * through the RV and the EMS transport against an in-process broker.
 */
class TransportTest {
	/**
	 * Started on a free port before the tests and shared by the RV and EMS cases and the replay
	 * test.
	 */
	static Broker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = Broker.start(0);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	void rendezvous() throws Exception {
		String daemon = "tcp:" + broker.getPort();
		String cls = "com.renvetro.dna.comm.rv.TibcoRVTransport";
		exercise(transport("id", "rv-server", "className", cls, "daemon", daemon),
				transport("id", "rv-client", "className", cls, "daemon", daemon), "test.rv");
	}

	@Test
	void ems() throws Exception {
		String provider = "tibjmsnaming://127.0.0.1:" + broker.getPort();
		String cls = "com.renvetro.dna.comm.ems.TibcoEMSTransport";
		exercise(transport("id", "ems-server", "className", cls, "provider", provider, "connectionFactory",
				"TopicConnectionFactory", "username", "u", "password", "p"),
				transport("id", "ems-client", "className", cls, "provider", provider, "connectionFactory",
						"TopicConnectionFactory", "username", "u", "password", "p"), "test.ems");
	}

	/**
	 * Every transport gets ENV "test"; keyValues must come in pairs, or keyValues[i + 1] overruns.
	 */
	private static Transport transport(String... keyValues) {
		Properties props = new Properties();
		props.put("ENV", "test");
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put(keyValues[i], keyValues[i + 1]);
		}
		return TransportFactory.instance.getTransport(props);
	}

	// Two transports, since an EMS transport holds its lock while it waits for a reply.
	private static void exercise(Transport server, Transport client, String root) throws Exception {
		// The wildcard listener stores clones of what it receives, which the test later polls with
		// a 5-second limit.
		LinkedBlockingQueue<Message> published = new LinkedBlockingQueue<Message>();
		server.addListener(root + ".req", (t, topic, m) -> {
			Message reply = t.newMessage();
			reply.add("echo", m.get("q"));
			t.sendReply(reply, m);
		});
		// ">" matches any remaining levels, so "pub.a.b" is delivered here.
		server.addListener(root + ".pub.>", (t, topic, m) -> published.add(m.cloneMessage()));
		server.addListener(root + ".slow", (t, topic, m) -> {
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
			}
			t.sendReply(t.newMessage(), m);
		});

		Message request = client.newMessage();
		request.add("q", "ping");
		// The reply copies the request's q field into echo.
		assertEquals("ping", client.sendRequest(root + ".req", request, 5).get("echo"));
		// the late reply to a timed-out request is not the answer to the next one
		assertNull(client.sendRequest(root + ".slow", client.newMessage(), 0.2f));
		// The slow handler replies after 600 ms, and this sleep lets that late reply arrive before
		// the next request.
		Thread.sleep(1000);
		// With no listener on this subject the request yields null at its timeout.
		assertNull(client.sendRequest(root + ".nobody", client.newMessage(), 0.3f));

		Message sent = fill(client.newMessage());
		// The nested message is built separately, to check it survives sending alongside the
		// parent's own fields.
		sent.addMessage(fill(new SimpleMessage()));
		assertTrue(client.send(root + ".pub.a.b", sent));
		Message got = published.poll(5, TimeUnit.SECONDS);
		assertFields(got);
		assertEquals(1, got.getNumMessages());
		assertFields(got.getMessage(0));
		// A received message still accepts further nested messages.
		got.addMessage(new SimpleMessage());
		assertEquals(2, got.getNumMessages());
	}

	@Test
	void addedMessagesCountBeforeSending() {
		Message m = new SimpleMessage(), child = new SimpleMessage();
		m.addMessage(child);
		assertEquals(1, m.getNumMessages());
		assertSame(child, m.getMessage(0));
	}

	/**
	 * After a second connection loss the transport must still deliver to a listener whose
	 * re-subscription failed once.
	 */
	@Test
	void emsSubscriptionSurvivesFailedReplay() throws Exception {
		AtomicBoolean fail = new AtomicBoolean();
		TibcoEMSTransport t = new TibcoEMSTransport() {
			protected Topic getDestination(String topic) {
				// getAndSet makes exactly one destination lookup fail after fail is set.
				return fail.getAndSet(false) ? null : super.getDestination(topic);
			}
		};
		Properties props = new Properties();
		props.put("provider", "tibjmsnaming://127.0.0.1:" + broker.getPort());
		props.put("connectionFactory", "TopicConnectionFactory");
		props.put("username", "u");
		props.put("password", "p");
		t.initialize(props);
		LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		t.addListener("test.replay", (x, topic, m) -> got.add(m.get("n")));
		fail.set(true);
		t.onException(new JMSException("lost"));
		t.newMessage(); // reconnects, and re-creating the subscription fails
		t.onException(new JMSException("lost again"));
		Message m = t.newMessage();
		m.add("n", 7);
		assertTrue(t.send("test.replay", m));
		assertEquals(7, got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void dispatcherStopsOnFailedQueue() throws Exception {
		// calls counts dispatch attempts on both dispatchers, and daemon records the kind of
		// thread they ran on.
		AtomicInteger calls = new AtomicInteger();
		AtomicBoolean daemon = new AtomicBoolean();
		TibrvQueue failed = new TibrvQueue() {
			public void dispatch() throws TibrvException {
				daemon.set(Thread.currentThread().isDaemon());
				calls.incrementAndGet();
				throw new TibrvException("queue destroyed");
			}
		};
		new TibcoEMSMessageConsumerDispatcher(failed);
		Thread.sleep(300);
		// The EMS dispatcher called dispatch once, on a daemon thread, and stopped when it threw.
		assertEquals(1, calls.get());
		assertTrue(daemon.get());
		new TibcoRVQueueDispatcher(failed);
		Thread.sleep(300);
		// The RV dispatcher likewise made exactly one attempt.
		assertEquals(2, calls.get());
	}

	@Test
	void httpErrorReplyIsNoAnswer() throws Exception {
		dnac coder = new dnac();
		// body is a one-slot array so the handler lambda can be given different bytes later.
		byte[][] body = { HTTPUtils.toByteArray(HTTPConstants.Replies.ERROR, coder, "boom") };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			// The session header is echoed back from the request.
			x.getResponseHeaders().add(HTTPConstants.SESSION_ID, x.getRequestHeaders().getFirst(HTTPConstants.SESSION_ID));
			x.sendResponseHeaders(200, body[0].length);
			x.getResponseBody().write(body[0]);
			x.close();
		});
		server.start();
		try {
			Transport t = transport("id", "http-err", "className", "com.renvetro.dna.comm.http.HTTPTransport",
					"provider", "http://127.0.0.1:" + server.getAddress().getPort());
			// An error reply counts as no answer: the request returns null and send returns false.
			assertNull(t.sendRequest("citi.dna.test.discovery.gs", t.newMessage(), 1));
			assertFalse(t.send("citi.dna.test.discovery.hb", t.newMessage()));
			// Bytes that are not a valid reply also give null.
			body[0] = new byte[] { 1, 2, 3 };
			assertNull(t.sendRequest("citi.dna.test.discovery.gs", t.newMessage(), 1));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * One field of each type sent: string, int, long beyond 32 bits, double, boolean and byte
	 * array.
	 */
	private static Message fill(Message m) {
		m.add("s", "text");
		m.add("i", 42);
		m.add("l", 1L << 40);
		m.add("d", 2.5);
		m.add("z", true);
		m.add("b", new byte[] { 1, 2, 3 });
		return m;
	}

	private static void assertFields(Message m) {
		assertEquals("text", m.get("s"));
		assertEquals(42, m.get("i"));
		assertEquals(1L << 40, m.get("l"));
		assertEquals(2.5, m.get("d"));
		assertEquals(true, m.get("z"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) m.get("b"));
	}
}
