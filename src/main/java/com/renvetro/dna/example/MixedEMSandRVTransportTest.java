/*
 * Builds two messaging transports from property sets, one with the EMS transport class and one
 * with the RV transport class. It then drives every pairing of message origin and transport. Each
 * transport's newMessage makes two messages, one for a request and one for a publish, and each of
 * the four messages is sent on both transports. Requests go through sendRequest, whose reply is
 * printed, or reported as a timeout when it is null. Publishes go through send. One try block
 * covers the whole run, so the first exception stops all later sends and is printed.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;

import java.util.Properties;

public class MixedEMSandRVTransportTest {
	
	public static void main(String[] args) {
		try {
			// Initialize TibcoEMSTransport
			Properties props = new Properties();
			props.put("id", "TibcoEMS");
			props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
			props.put("provider", "tibjmsnaming://jms-host-a.example:7031");
			props.put("connectionFactory", "FTTopicConnectionFactory");
			props.put("username", "SMDBUser");
			props.put("password", "<password>");
			props.put("ENV", "dev1");
			Transport transportEMS = TransportFactory.getInstance().getTransport(props);
			
			// Initialize TibcoRVTransport
			props = new Properties();
			// A fresh Properties object replaces the EMS one, so none of the EMS keys such as
			// provider or username carry over into the RV transport's settings.
			props.put("id", "TIBRV");
			props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			props.put("daemon", "tcp:7500");
			props.put("network", ";239.193.11.79");
			props.put("service", "12345");
			props.put("ENV", "dev1");
			Transport transportRV = TransportFactory.getInstance().getTransport(props);

			
			// Each message is made by one transport, and the sends below also hand it to the other
			// transport, so the four blocks cover EMS-built and RV-built messages on both
			// transports.
			Message emsReq = transportEMS.newMessage();
			emsReq.add("ems", "Request");
			
			Message emsMsg = transportEMS.newMessage();
			emsMsg.add("ems", "Publish");
			
			Message rvReq  = transportRV.newMessage();
			rvReq.add("rv",  "Request");
			
			Message rvMsg = transportRV.newMessage();
			rvMsg.add("rv", "Publish");
			
			Message resp = null;
			
			/* Start sending messages */
			
			System.out.println("\nSending EMS request on EMS Transport");
			// The third argument is passed as the wait limit; a null return is the case this code
			// reports as a timeout.
			resp = transportEMS.sendRequest("Q_SECTOQPS_TOPIC", emsReq, 1);
			
			if (resp == null)
				System.out.println("Received null after a timeout");
			else
				System.out.println("Received response: " + resp.toString());
			
			System.out.println("\nSending EMS message on EMS Transport");
			transportEMS.send("DNA_TEST", emsMsg);
		
			System.out.println("\nSending EMS request on RV Transport");
			resp = transportRV.sendRequest("citi.dna.dev1.discovery.test", emsReq, 1); // Send a request on the discovery test queue and wait for a reply
			if (resp == null)
				System.out.println("Received null after a timeout");
			else
				System.out.println("Received response: " + resp.toString());
			
			System.out.println("\nSending EMS message on RV Transport");
			transportRV.send("citi.dna.dev1.discovery.test", emsMsg);     		    // Post a message on the discovery test queue

			
			System.out.println("\nSending RV request on EMS Transport");
			resp = transportEMS.sendRequest("Q_SECTOQPS_TOPIC", rvReq, 1);
			
			if (resp == null)
				System.out.println("Received null after a timeout");
			else
				System.out.println("Received response: " + resp.toString());
			
			System.out.println("\nSending RV message on EMS Transport");
			transportEMS.send("DNA_TEST", rvMsg);
			
			System.out.println("\nSending RV request on RV Transport");
			resp = transportRV.sendRequest("citi.dna.dev1.discovery.test", rvReq, 1); // Send a request on the discovery test queue and wait for a reply
			if (resp == null)
				System.out.println("Received null after a timeout");
			else
				System.out.println("Received response: " + resp.toString());
			
			System.out.println("\nSending RV message on RV Transport");
			transportRV.send("citi.dna.dev1.discovery.test", rvMsg);     		    // Post a message on the discovery test queue
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
