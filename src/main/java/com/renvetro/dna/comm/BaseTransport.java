/*
 * Base for transports that stores the Properties passed to initialize and resolves settings from
 * them. initialize must run before getProperty, which reads those properties.
 */
package com.renvetro.dna.comm;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseTransport implements Transport {

	private static Logger logger = Logger.getLogger(BaseTransport.class
			.getName());

	protected Properties properties = null;

	public void initialize(Properties props) throws Exception {
		properties = props;
		if (!properties.containsKey("ENV") && logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, "Transport " + props.getProperty("id")
					+ " is missing ENV property");
		}
	}

	/**
	 * Looks in order at the system property transport.<id>.<key>, then transport.<key>, then the
	 * transport's own properties, then defaultValue. For example, with id ems1 and key url,
	 * transport.ems1.url is tried first.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = System.getProperty("transport."
				+ properties.getProperty("id") + "." + key);
		if (null == value) {
			value = System.getProperty("transport." + key);
		}
		if (null == value) {
			value = properties.getProperty(key);
		}
		if (null == value) {
			value = defaultValue;
		}
		return value;
	}

}
