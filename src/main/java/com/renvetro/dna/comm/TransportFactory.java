/*
 * Keeps one registry of transports keyed by id. Each transport is created on its first request by
 * loading the class named in className, initializing it and storing it. Later requests for the
 * same id return the stored instance. getDefaultTransport returns the transport named by
 * defaultTransportID, or picks one from the map when no id is set.
 */
package com.renvetro.dna.comm;

import com.renvetro.dna.util.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransportFactory {

	private static Logger logger = Logger
			.getLogger(TransportFactory.class.getName());
	/**
	 * Maps transport id to instance. Iteration order of this HashMap is unspecified, which decides
	 * the fallback default.
	 */
	protected Map<String, Transport> transports = new HashMap<String, Transport>();

	public final static TransportFactory instance = new TransportFactory();

	/**
	 * Prints version info on every call, while reading the instance field directly does not.
	 */
	public static TransportFactory getInstance() {
		// print out version info
		Version.getInstance().DisplayVersion();
		return instance;
	}

	protected String defaultTransportID = null;

	public void setDefaultTransportID(String defaultTransportID) {
		this.defaultTransportID = defaultTransportID;
	}

	public String getDefaultTransportID() {
		return defaultTransportID;
	}

	public Transport getDefaultTransport() {
		if ( 0 == transports.size() ) throw new RuntimeException("No transports defined.  Default transport is not avaialble!");
		Transport defaultTransport = null;
		if (null != defaultTransportID) {
			defaultTransport = transports.get(defaultTransportID);
		} else {
			// find and set the default as the very FIRST transport.
			defaultTransportID = transports.keySet().iterator().next();
			if (defaultTransportID!=null) {
				defaultTransport = transports.get(defaultTransportID);				
			}
		}
		// Also reached when defaultTransportID names an id that was never registered.
		if (null == defaultTransport) {
			throw new RuntimeException(
					"Specified default transport is not found!");
		}

		return defaultTransport;
	} // end getDefaultTransport

	/**
	 * The id lookup comes first, so an id already registered returns the stored transport whatever
	 * className says. Any failure in loading, instantiating or initializing is logged and rethrown
	 * carrying only the message, and nothing is registered.
	 */
	public Transport getTransport(Properties props) {
		String className = props.getProperty(Transport.CLASSNAME);
		String id = props.getProperty(Transport.ID);
		Transport transport = getTransport(id);
		if (null == transport) {
			try {
				transport = (Transport) Class.forName(className).newInstance();
				transport.initialize(props);
				transports.put(id, transport);
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "Error creating transport " + id
							+ " with class " + className, e);
				}
				throw new RuntimeException(e.getMessage());
			}
		}
		return transport;
	} // end getTransport

	public Transport getTransport(String transportID) {
		return transports.get(transportID);
	}

} // end TransportFactory
