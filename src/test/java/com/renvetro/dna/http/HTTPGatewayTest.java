/*
 * Stands up a Java service, an HTTPServer gateway on a free local port and an HTTPTransport
 * pointing at it, then drives the gateway through a normal client and with raw HTTP. The client
 * path covers discovery, synchronous and asynchronous exec, subscriptions with recovery and
 * published updates, and cleanup on disconnect. The raw path covers plain GETs, session heartbeat
 * expiry, the end of a connection and malformed bodies. The system properties are set in start()
 * before the gateway and transport are built.
 */
package com.renvetro.dna.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renvetro.dna.TestEnv;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.client.http.HTTPConstants;
import com.renvetro.dna.client.http.HTTPService;
import com.renvetro.dna.client.http.HTTPUtils;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.server.func.PubSub;
import com.renvetro.dna.server.http.DefaultSessionHandler;
import com.renvetro.dna.server.http.HTTPServer;
import com.renvetro.dna.server.http.SynchronousCallbackAdapter;
import com.renvetro.dna.util.dnac;

/** A Java service behind an in-process HTTP gateway, reached by a client whose transport is HTTPTransport. */
class HTTPGatewayTest {
	static final String SVC = "HTTP6_SVC", GW = "HTTP6_GW", HTTP = "http6";
	/**
	 * Each echo call adds its argument here, so tests see what reached the server, including
	 * asynchronous calls whose result the client never reads.
	 */
	static final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
	static com.renvetro.dna.server.Service server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.start();
		System.setProperty(HTTPConstants.PROP_DNA_TRANSPORT_ID, TestEnv.TRANSPORT);
		System.setProperty(DefaultSessionHandler.PROP_EXEC_SERVICE, GW);
		// A short subscription poll interval keeps update delivery quick enough for the ten-second
		// waits below.
		System.setProperty(SynchronousCallbackAdapter.PROP_HTTP_SUB_POLL_INTERVAL, "50");
		server = new com.renvetro.dna.server.Service(SVC, "i1");
		server.registerFunction(new BaseFunctionHandler("echo", "records and returns its argument", "echo[x]") {
			public Object function(com.renvetro.dna.server.Service s, String f, Object[] args, boolean r) {
				calls.add(args[0]);
				return args[0];
			}
		});
		// trades starts with two rows, which the first test's recovery reports.
		server.getContext().put("trades", TestEnv.rows(1, 2));
		server.start();
		int port;
		// Binding port 0 picks a free port, released at once so the gateway can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		Thread t = new Thread(new HTTPServer(url, port, GW, "g1")::start);
		t.setDaemon(true);
		t.start();
		// Retries every 100 ms, about ten seconds in all, until the gateway accepts a TCP
		// connection, then rethrows the last failure.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		Properties p = new Properties();
		p.put("id", HTTP);
		p.put("className", "com.renvetro.dna.comm.http.HTTPTransport");
		p.put("provider", url);
		p.put("ENV", TestEnv.ENV);
		// With the provider set to the gateway URL, DiscoveryClient(HTTP) finds services through
		// the gateway.
		TransportFactory.getInstance().getTransport(p);
	}

	@Test
	void discoverExecSubscribeDisconnect() throws Exception {
		Service s = new DiscoveryClient(HTTP).getServiceWithWait(SVC, 15000, 200);
		assertTrue(s instanceof HTTPService, "DISCOVER answer is marked Type=HTTP");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// The timestamp must survive the round trip through the HTTP encoding and come back equal.
		assertEquals(ts, s.exec("echo", ts));
		assertEquals(ts, calls.poll(5, TimeUnit.SECONDS));
		s.execAsync("echo", "async");
		assertEquals("async", calls.poll(5, TimeUnit.SECONDS));

		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// Recovery runs value with argument trades and reports the two existing rows; the
		// published row then arrives as an upd of one row.
		SubscriptionRunner runner = s.subscribe(new SubscriptionCallbackAdapter("value", new Object[] { "trades" }, null, null) {
			public void recover(Service x, String table, Object data) {
				events.add("recover:" + table + ":" + x.getDataManager().toTable(data).getSize());
			}
			public void update(Service x, String func, String table, Object data) {
				events.add(func + ":" + table + ":" + x.getDataManager().toTable(data).getSize());
			}
		}, "trades");
		assertEquals("recover:trades:2", events.poll(10, TimeUnit.SECONDS));
		PubSub.dna_publish(server, "trades", TestEnv.rows(3));
		assertEquals("upd:trades:1", events.poll(10, TimeUnit.SECONDS));

		runner.stop(); // closes the connection: DISCONNECT ends the gateway session and its subscription
		assertFalse(s.isConnected());
		Table subs = (Table) server.getContext().get(PubSub.SERVICE_PUB_CLIENTS);
		// Removing the subscription on the server is asynchronous, so wait up to five seconds for
		// the publisher's client table to empty.
		for (int i = 0; i < 50 && subs.getSize() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, subs.getSize());
	}

	@Test
	void subscribeWithoutRecoveryQueryGetsUpdates() throws Exception {
		Service s = new DiscoveryClient(HTTP).getServiceWithWait(SVC, 15000, 200);
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// With no recovery query the callback still gets a recover call for quotes before any
		// update.
		SubscriptionRunner runner = s.subscribe(new SubscriptionCallbackAdapter() {
			public void recover(Service x, String table, Object data) {
				events.add("recover:" + table);
			}
			public void update(Service x, String func, String table, Object data) {
				events.add(func + ":" + table);
			}
			public void error(Service x, String table, String error) {
				events.add("error:" + error);
			}
		}, "quotes");
		assertEquals("recover:quotes", events.poll(10, TimeUnit.SECONDS));
		PubSub.dna_publish(server, "quotes", TestEnv.rows(3));
		assertEquals("upd:quotes", events.poll(10, TimeUnit.SECONDS));
		runner.stop();
	}

	@Test
	void heartbeatThroughGatewayIsDiscovered() throws Exception {
		// The heartbeat goes out over the HTTP transport, yet discovery on the plain transport
		// must find it, so it passes through the gateway.
		com.renvetro.dna.server.Service hb = new com.renvetro.dna.server.Service("HTTP6_HB", "h1", HTTP);
		hb.start();
		try {
			assertNotNull(new DiscoveryClient(TestEnv.TRANSPORT).getServiceWithWait("HTTP6_HB", 15000, 200));
		} finally {
			hb.stop();
		}
	}

	@Test
	void plainRequestGetsEmptyOk() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A request without a session header or body gets 200 and an empty body.
		assertEquals(200, c.getResponseCode());
		assertEquals(0, c.getInputStream().readAllBytes().length);
	}

	/**
	 * Sends one encoded request under the given session header and decodes the reply, reading the
	 * error stream when the status is not 200.
	 */
	static Object post(String session, HTTPConstants.Requests type, Object... params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty(HTTPConstants.SESSION_ID, session);
		c.setReadTimeout(10000);
		c.setDoOutput(true);
		c.getOutputStream().write(HTTPUtils.toByteArray(type, new dnac(), params));
		byte[] body = (c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		return HTTPUtils.responseObjectFromByteArray(body, new dnac());
	}

	@Test
	void sessionWithoutHeartbeatsIsClosed() throws Exception {
		// A heartbeat interval of 1 with a timeout count of 2 makes this session expire quickly;
		// the properties are cleared right after connecting, so the session keeps the values it
		// was created with.
		System.setProperty(DefaultSessionHandler.PROP_HB_INTERVAL, "1");
		System.setProperty(DefaultSessionHandler.PROP_HB_TIMEOUT_COUNT, "2");
		try {
			assertTrue(((String) post("http6-quiet", HTTPConstants.Requests.CONNECT, SVC, "i1", "", "")).startsWith("Connected"));
		} finally {
			System.clearProperty(DefaultSessionHandler.PROP_HB_INTERVAL);
			System.clearProperty(DefaultSessionHandler.PROP_HB_TIMEOUT_COUNT);
		}
		// The wait outlasts the allowed missed heartbeats, after which the session is gone and
		// exec on it fails.
		Thread.sleep(3500);
		Exception e = assertThrows(IllegalStateException.class, () -> post("http6-quiet", HTTPConstants.Requests.EXEC, "tables[]"));
		assertTrue(e.getMessage().contains("null or unconnected"), e.getMessage());
	}

	@Test
	void connectionEndsWhenTheClientStopsSending() throws Exception {
		String client;
		try (Socket s = new Socket("127.0.0.1", new URL(url).getPort())) {
			// The gateway's thread for a connection has a name ending in the client address, so
			// the local port picks out this socket's thread.
			client = "[/127.0.0.1:" + s.getLocalPort() + "]";
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
			s.shutdownOutput();
			// ends only when the gateway closes its side, else times out
			assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 200"));
		}
		// Waits up to five seconds for that thread to end.
		for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith(client)); i++)
			Thread.sleep(100);
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith(client)), client);
	}

	@Test
	void malformedRequestGetsError() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty(HTTPConstants.SESSION_ID, "http6-bad");
		c.setDoOutput(true);
		// Three bytes that do not decode as a request get 400, and the error body still decodes
		// into a server error message.
		c.getOutputStream().write(new byte[] { 1, 2, 3 });
		assertEquals(400, c.getResponseCode());
		byte[] body = c.getErrorStream().readAllBytes();
		Exception e = assertThrows(IllegalStateException.class, () -> HTTPUtils.responseArrayFromByteArray(body, new dnac()));
		assertTrue(e.getMessage().startsWith("Server returned error message: Exception processing request"), e.getMessage());
	}
}
