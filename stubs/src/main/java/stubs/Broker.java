// Stand-in for the TIBCO Rendezvous daemon (rvd) and the TIBCO EMS server: embedded Apache ActiveMQ brokers
// on loopback, one per port and each a separate broker, so RV and EMS traffic stay apart like separate
// servers. Non-persistent, no JMX.
// Run: java stubs.Broker [port ...]  (default ports 7500 for RV, 7053 and 7031 for EMS); runs until killed.
// Tests call Broker.start(0) for one broker on a free port and stop() it.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

public class Broker {
	private static final Logger logger = Logger.getLogger(Broker.class.getName());
	private static final AtomicInteger count = new AtomicInteger();

	private final BrokerService service;
	private final int port;

	private Broker(BrokerService service, int port) {
		this.service = service;
		this.port = port;
	}

	/** Starts a broker on 127.0.0.1:port (0 picks a free port) in this process. */
	public static Broker start(int port) throws Exception {
		BrokerService service = new BrokerService();
		String name = "stub" + port + "-" + count.incrementAndGet();
		service.setBrokerName(name);
		service.setPersistent(false);
		service.setUseJmx(false);
		service.setSchedulerSupport(false);
		service.setUseShutdownHook(false);
		service.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "stubs-broker-" + name));
		TransportConnector connector = service.addConnector("tcp://127.0.0.1:" + port);
		service.start();
		service.waitUntilStarted();
		return new Broker(service, connector.getConnectUri().getPort());
	}

	public int getPort() {
		return port;
	}

	public void stop() throws Exception {
		service.stop();
		service.waitUntilStopped();
	}

	public static void main(String[] args) throws Exception {
		String[] ports = args.length > 0 ? args : new String[] { "7500", "7053", "7031" };
		List<Broker> brokers = new ArrayList<Broker>();
		for (String port : ports) {
			Broker broker = start(Integer.parseInt(port));
			brokers.add(broker);
			logger.info("Broker listening on tcp://127.0.0.1:" + broker.getPort());
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (Broker broker : brokers) {
				try {
					broker.stop();
				} catch (Exception e) {
					logger.warning("Stopping broker on port " + broker.getPort() + ": " + e);
				}
			}
		}));
		Thread.currentThread().join();
	}
}
