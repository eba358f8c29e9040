/*
 * Gets a transport from fixed properties and registers an instance of this class as listener on a
 * discovery subject, then keeps main alive. onMessage prints each message and, when the request
 * expects a reply, sends back one carrying Hello=world.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;

import java.util.Properties;

public class TibcoRVListenerTest implements MessageListener {
	public static void main(String[] args) {
		try {
			Properties props = new Properties();
			props.put("id", "TIBRV");
			props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			props.put("daemon", "tcp:7500");
			props.put("network", ";239.193.11.79");
			props.put("service", "12345");
			props.put("ENV", "dev1");

			String topic = "citi.dna.dev1.discovery.>";

			Transport rvTransport = TransportFactory.getInstance().getTransport(props);
			rvTransport.addListener(topic, new TibcoRVListenerTest());
			System.out.println("Sleeping...");
			// 300,000 ms is five minutes, after which main returns.
			Thread.sleep(300000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(Transport t, String subject, Message request) {
		System.out.println("Received message: " + request.toString() + " on topic " + subject);

		if (request.isReplyExpected()) {
			Message reply = t.newMessage();
			reply.add("Hello", "world");
			
			// The request is passed with the reply so the transport knows which request is being
			// answered.
			t.sendReply(reply, request);
			System.out.println("Reply sent!");
		}
	}
}
