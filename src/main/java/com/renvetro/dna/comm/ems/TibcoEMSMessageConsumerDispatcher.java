package com.renvetro.dna.comm.ems;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Dispatches messages from a TibrvQueue on a dedicated thread.
 * 
 * 
 */

public class TibcoEMSMessageConsumerDispatcher implements Runnable {

	/** the log. */
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.ems.TibcoEMSMessageConsumerDispatcher");

	protected TibrvQueue queue;

	protected Thread thread = new Thread(this, "Tibrv Queue Dispatcher");

	protected boolean shouldStop = false;

	/**
	 * The thread starts in the constructor, so dispatching begins as soon as the object exists.
	 */
	public TibcoEMSMessageConsumerDispatcher(TibrvQueue queue) {
		this.queue = queue;
		// Daemon, so the endless dispatch loop never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Default queue dispatcher started");
		}
		// Runs until shouldStop is set. An exception from one dispatch is logged and the loop
		// carries on, unless the queue itself failed (destroyed), when every later dispatch would too.
		while (!shouldStop) {
			try {
				queue.dispatch();
			} catch (TibrvException e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "EMS queue dispatcher stops.", e);
				}
				shouldStop = true;
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger
							.log(Level.WARNING,
									"Exception while dispatching EMS queue.", e);
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Default queue dispatcher ended");
		}
	} // end run

} // end TibcoEMSMessageConsumerDispatcher
