/*
 * Gets a transport from fixed properties and makes two calls in order. First it sends a heartbeat
 * message describing RVSERVICETEST to the "hb" topic for the transport's ENV. Then it sends a
 * request naming the service, host and user to the "gs" topic and waits for the response. A null
 * response is reported as a timeout, and any exception is printed.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;

public class TibcoRVTransportTest {

    /**
     * Shared between the heartbeat and the request so both refer to the same service name.
     */
    public static final String SERVICE_NAME = "RVSERVICETEST";
    
	public static void main(String[] args) {
		try {
			Properties props = new Properties();
			props.put("id","TIBRV");
			props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
			props.put("daemon", "tcp:rv-daemon.example:7500");
			props.put("network", ";239.193.11.79");
			props.put("service", "12345");
			props.put("ENV", "dev1");		

			Transport transport = TransportFactory.getInstance().getTransport(props);
			 
			// "dev1" is used only if the transport has no ENV property, and both topic names below
			// come from this value.
			String env = transport.getProperty("ENV","dev1");
         
			Message message = transport.newMessage();
			           
            message.add("Service", SERVICE_NAME);
            message.add("Instance","1");
            message.add("Host","devhost.example");
            message.add("Port",1234);
            message.add("Active",true);
            message.add("Type", "JAVA");
            transport.send(DiscoveryClient.getTopicName(env, "hb"), message);          

            // A fresh message is built for the request, so the heartbeat fields Instance, Port,
            // Active and Type are not sent with it.
            message = transport.newMessage();  
            message.add("Service", SERVICE_NAME);
            message.add("Host","devhost.example");
            message.add("User","testuser");
            // sendRequest waits up to a timeout of 5 and returns null if nothing arrives.
            Message response = transport.sendRequest(DiscoveryClient.getTopicName(env, "gs"), message, 5);
            if(response == null)
              System.out.println("Received null after a timeout");
            else
             System.out.println("Received a response! "+response.toString());     
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
