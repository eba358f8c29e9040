/*
 * Connects through an EMS transport, finds instance1 of a named service through discovery and
 * subscribes to its .service.pubClients table for 200 seconds before stopping. The subscription
 * uses a SubscriptionCallbackAdapter built from arguments that name that same table. The nested
 * callback class turns recovery and update payloads into tables through the service's data
 * manager, logs their row counts and prints the small ones.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PubSubTest1 {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.PubSubTest1");

    public static void main(String[] args) {
        
        // initTransport sits outside the try and declares no checked exceptions, so any runtime
        // failure there leaves main directly instead of reaching the catch below.
        initTransport();
        
        try {
        	
            String serviceName = "JAVA_SERVICE";
        	DiscoveryClient disco = new DiscoveryClient();
        	Service service = disco.getService(serviceName, "instance1");
        	
        	SubscriptionCallbackAdapter callback = new SubscriptionCallbackAdapter("value", new Object[] { ".service.pubClients" }, "", new Object[] { ".service.pubClients" });
        	SubscriptionRunner sub = service.subscribe(callback, ".service.pubClients");
        	Thread.sleep(200000);
        	sub.stop();
            
        } catch(Exception e){
        	e.printStackTrace();
        }
            
        
    }

    private static void initTransport()
    {
    	Properties props = new Properties();
        props.put("ENV", "dev1");
        props.put("id","TibcoEMS");
		props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		props.put("provider", "tibjmsnaming://jms-host-b.example:7053");
		props.put("connectionFactory", "FTTopicConnectionFactory");
		props.put("username", "DNAUser");
		props.put("password", "<password>");
        TransportFactory.getInstance().getTransport(props);
    }
    
    /**
     * recover and update follow the same steps: the payload becomes a Table, the row count goes to
     * the INFO log together with the table name, and the table is printed only when it is small.
     */
    static class MySubscriptionCallback extends SubscriptionCallbackAdapter {
    	 
    	/**
    	 * Trivial recovery implementation: log the row count and print the recovered table when it is small
    	 */
    	public void recover(Service service, String table, Object recoveryData) {
    		Table recTable = service.getDataManager().toTable(recoveryData);
    		int size = recTable.getSize();
    		
    		if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Recovered " + size + " rows for table " + table);
    		}
    		
    		// The test is strictly below 10, so a 9-row table is printed and a 10-row table is
    		// only counted in the log.
    		if (size < 10) {
    			System.out.println(recTable);
    		}
    	}
    	
    	public void update(Service service, String func, String table, Object updateData) {
    		Table recTable = service.getDataManager().toTable(updateData);
    		int size = recTable.getSize();
    		
    		if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Updated " + size + " rows for table " + table);
    		}
    		
    		if (size < 10) {
    			System.out.println(recTable.toString());
    		}
    	}
    }
}
