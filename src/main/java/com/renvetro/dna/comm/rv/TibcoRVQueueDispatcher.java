package com.renvetro.dna.comm.rv;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts its own thread in the constructor and dispatches the queue until shouldStop is set, which
 * a failed queue does.
 */
public class TibcoRVQueueDispatcher implements Runnable {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.rv.TibcoRVQueueDispatcher");
	
	protected TibrvQueue queue;
	protected Thread thread;
	
	protected boolean shouldStop;
	
	public TibcoRVQueueDispatcher(TibrvQueue queue) {
		this.queue = queue;
		thread = new Thread(this, "Tibrv Queue Dispatcher");
		shouldStop = false;
		thread.start();
	}

	public void run() {
		if(logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Default queue dispatcher started");
		}
		while(!shouldStop) {
			try {
				// Blocks until an event arrives. Callback errors are logged and the loop keeps running.
				queue.dispatch();
			} catch (TibrvException e) {
				// The queue itself failed (destroyed, or Tibrv closed), so every later dispatch would too.
				if(logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "Rv queue dispatcher stops", e);
				}
				shouldStop = true;
			} catch (Exception e) {
				if(logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "Error dispatching rv queue", e);
				}
			}
		}
		if(logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Default queue dispatcher ended");
		}
	}
}
