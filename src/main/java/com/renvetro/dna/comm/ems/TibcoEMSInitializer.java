/*
 * Tracks in the static initialized flag whether EMS setup has run. init sets the flag and logs at
 * FINE on its first call, and every later call returns without doing anything.
 */
package com.renvetro.dna.comm.ems;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;

/**
 * Ensures EMS subsystem is initialized once
 * 
 * 
 */

public class TibcoEMSInitializer {
	private static Logger logger = Logger.getLogger(TibcoEMSInitializer.class
			.getName());

	public static boolean initialized = false;

	// the connection factory
	ConnectionFactory factory = null;
	
	public static final void init() {
		if ( !initialized ) {
			initialized = true;
			if ( logger.isLoggable(Level.FINE) ) {
				logger.log(Level.FINE,"Initialized EMS Transport");
			}
		}
	}
}
