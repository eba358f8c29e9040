package com.renvetro.dna.client;

import com.renvetro.dna.client.http.HTTPService;
import com.renvetro.dna.client.jdbc.MSSQLService;
import com.renvetro.dna.client.jdbc.NZSQLService;
import com.renvetro.dna.client.jdbc.OracleService;
import com.renvetro.dna.client.jdbc.SybaseService;
import com.renvetro.dna.client.q.QService;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Factory class that creates service instance of different types.
 */
public class ServiceFactory {
	/** Message logger */
	private static Logger logger = Logger.getLogger("com.renvetro.dna.client.ServiceFactory");
	
	/** Discover client for this factory */	
	protected DiscoveryClient discovery = null;
	
	/** Constructor */
	public ServiceFactory(DiscoveryClient discovery) {
		this.discovery = discovery;
	}

	/** Get a service specified by the name and with a given instance.   
	 * @param hb heartbeat message - if null, an un-discovered service is created
	 * @param name name of the service
	 * @param instance instance of the service
	 * @param deferredServiceProxy True if service proxy is created in case a non-discovered service is requested;
	 * false if null is returned
	 */
	public Service getService(Message hb, String name, String instance, boolean deferredServiceProxy) {
		// Without a heartbeat the flag picks between a deferred proxy and null.
		if (null == hb && deferredServiceProxy) {
			return new DeferredServiceProxy(this, discovery, name, instance);
		} else if (null == hb && ! deferredServiceProxy) {
			return null;
		}
		
		//Instantiate the correct service
		String type = null;
		
		try {
			// A non-String Type throws ClassCastException here and is only logged. Exceptions from
			// the service constructors below are logged the same way, and null is returned so that
			// a later call can try again.
			type = (String)hb.get("Type");
		
			// Q, JAVA and C# all use the same client class.
			if ("Q".equals(type) ||
		    	"JAVA".equals(type) ||
		    	"C#".equals(type)) {
				return new QService(discovery, hb);
			} 
			else if ("HTTP".equals(type)) {
				return new HTTPService(discovery, hb);
			}
			else if ("SYBASE".equals(type)) {
				return new SybaseService(discovery, hb);
			}
			else if ("MSSQL".equals(type)) {
				return new MSSQLService(discovery, hb);
			}
   			else if ("NETEZZA".equals(type)) {
  				return new NZSQLService(discovery, hb);
			}
   			else if ("ORACLE".equals(type)) {
  				return new OracleService(discovery, hb);
			}
		}catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING) ) {
				logger.log(Level.WARNING, "Could not create service of type (" + type + ")", ex);
			}
			return null;
		}
		
		// Reached for any Type not matched above.
		if (type != null) {
			throw new RuntimeException("Unknown service type (" + type + ")! " + hb.toString());
		}
		// Null only when Type was missing.
		return null;
	}
}
