/*
 * Gets a transport from fixed properties and sends a one-field message to a discovery subject as a
 * request. It prints the response, or notes a null result after the timeout. It then sends the
 * same message again as a plain send that waits for no answer.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;

import java.util.Properties;

public class TibcoEMSTransportTest {
	public static void main(String[] args) {
		try {
			Properties emsProps = new Properties();
			emsProps.put("id","TibcoEMS");
			emsProps.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
			emsProps.put("provider", "tibjmsnaming://ems-dev.example:7053");
			emsProps.put("connectionFactory", "FTTopicConnectionFactory");
			emsProps.put("username", "example_user");
			emsProps.put("password", "<PASSWORD>");
			emsProps.put("ENV", "dev1");

			Transport emsTransport = TransportFactory.getInstance().getTransport(emsProps);

			Message emsMessage = emsTransport.newMessage();
			
			emsMessage.add("service", "TAQ");
			
			// With a timeout of 1f, a null return means no reply arrived in time.
			Message emsResponse = emsTransport.sendRequest("citi.dna.dev1.discovery.ga", emsMessage, 1f);
			if (emsResponse == null)
				System.out.println("Received null after a timeout");
			else
				System.out.println("Received response: " + emsResponse.toString());
			// The message already used for the request is reused here.
			emsTransport.send("citi.dna.dev1.discovery.ga", emsMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
