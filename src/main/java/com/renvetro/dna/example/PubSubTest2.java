/*
 * Shows a filtered subscription: an EMS transport is set up, and a service's trade table is
 * subscribed with a callback that supplies a server-side filter query and a symbol list. The
 * filter is then changed in timed steps, after which the subscription stops and the JVM exits. The
 * callback returns its current symList from both getServerSideFilterParams and getRecoveryQuery,
 * so replacing the list changes what those calls hand back. Recovery and update payloads are
 * converted to tables, counted in the log and printed when they have fewer than 10 rows.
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

public class PubSubTest2 {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.PubSubTest1");

    public static void main(String[] args) {
        
        initTransport();
        
        try {
        	
        	// FILTERING EXAMPLE BELOW
        	
            String serviceName = "REUT_TAQ_RT";
        	
        	DiscoveryClient disco = new DiscoveryClient();
        	Service service = disco.getService(serviceName);
        	MySubscriptionCallback callback = new MySubscriptionCallback();
        	SubscriptionRunner sub = service.subscribe(callback, "trade");
        	
        	// The steps run 5 seconds apart: at 5 s the list becomes IBM and GOOG, at 10 s IBM is
        	// removed, at 15 s MSFT is added, and at 20 s the subscription stops.
        	Thread.sleep(5000);
        	// setSymList only replaces the callback's array field, and updateFilter is called
        	// right after it. The later steps change the filter through the runner's removeFilter
        	// and addFilter rather than through the callback.
        	callback.setSymList(new String[] {"IBM", "GOOG"});
        	sub.updateFilter();
        	
        	if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Filter updated.");
    		}
        	
        	Thread.sleep(5000);
        	sub.removeFilter(new String[] {"IBM"});
        	
        	if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Removed IBM.");
    		}

        	Thread.sleep(5000);
        	sub.addFilter(new String[] {"MSFT"});
        	
        	if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Added MSFT.");
    		}
        	
        	Thread.sleep(5000);
        	System.out.println("5 seconds gone...");
        	
        	sub.stop();
        	Thread.sleep(1000);
        	// System.exit ends the JVM whatever other threads are still alive, and it is reached
        	// only when nothing above threw; otherwise the catch prints the trace and main returns
        	// normally.
        	System.exit(0);              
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
    
    static class MySubscriptionCallback extends SubscriptionCallbackAdapter {
    	
    	/**
    	 * Starts as MSFT and IBM and is the value both filter methods below return until
    	 * setSymList replaces it.
    	 */
    	public String[] symList = { "MSFT", "IBM"};
    	
    	public Table currentData = null;
    	
    	
    	 /**
    	 * Trivial recovery implementation: log the row count and print the recovered table when it is small
    	 */
    	public void recover(Service service, String table, Object recoveryData) {
    		Table recTable = service.getDataManager().toTable(recoveryData);
    		int size = recTable.getSize();
    		
    		if (logger.isLoggable(Level.INFO)) {
    			logger.log(Level.INFO, "Recovered " + size + " rows for table " + table);
    		}
    		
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
    	
    	/**
    	 * The recovery query goes back as a char array paired with the current symbol list in a
    	 * two-element Object array.
    	 */
    	public Object getRecoveryQuery(Service service, String table) {
    		char[] query = "{select from trade where sym in x}".toCharArray();

    		return new Object[] { query, symList};
    	}

    	public Object getServerSideFilterParams(Service service, String table)  {
    		return symList;
    	}
    	
    	public String getServerSideFilterQuery(Service service, String table) {
    		return "{select from y where sym in x}";
    	}

		public final String[] getSymList() {
			return symList;
		}

		public final void setSymList(String[] symList) {
			this.symList = symList;
		}
    	
    }
}
