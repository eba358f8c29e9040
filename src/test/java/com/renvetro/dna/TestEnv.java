package com.renvetro.dna;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseIndexTable;

import java.util.Properties;

import stubs.Broker;
import stubs.DiscoveryServer;

/**
 * One broker on a free port, an RV transport "testRV" (ENV "test") made the default transport, and
 * the discovery stand-in serving it; started once per test JVM and shared by the tests that need
 * services to be discovered.
 */
public final class TestEnv {
	public static final String ENV = "test";
	public static final String TRANSPORT = "testRV";
	private static Broker broker;

	private TestEnv() {
	}

	public static synchronized Transport start() throws Exception {
		if (broker == null) {
			broker = Broker.start(0);
			Properties props = new Properties();
			props.put("id", TRANSPORT);
			props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			props.put("daemon", "tcp:" + broker.getPort());
			props.put("ENV", ENV);
			Transport t = TransportFactory.getInstance().getTransport(props);
			new DiscoveryServer().serve(t);
		}
		TransportFactory.getInstance().setDefaultTransportID(TRANSPORT);
		return TransportFactory.getInstance().getTransport(TRANSPORT);
	}

	/** A one-column table (id) holding the given ids. */
	public static BaseIndexTable rows(int... ids) {
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("id", new int[0]);
		for (int id : ids)
			t.set(0, t.appendNewRow(), id);
		t.commit();
		return t;
	}

	public static int brokerPort() {
		return broker.getPort();
	}
}
