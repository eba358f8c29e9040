/*
 * Gets a transport from TransportFactory using fixed properties and registers an instance of this
 * class as the listener on one subject. main then sleeps so the listener can receive messages, and
 * any exception during setup is printed. onMessage logs each message and builds and sends a reply
 * only when the request expects one.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on the dev1 discovery topics (where TibcoEMSTransportTest sends) and answers any request that expects a reply with Hello=world.
 */
public class TibcoEMSListenerTest implements MessageListener {
    private static Logger logger = Logger.getLogger("com.renvetro.dna.example.TibcoEMSListenerTest");
	public static void main(String[] args) {
		try {
			Properties props = new Properties();
			
			props.put("id","TibcoEMS");
			props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
			props.put("provider", "tibjmsnaming://ems-qa1.example:7053,tibjmsnaming://ems-qa2.example:7053");
			props.put("connectionFactory", "FTTopicConnectionFactory");
			props.put("username", "example_user");
			props.put("password", "<PASSWORD>");
			props.put("ENV", "qa1");

			Transport transport = TransportFactory.getInstance().getTransport(props);
			
			// Messages on the listened subject are delivered to onMessage along with the transport
			// and subject, which the reply path needs.
			transport.addListener("citi.dna.dev1.discovery.>", new TibcoEMSListenerTest());

            if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "Sleeping...");
			
			// 50*60*1000 = 3,000,000 ms keeps main from returning for fifty minutes.
			Thread.sleep(50*60*1000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(Transport t, String subject, Message request) {
		if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "Received message: " + request.toString() + " on topic " + subject);

		if (request.isReplyExpected()) {
			Message reply = t.newMessage();
			reply.add("Hello", "world");
			
			// The original request is passed with the reply so the transport can route the answer
			// back to the requester.
			t.sendReply(reply, request);
			
			if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO,"Reply sent!");
		}
	}
}
