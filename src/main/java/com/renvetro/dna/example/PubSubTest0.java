/*
 * Sets up an EMS transport, looks up a service through discovery, subscribes to its trade table
 * with a default callback adapter, keeps the subscription open and then stops it. initTransport
 * runs first, before any DiscoveryClient exists, and the transport it builds is not kept in a
 * variable.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallback;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;

public class PubSubTest0 {

	public static void main(String[] args) throws Exception {
	    initTransport();
	    
		DiscoveryClient disco = new DiscoveryClient();	    
		Service service = disco.getService("REUT_TAQ_RT");
		SubscriptionCallback callback = new SubscriptionCallbackAdapter();
		SubscriptionRunner sub = service.subscribe(callback, "trade");
		// 200000 ms is 200 seconds of receiving; main declares throws Exception with no catch, so
		// a failure anywhere before this skips stop.
		Thread.sleep(200000); 
		sub.stop();
	}

    private static void initTransport()
    {
        Properties props = new Properties();
        props.put("id","TibcoEMS");
		props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		props.put("provider", "tibjmsnaming://jms-host-b.example:7053");
		props.put("connectionFactory", "FTTopicConnectionFactory");
		props.put("username", "DNAUser");
		props.put("password", "<password>");
		props.put("ENV", "dev1");
        
		TransportFactory.getInstance().getTransport(props);
       
    }
}
