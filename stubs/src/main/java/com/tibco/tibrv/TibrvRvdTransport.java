// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvRvdTransport: a transport through a Rendezvous daemon.
// Here the daemon is an Apache ActiveMQ broker (run stubs.Broker): daemon "tcp:[host:]port" selects the
// broker tcp://host:port; host defaults to 127.0.0.1, a null or empty daemon means port 7500.
// Setting: -Dtibrv.host=HOST replaces the host of every daemon (e.g. -Dtibrv.host=127.0.0.1 lets a program
// that names a remote daemon run against the broker on this machine).
// Service and network are accepted but not used; separate daemons (brokers) keep traffic apart.
package com.tibco.tibrv;

public class TibrvRvdTransport extends TibrvTransport {

	public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
		super(brokerUrl(daemon));
	}

	static String brokerUrl(String daemon) throws TibrvException {
		String spec = daemon == null ? "" : daemon.trim();
		if (spec.regionMatches(true, 0, "tcp:", 0, 4)) {
			spec = spec.substring(4);
		}
		String host = "127.0.0.1";
		String port = spec.isEmpty() ? "7500" : spec;
		int colon = spec.lastIndexOf(':');
		if (colon >= 0) {
			host = colon > 0 ? spec.substring(0, colon) : host;
			port = spec.substring(colon + 1);
		}
		if (!port.matches("\\d{1,5}")) {
			throw new TibrvException("Bad daemon: " + daemon);
		}
		return "tcp://" + System.getProperty("tibrv.host", host) + ":" + port;
	}
}
