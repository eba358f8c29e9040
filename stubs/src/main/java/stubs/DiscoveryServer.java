/*
 * Stand-in for the discovery server, which this project does not hold. It listens on
 * citi.dna.<ENV>.discovery.hb on every transport of the configured environments, keeps the
 * latest heartbeat per Service[:Instance], and answers requests on citi.dna.<ENV>.discovery.gs
 * with the matching active heartbeat through the transport's sendReply; no reply when none
 * matches. Heartbeats from all transports share one table, so a service heartbeating on one
 * transport is found from another.
 *
 * Usage: java -Ddnatransports.cfg=config/dnatransports.cfg stubs.DiscoveryServer [env,...]  (default dev1)
 */
package stubs;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class DiscoveryServer {
	private static Logger logger = Logger.getLogger(DiscoveryServer.class.getName());

	/** A heartbeat older than this many of its own intervals no longer counts as active. */
	private static final int MISSED_BEATS = 3;

	private static class Entry {
		final Message hb;
		final long received = System.currentTimeMillis();
		Entry(Message hb) { this.hb = hb; }
		boolean isActive() {
			Object active = hb.get("Active"), interval = hb.get("Interval");
			double seconds = interval instanceof Number ? Math.max(((Number) interval).doubleValue(), 1) : 10;
			return Boolean.TRUE.equals(active) && System.currentTimeMillis() - received <= MISSED_BEATS * seconds * 1000;
		}
	}

	private final Map<String, Entry> heartbeats = new ConcurrentHashMap<String, Entry>();

	/** Serves discovery on the given transport, for the environment in its ENV property. */
	public void serve(Transport transport) {
		String env = transport.getProperty("ENV", null);
		transport.addListener(DiscoveryClient.getTopicName(env, "hb"), new MessageListener() {
			public void onMessage(Transport t, String topic, Message message) {
				// the transport hands the same message wrapper to the next message, so a copy is kept
				heartbeats.put(key(message.get("Service"), message.get("Instance")), new Entry(copy(t, message)));
			}
		});
		transport.addListener(DiscoveryClient.getTopicName(env, "gs"), new MessageListener() {
			public void onMessage(Transport t, String topic, Message request) {
				Message hb = find(request.get("Service"), request.get("Instance"));
				if (hb != null) {
					t.sendReply(copy(t, hb), request);
				}
			}
		});
		logger.info("Serving discovery for env " + env);
	}

	/** The latest active heartbeat of the service (and instance, when one is asked for). */
	Message find(Object service, Object instance) {
		if (instance != null && !"".equals(instance)) {
			Entry e = heartbeats.get(key(service, instance));
			return e != null && e.isActive() ? e.hb : null;
		}
		Entry latest = null;
		for (Entry e : heartbeats.values()) {
			if (e.isActive() && service != null && service.equals(e.hb.get("Service"))
					&& (latest == null || e.received > latest.received)) {
				latest = e;
			}
		}
		return latest == null ? null : latest.hb;
	}

	private static String key(Object service, Object instance) {
		return instance == null || "".equals(instance) ? String.valueOf(service) : service + ":" + instance;
	}

	/** Heartbeats may come from another transport, so the reply is rebuilt as this transport's message. */
	private static Message copy(Transport t, Message hb) {
		Message reply = t.newMessage();
		for (int i = 0; i < hb.getNumFields(); i++) {
			reply.add(hb.getName(i), hb.getValue(i));
		}
		return reply;
	}

	public static void main(String[] args) throws Exception {
		String envs = args.length > 0 ? args[0] : "dev1";
		ConfigManager.getInstance().loadConfig();
		ConfigManager.getInstance().initTransports(envs);
		DiscoveryServer server = new DiscoveryServer();
		for (String env : envs.split(",")) {
			for (String id : ConfigManager.getInstance().getTransportsByenv(env)) {
				server.serve(TransportFactory.getInstance().getTransport(id));
			}
		}
		Thread.currentThread().join();
	}
}
