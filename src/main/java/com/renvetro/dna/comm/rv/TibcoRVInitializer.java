/*
 * Opens the Tibrv library once for the JVM through init, which the TibcoRVTransport constructor
 * calls before any transport is built; after a successful open the flag makes later calls return
 * without doing anything, and a failed open ends the process.
 */
package com.renvetro.dna.comm.rv;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TibcoRVInitializer {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.rv.TibcoRVInitializer");
	public static boolean initialized = false;
	public static final void init() {
		if(!initialized) {
			try {
				// open the native implementation
				Tibrv.open(2);
				// Set only after open succeeds, so a failure never marks the library as ready.
				initialized = true;
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Initialized RV transport");
				}
			} catch (TibrvException e) {
				if(logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Failed to open Tibrv in native implementation", e);
				}
				System.exit(0);
			}
		}
	}
}
