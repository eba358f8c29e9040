/*
 * Runs the same table-building query twice, 10 seconds apart, on a service found through discovery
 * over an EMS transport. Each reply is converted to a Table and its rows are logged at INFO. A
 * final Done message is logged whether or not an exception was caught.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Row;
import com.renvetro.dna.data.RowIterator;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestReplyTest3 {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.RequestReplyTest3");

	public static void main(String[] args) {
		
		try{
			initTransport();
			String serviceName = "TEST";
			
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(serviceName);
			Object result = service.exec("([]a:1 2 3;b:`a`b`c)");
			Table table = service.getDataManager().toTable(result);
			Row row = null;
			
			// The level check wraps the whole loop, so when INFO is off the rows are not walked at
			// all.
			if(logger.isLoggable(Level.INFO)) {
				RowIterator iter = table.rowIterator();
				while (iter.hasNext()) {
					row = iter.next();
					logger.log(Level.INFO, row.toString());
				}
			}
			
			// A 10000 ms pause comes before the identical second call, which reuses the same
			// service object.
			Thread.sleep(10000);
			
			result = service.exec("([]a:1 2 3;b:`a`b`c)");
			table = service.getDataManager().toTable(result);
			
			row = null;
			
			if(logger.isLoggable(Level.INFO)) {
				RowIterator iter = table.rowIterator();
				while (iter.hasNext()) {
					row = iter.next();
					logger.log(Level.INFO, row.toString());
				}
			}
			
		
		} catch (Exception e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error!", e);
			}
		}
		
		// This sits after the try-catch, so it is reached both on success and after a logged
		// exception.
		if(logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Done.");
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
