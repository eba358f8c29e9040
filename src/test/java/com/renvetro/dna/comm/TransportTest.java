package com.renvetro.dna.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Broker;

/**
 * Request/reply, a request timing out, a wildcard subscription and typed fields plus a nested message,
 * through the RV and the EMS transport against an in-process broker.
 */
class TransportTest {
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
		LinkedBlockingQueue<Message> published = new LinkedBlockingQueue<Message>();
		server.addListener(root + ".req", (t, topic, m) -> {
			Message reply = t.newMessage();
			reply.add("echo", m.get("q"));
			t.sendReply(reply, m);
		});
		server.addListener(root + ".pub.>", (t, topic, m) -> published.add(m.cloneMessage()));

		Message request = client.newMessage();
		request.add("q", "ping");
		assertEquals("ping", client.sendRequest(root + ".req", request, 5).get("echo"));
		assertNull(client.sendRequest(root + ".nobody", client.newMessage(), 0.3f));

		Message sent = fill(client.newMessage());
		sent.addMessage(fill(new SimpleMessage()));
		assertTrue(client.send(root + ".pub.a.b", sent));
		Message got = published.poll(5, TimeUnit.SECONDS);
		assertFields(got);
		assertEquals(1, got.getNumMessages());
		assertFields(got.getMessage(0));
	}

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
