/*
 * Queries a service that needs credentials. After an EMS transport is set up, credentials are
 * registered with the discovery client's authentication manager under the service name, and only
 * then is the service looked up and queried. The reply becomes an IndexTable with a three-column
 * primary index, which is searched with a composite key to read two column values. Any exception
 * is logged at SEVERE.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestReplyWithAuthTest0 {

    private static Logger logger = Logger.getLogger("com.renvetro.dna.example.RequestReplyWithAuthTest0");

    public static void main(String[] args) {
        
        try {
        	initTransport();

        	DiscoveryClient disco = new DiscoveryClient();
        	// Credentials are registered under the same name that getService is given on the next
        	// line, before the lookup happens.
        	disco.getAuthenticationManager().registerCredentials("QPSDB", "prodsvc", "<password>");
        	Service service = disco.getService("QPSDB");    	
        	Object res = service.exec("select * from AlternateId where PsId < 50");

        	IndexTable ids = service.getDataManager().toIndexTable(res);
        	ids.setPrimaryIndex("PsId", "Fii", "Type");
        	
        	if (logger.isLoggable(Level.INFO)) {
    	    	logger.log(Level.INFO, "AltIds:\n" + ids.toString());
    	    }
        	
        	// The three key values line up in order with PsId, Fii and Type as set above, and PsId
        	// 7 lies within the query's PsId < 50 range.
        	CompositeKey key = CompositeKey.getThreadLocalKey().setKey(7, 100184, "CUSP");
        	
        	if (logger.isLoggable(Level.INFO)) {
        		logger.log(Level.INFO, "Id = " + ids.findString("Id", key));
        		logger.log(Level.INFO, "LastActivityDate = " + ids.findTimestamp("LastActivityDate", key));
        	}
        	
        } catch (Exception e) {
        	if (logger.isLoggable(Level.SEVERE)) {
        		logger.log(Level.SEVERE, "Exception!", e);
    		}
        }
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
