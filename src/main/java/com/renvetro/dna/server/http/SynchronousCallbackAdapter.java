/*
 * Turns asynchronous subscription callbacks into data that an HTTP request thread can fetch. A
 * recovery result, or an error that arrives before recovery, is stored in recoveryData and
 * releases the caller's recoveryLatch. Later updates and errors go into an unbounded queue.
 * getSubscriptionUpdates drains that queue on each client poll, replaces the batch with the first
 * queued error if there is one, then sleeps.
 */
package com.renvetro.dna.server.http;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.client.http.HTTPConstants;
import com.renvetro.dna.util.c;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchronousCallbackAdapter extends SubscriptionCallbackAdapter implements HTTPConstants {

	private static final Logger logger = Logger.getLogger(SynchronousCallbackAdapter.class.getName());

	private final LinkedBlockingQueue<Object> updateQueue;
	private final long updatePollSleepInterval;
	private final CountDownLatch recoveryLatch;

	/**
	 * Set only by recover; it decides whether error is treated as a failed recovery or as an
	 * update error.
	 */
	private volatile boolean isRecovered = false;
	private volatile Object recoveryData;

	public static final String PROP_HTTP_SUB_POLL_INTERVAL = "com.renvetro.dna.client.http.sub.poll.sleep.interval";

	public SynchronousCallbackAdapter(final c.Dict parameters, CountDownLatch recoveryLatch) throws Exception {
		super(parameters);
		this.recoveryLatch = recoveryLatch;
		this.updateQueue = new LinkedBlockingQueue<Object>();
		// Poll delay in milliseconds, 1000 by default; a non-numeric property value makes the
		// constructor throw NumberFormatException.
		this.updatePollSleepInterval = Long.valueOf(System.getProperty(PROP_HTTP_SUB_POLL_INTERVAL, "1000"));
	}

	public void connect(final Service provider) {
	}
	
	public void disconnect(final Service provider) {
	}
	
	/**
	 * recoveryData is written before the countdown, so a thread released from await sees it. It is
	 * the (topic; data) pair the service answered, which the HTTP client's runner reads as such.
	 */
	public void recover(final Service provider, String topic, Object data) {
		// recovery returned, count down on recovery latch
		recoveryData = new Object[] { topic, data };
		isRecovered = true;
		recoveryLatch.countDown();
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Recovery callback has been invoked, recovery latch counted down.");
		}
	}

	/**
	 * Updates are queued as Object arrays and errors as plain Strings, and getSubscriptionUpdates
	 * relies on that difference to spot errors.
	 */
	public void update(final Service provider, String topicPattern, String eventTopic, Object event) {
		// enqueue update for later processing
		enqueue(new Object[] { topicPattern.toCharArray(), eventTopic, event});
	}

	public void terminated(final Service provider, final String topic, final SubscriptionRunner runner) {
	}

	@Override
	public void error(final Service provider, final String symbol, final String error) {
		if (isRecovered) {
			enqueue(error);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Enqueued error response from an update");
			}
		} else {
			// Before recovery, an error takes the place of the recovery data as a String and still
			// releases the latch, so the waiting thread is not left blocked.
			recoveryData = error;
			recoveryLatch.countDown();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Recovery returned an error. Latch counted down.");
			}
		}
	}
	
	private void enqueue(Object o) {
		try {
			// lock
			synchronized (updateQueue) {
				updateQueue.put(o);
			}
		} catch(Exception ignore) {
			// interrupted while waiting to put update, can do nothing in this case
		}
	}
	
	Object getRecoveryData() throws Exception {
		return recoveryData;
	}

	Object[] getSubscriptionUpdates() throws Exception {
		final Object[] toSend;
		
		// The emptiness check runs outside the lock, so an update that arrives just after it waits
		// for the next poll.
		if (!updateQueue.isEmpty()) {
			final List<Object> updates;
			
			// lock
			synchronized (updateQueue) {
				updates = new ArrayList<Object>(updateQueue.size());
				updateQueue.drainTo(updates);
			}

			// check for error
			String error = null;
			for (Object o : updates) {
				if (o instanceof String) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Detected error in update queue, sent as such.");
					}
					error = (String)o;
					break;
				}
			}
			
			// If the batch holds an error, only the first error is sent and the other drained
			// entries are dropped; for example [update, error1, update, error2] sends [error1].
			if (error != null) {
				toSend = new Object[] {error};
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Will send an error [" + error + "] to client.");
				}
			} else {
				toSend = updates.toArray();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Will send array of [" + updates.size() + "] updates to client.");
				}
			}
		} else {
			// The sleep below runs on every path, including an empty reply, so each poll takes at
			// least updatePollSleepInterval.
			toSend = new Object[0];
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Nothing in the update queue, will send back empty reply");
			}
		}
		
		// slow down the client sweep a little
		Thread.sleep(updatePollSleepInterval);
		
		return toSend;
	}

}
