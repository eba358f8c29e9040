/*
 * Calls the max method with arguments 1 and 2 on instance1 of a service found through discovery
 * over an RV transport, and checks the answer. A reply whose int value is 2 is logged as success
 * at INFO and any other value as a warning. Exceptions are logged at WARNING.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestReplyTest4 {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.RequestReplyTest4");

	public static void main(String[] args) {
		
		try{
			initTransport();
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService("JAVA_SERVICE", "instance1");
			
			// The cast throws if the reply is null or not a number (max answers a double). Either
			// way the exception lands in the catch below and is logged.
			int result = ((Number)service.exec("max", 1, 2)).intValue();
			
			// intValue truncates, so replies of 2.0 and 2.7 both pass, while 1.0 is reported as
			// wrong.
			if (result == 2) {
				if (logger.isLoggable(Level.INFO)) {
  					logger.log(Level.INFO, "SUCCESS!!!");
  				}
			} else {
				if (logger.isLoggable(Level.WARNING)) {
  					logger.log(Level.WARNING, "Something is not right!!!");
  				}
			}
		
		} catch (Exception e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error!", e);
			}
		}
	}
	
	private static void initTransport()
    {
		Properties props = new Properties();
        props.put("id","TIBRV");
		props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
		
		props.put("daemon", "tcp:7500");		
		props.put("network", ";239.193.11.79");		
		props.put("service", "12345");
		
		props.put("ENV", "dev1");
		TransportFactory.getInstance().getTransport(props);		
    }
}
