// Stand-in for TIBCO EMS com.tibco.tibjms.TibjmsConnectionFactory: an Apache ActiveMQ connection factory
// (run stubs.Broker for the server). Each server URL of the comma-separated list ("tcp://host:port", or
// "host:port", any scheme) becomes tcp://host:port; several URLs (a fault-tolerant pair), or any of the
// (re)connect attempt settings, make ActiveMQ's failover:(...) URL.
// Setting: -Dtibjms.host=HOST replaces the host of every URL (e.g. -Dtibjms.host=127.0.0.1 lets a program
// that names a remote EMS server run against the broker on this machine).
// The attempt settings map onto failover options: connAttemptCount -> startupMaxReconnectAttempts,
// reconnAttemptCount -> maxReconnectAttempts (EMS defaults 2 and 4), reconnAttemptDelay (else
// connAttemptDelay, else 500 ms) -> initialReconnectDelay without back-off, and connAttemptTimeout (else
// reconnAttemptTimeout) -> the tcp connectionTimeout of every URL; ActiveMQ has one knob for both.
package com.tibco.tibjms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.thread.TaskRunnerFactory;
import org.apache.activemq.transport.TransportListener;

public class TibjmsConnectionFactory extends ActiveMQConnectionFactory {
	private static final int UNSET = Integer.MIN_VALUE;

	private final List<String> servers;
	private int connAttemptCount = UNSET, connAttemptDelay = UNSET, connAttemptTimeout = UNSET;
	private int reconnAttemptCount = UNSET, reconnAttemptDelay = UNSET, reconnAttemptTimeout = UNSET;

	public TibjmsConnectionFactory(String serverUrl) {
		servers = new ArrayList<String>();
		for (String url : serverUrl.split(",")) {
			String hostPort = url.trim().replaceFirst("^[A-Za-z]+://", "");
			int colon = hostPort.lastIndexOf(':');
			String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
			String port = colon < 0 ? "7222" : hostPort.substring(colon + 1);
			servers.add("tcp://" + System.getProperty("tibjms.host", host.isEmpty() ? "127.0.0.1" : host) + ":" + port
					+ "?daemon=true");
		}
		// daemon threads, so a program ends when its own threads do, as with the native client
		setSessionTaskRunner(new TaskRunnerFactory("ActiveMQ Session Task", Thread.NORM_PRIORITY, true, 1000, false));
		rebuildUrl();
	}

	public void setConnAttemptCount(int value) {
		connAttemptCount = value;
		rebuildUrl();
	}

	public void setConnAttemptDelay(int value) {
		connAttemptDelay = value;
		rebuildUrl();
	}

	public void setConnAttemptTimeout(int value) {
		connAttemptTimeout = value;
		rebuildUrl();
	}

	public void setReconnAttemptCount(int value) {
		reconnAttemptCount = value;
		rebuildUrl();
	}

	public void setReconnAttemptDelay(int value) {
		reconnAttemptDelay = value;
		rebuildUrl();
	}

	public void setReconnAttemptTimeout(int value) {
		reconnAttemptTimeout = value;
		rebuildUrl();
	}

	private static int pick(int first, int second, int fallback) {
		return first != UNSET ? first : second != UNSET ? second : fallback;
	}

	private void rebuildUrl() {
		int timeout = pick(connAttemptTimeout, reconnAttemptTimeout, UNSET);
		List<String> urls = new ArrayList<String>();
		for (String server : servers) {
			urls.add(timeout == UNSET ? server : server + "&connectionTimeout=" + timeout);
		}
		if (urls.size() == 1 && connAttemptCount == UNSET && connAttemptDelay == UNSET && reconnAttemptCount == UNSET
				&& reconnAttemptDelay == UNSET) {
			setBrokerURL(urls.get(0));
			return;
		}
		setBrokerURL("failover:(" + String.join(",", urls) + ")?useExponentialBackOff=false"
				+ "&startupMaxReconnectAttempts=" + pick(connAttemptCount, UNSET, 2)
				+ "&maxReconnectAttempts=" + pick(reconnAttemptCount, UNSET, 4)
				+ "&initialReconnectDelay=" + pick(reconnAttemptDelay, connAttemptDelay, 500));
	}

	/** Reports a fail-over to the connection's ExceptionListener when Tibjms.setExceptionOnFTSwitch(true). */
	@Override
	protected void configureConnection(ActiveMQConnection connection) throws JMSException {
		super.configureConnection(connection);
		connection.addTransportListener(new TransportListener() {
			/** failover also "resumes" on its first connect: only a resume after an interruption is a switch */
			private boolean interrupted;

			public void transportResumed() {
				if (!interrupted) {
					return;
				}
				interrupted = false;
				try {
					ExceptionListener listener = connection.getExceptionListener();
					if (Tibjms.isExceptionOnFTSwitch() && listener != null) {
						String url = connection.getTransport().getRemoteAddress();
						listener.onException(new JMSException("Switched to " + url, "FT-SWITCH: " + url));
					}
				} catch (JMSException closed) {
					// the connection is closed: nobody to tell
				}
			}

			public void transportInterupted() {
				interrupted = true;
			}

			public void onException(java.io.IOException error) {
			}

			public void onCommand(Object command) {
			}
		});
	}
}
