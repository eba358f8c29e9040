/*
 * Gets a transport from fixed properties and builds a single heartbeat message describing this
 * process: service, instance, local host name, port, type and active flag. It then sends that
 * message every 5,000 ms to the topic DiscoveryClient builds from the transport's ENV property and
 * "hb". The loop only ends through an exception, which is logged at SEVERE.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TibcoRVHeartbeatTest {
    private static Logger logger = Logger.getLogger("com.renvetro.dna.example.TibcoRVHeartbeatTest");

	public static void main(String[] args) {
		try {
			
			Properties props = new Properties();
			props.put("id","TIBRV");
			props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			props.put("daemon", "tcp:7500");
			props.put("network", ";239.193.11.79");
			props.put("service", "1179");
			props.put("ENV", "dev1");

			Transport transport = TransportFactory.getInstance().getTransport(props);

			Message message = transport.newMessage();
			message.add("Service", "TibcoRVHeartbeatTest");
			message.add("Instance","1");
			message.add("Host",InetAddress.getLocalHost().getHostName());
			// The port is sent as 0.
			message.add("Port",0);
			message.add("Type", "JAVA");
			message.add("Active",true);
			
			while (true) {
				// ENV is read on every pass with a null default, so the topic follows the
				// transport's current property value.
				String env = transport.getProperty("ENV", null);
				String topicName = DiscoveryClient.getTopicName(env, "hb");
				transport.send(topicName, message);
				
				Thread.sleep(5000);
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Exception while testing...", e);
		}
	}
}
