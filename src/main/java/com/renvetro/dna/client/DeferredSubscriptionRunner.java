package com.renvetro.dna.client;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A deferred runner resolves itself (deferred) upon every operation 
 * 
 *
 */
class DeferredSubscriptionRunner implements SubscriptionRunner, Runnable {
	private static Logger logger = Logger.getLogger( "com.renvetro.dna.client.DeferredSubscriptionRunner");
	
	/** The delegate runner */
	volatile SubscriptionRunner runner = null;
	/** Set by stop(); no subscription is made after it */
	boolean stopped = false;
	
	/** Deferred service subscribing to */
	DeferredServiceProxy deferredService;
	/** Callback for the subscription mechanism */
	SubscriptionCallback callback;
	/** The remote table to subscribe */
	String table;
	
	//for deferred resolution a separate thread keeps retrying in the background
	Thread thread = null;
	
	/** Constructor */
	public DeferredSubscriptionRunner(DeferredServiceProxy deferredService, SubscriptionCallback callback, String table) {
		this.deferredService = deferredService; 
	
		this.callback = callback;
		this.table = table;
		
		// Fields are assigned before start() because run() reads them at once. The thread is a
		// daemon, so an unresolved subscription does not keep the JVM alive.
		this.thread = new Thread(this, "Deferred subscription runner for service " + deferredService.getName());
		
		thread.setDaemon(true);
		thread.start();
	}
		
	/** Resolve the outstanding underlying subscription */
	public synchronized SubscriptionRunner resolve() {
		// Once a runner is obtained it is kept. Until then each call tries again through the
		// proxy, which is itself throttled. Synchronized so that only one subscription is made,
		// and none once stopped.
		if (null == runner && !stopped) {
			Service target = deferredService.resolve();
			//Subscribe if target is found
			if (null != target) {
				runner = target.subscribe(callback, table);
			} else {
				runner = null;
			}
		}
		
		return runner;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// delegate these functions to the runner below /////////////////////////////
	/////////////////////////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	public void addFilter(Object args) {
		if (null != resolve()) {
			runner.addFilter(args);
		}
	}

	/** {@inheritDoc} */
	public void removeFilter(Object args) {
		if (null != resolve()) {
			runner.removeFilter(args);
		}
	}

	/** {@inheritDoc} */
	public void stop() {
		// If still unresolved, this resolve() may create the subscription only to stop it straight
		// away.
		synchronized (this) {
			if (null != resolve()) {
				runner.stop();
			}
			stopped = true;
		}
		
		// Interrupt if resolving in progress
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** {@inheritDoc} */
	public void updateFilter() {
		if (null != resolve()) {
			runner.updateFilter();
		}
	}

	public void run() {
		//Sleep interval between attempts to reconnect
		long interval = Long.getLong("dna.subscription.deferred_retry_interval", 15000);
		
		try {
			// A RuntimeException here, such as the factory's unknown-type error, ends the retries
			// through the outer catch.
			while (null == resolve()) {
				//Resolving is unsuccessful
				try {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Sleeping for " + interval + " ms before next attempt");
					}
					
					//Sleep a little
					Thread.sleep(interval);
				}
				catch (InterruptedException e) {
					//Happens when the runner is stopped
					//Exit run
					break;
				}
			}
			
			//Let people know if resolved
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, 
						"Defferred subscription to service " + deferredService.getName() + " is resolved.");
			}		
		}
		catch (RuntimeException e) {
			//This should never happen
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, 
						"Exception while resolving deferred " +
						"subscription to service " + deferredService.getName() + "!!! " +
						"This should not happen, stopping subscription attempts.", e);
			}		
		}
		
		// Cleared so a later stop() does not interrupt a finished thread.
		thread = null;
	}
}
