/*
 * Listens on two transports through one listener object: an EMS transport subscribed to two topics
 * and an RV transport subscribed to a discovery subject pattern. main then sleeps so messages can
 * arrive. Each message is printed, and a request that expects a reply gets an answer with a single
 * Hello field.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;

import java.util.Properties;

public class MixedEMSandRVListenerTest implements MessageListener {
	
	public static void main(String[] args) {
		MixedEMSandRVListenerTest listener = new MixedEMSandRVListenerTest();
		
		try {
			Properties emsProps = new Properties();
			
			emsProps.put("id","TibcoEMS");
			emsProps.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
			emsProps.put("provider", "tibjmsnaming://ems-b.example:7031");
			emsProps.put("connectionFactory", "FTTopicConnectionFactory");
			emsProps.put("username", "svcuser2");
			emsProps.put("password", "PASSWORD_PLACEHOLDER");
			emsProps.put("ENV", "dev1");
			
			TransportFactory tscFactory = TransportFactory.getInstance();
			Transport emsTransport = tscFactory.getTransport(emsProps);
			
			emsTransport.addListener("DNA_TEST", listener);
			emsTransport.addListener("Q_SECTOQPS_TOPIC", listener);
			
			Properties rvProps = new Properties();
			
			rvProps.put("id","TIBRV");
			rvProps.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			rvProps.put("daemon","tcp:7500");
			rvProps.put("network",";239.193.11.79");
			rvProps.put("service","12345");
			rvProps.put("ENV", "dev1");

			Transport rvTransport = tscFactory.getTransport(rvProps);
			rvTransport.addListener("citi.dna.dev1.discovery.>", listener);
			
			System.out.println("Sleeping...");

			// 3000000 ms is 50 minutes; messages are printed by onMessage during this time.
			Thread.sleep(3000000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void onMessage(Transport transport, String topic, Message message) {
		
		System.out.println("Received message: " + message.toString() + " on topic " + topic);
		
		// A reply is sent only when the sender asked for one; sendReply is given the original
		// request so the answer can be matched to it.
		if (message.isReplyExpected()) {
			Message reply = transport.newMessage();
			reply.add("Hello", "world");
			transport.sendReply(reply, message);
			System.out.println("Reply sent!");
		}
	}

}
