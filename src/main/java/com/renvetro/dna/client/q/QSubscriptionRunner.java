/*
 * Keeps one table subscription alive on a background thread: the constructor starts run(), which
 * connects, subscribes with arguments from constructSubscriptionArgs, passes the recovery reply to
 * the callback, then loops on waitForUpdate and forwards each update. On an IOException it closes
 * the connection, reports the disconnect and starts over, and repeated errors make it wait longer
 * before retrying. stop() and the end of run() share isTerminateCallbackCalled, so terminated
 * fires at most once. The filter methods run on the caller's thread and send asynchronous calls
 * over the same service connection.
 */
package com.renvetro.dna.client.q;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallback;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.util.c;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QSubscriptionRunner implements SubscriptionRunner, Runnable {

	private static Logger logger = Logger.getLogger(QSubscriptionRunner.class.getName());

	/**
	 * Both delays are in ms and can be overridden by system properties; run() waits errors *
	 * RETRY_DELAY, capped at MAX_RETRY_DELAY, so 3 errors give 3000 and 70 errors give 60000.
	 */
	public static final long RETRY_DELAY = Long.getLong("dna.subscription.init_retry_interval", 1000L);
	private static final long MAX_RETRY_DELAY = Long.getLong("dna.subscription.max_retry_interval", 60000L);

	protected Service service = null;
	protected SubscriptionCallback callback = null;
	protected String table = null;

	protected Future<?> future;

	protected final String name;

	private final AtomicBoolean shouldQuit = new AtomicBoolean(false);
	private final AtomicBoolean isTerminateCallbackCalled = new AtomicBoolean(false);

	public QSubscriptionRunner(final Service service, final SubscriptionCallback callback, final String table) {
		this.service = service;
		this.callback = callback;
		this.table = table;

		name = "Subscription Runner for service [" + service.getName() + "], table [" + table + "]";

		ExecutorService executor = Executors.newSingleThreadExecutor(new QSubscriptionThreadFactory(name));
		// The executor gets only this one task, so its thread ends when run() returns.
		future = executor.submit(this);
		// No other task follows, so the thread ends when run() returns.
		executor.shutdown();
	}

	/**
	 * Terminates this subscription and stops
	 * message processing thread associated
	 * with this subscription.
	 */
	@Override
	public void stop() {
		shouldQuit.set(true);

		// Cancelling interrupts the loop thread, but a read blocked on the socket does not react
		// to interrupts; closing the connection makes that read throw an IOException, which ends
		// the inner loop.
		future.cancel(true);

		try {
			service.getConnection().close();
		} catch (Exception ignore) {
		}

		if (isTerminateCallbackCalled.compareAndSet(false, true) && callback != null) {
			callback.terminated(service, table, this);
		}
	}

	/**
	 * Subscription loop.
	 */
	@Override
	public void run() {

		int errors = 0;

		while (!Thread.currentThread().isInterrupted() && !shouldQuit.get()) {

			// Read before connect() so that callback.connect is called only when this pass turns a
			// closed link into an open one.
			boolean wasConnected = service.isConnected();

			try {
				service.connect();
			} catch (Exception ignore) {
				// do nothing
			}

			// Computed from the error count before this pass, so the first failed connect sleeps 0
			// ms, the second 1000 and the third 2000.
			long interval = Math.min(errors * RETRY_DELAY, MAX_RETRY_DELAY);

			if (service.isConnected()) {
				try {
					if (!wasConnected) {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "Connection to service " + service.getName() + " is established.");
						}

						callback.connect(service);
					}

					c.Dict subscriptionParams = constructSubscriptionArgs();

					Object recData = service.getConnection().subscribe(table, subscriptionParams);

					// An array reply carries the table name first and the recovery data second;
					// any other reply is treated as the data for the subscribed table.
					if (recData instanceof Object[]) {
						String table = (String) ((Object[]) recData)[0];
						Object data = ((Object[]) recData)[1];
						callback.recover(service, table, data);
					} else {
						callback.recover(service, table, recData);
					}

					// Reset only after a successful subscribe, so when the session later ends, the
					// finally block raises errors to 1 and no sleep follows.
					errors = 0;

					// Inner subscription loop.
					while (!Thread.currentThread().isInterrupted() && !shouldQuit.get()) {
						Object[] update;

						try {
							// A reply that is not an Object[] fails this cast outside the inner
							// try, goes to the outer catch and is reported through callback.error.
							update = (Object[]) service.getConnection().waitForUpdate();
						} catch (InterruptedException e) {
							break;
						} catch (IOException ioe) {
							break;
						}

						// Checked again after the blocking wait, so an update that arrives after
						// stop() is not delivered.
						if (Thread.currentThread().isInterrupted() || shouldQuit.get()) {
							break;
						}

						try {
							String func = new String((char[]) update[0]);

							// The update is read as a char[] function name, a String table name
							// and the data; a callback that throws is logged and the loop keeps
							// reading.
							callback.update(service, func, (String) update[1], update[2]);
						} catch (RuntimeException e) {
							if (logger.isLoggable(Level.WARNING)) {
								logger.log(Level.WARNING, "Uncaught exception while handling callback!", e);
							}
						}
					}
				} catch (IOException ioe) {
					try {
						service.getConnection().close();
					} catch (Exception ignore) {
						// Shouldn't fail but ignore if it does.
					}

					callback.disconnect(service);

					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Connection to service " + service.getName() + " lost!");
					}
				} catch (Exception e) {
					callback.error(service, table, e.getMessage());

					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Error invoking service " + service.getName() + ": ", e);
					}
				} finally {
					// Reached after every failed session, so a subscribe call that keeps failing
					// without an IOException still leads to longer back-off.
					errors++;
					// Back off only after more than two consecutive errors.
					try {
						if (errors > 2) {
							if (logger.isLoggable(Level.FINE)) {
								logger.log(Level.FINE, "Sleeping for " + interval + " ms before next attempt");
							}

							Thread.sleep(interval);
						}
					} catch (InterruptedException ie) {
						// do nothing
					}
				}
			} else {
				errors++;

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Connection to service " + service.getName() + " could not be established!");
				}

				try {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "Sleeping for " + interval + " ms before next attempt");
					}

					Thread.sleep(interval);
				} catch (InterruptedException ie) {
					// do nothing
				}
			}
		}

		if (isTerminateCallbackCalled.compareAndSet(false, true) && callback != null) {
			callback.terminated(service, table, this);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Terminated : subscription Runner for service [" + service.getName() + "], table [" + table + "]");
		}

	}

	private c.Dict constructSubscriptionArgs() {
		c.Dict params;

		// A dictionary from the callback is sent as it is; otherwise the recover, filter and param
		// keys are built, with the filter text sent as a char array.
		if (callback.getParamsAsDict() != null) {
			params = callback.getParamsAsDict();
		} else {
			Object recoveryQuery = callback.getRecoveryQuery(service, table);

			char[] filterQuery = callback.getServerSideFilterQuery(service, table).toCharArray();

			Object filterParams = callback.getServerSideFilterParams(service, table);

			params = new c.Dict(
					new String[]{"recover", "filter", "param"},
					new Object[]{recoveryQuery, filterQuery, filterParams}
			);
		}

		return params;
	}

	@Override
	public void updateFilter() {
		try {
			if (callback.getParamsAsDict() != null) {
				// Thrown inside the try, so the caller does not see it; it is logged and reported
				// as an "updateFilter" error.
				throw new IllegalStateException("Can't update filter -- dictionary specified.");
			} else {
				char[] filterQuery = callback.getServerSideFilterQuery(service, table).toCharArray();
				Object filterParams = callback.getServerSideFilterParams(service, table);
				c.Dict dict = new c.Dict(new String[]{"filter", "param"}, new Object[]{filterQuery, filterParams});

				// Sent without waiting for a result, so an error raised on the server side is not
				// reported here.
				service.getConnection().execAsync(".dna.updateFilter", table, dict);
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error updating server side filters", e);
			}
			callback.error(service, table, "updateFilter");
		}
	}


	@Override
	public void addFilter(Object args) {
		try {
			service.getConnection().execAsync(".dna.addFilter", table, args);
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error adding to server side filter", e);
			}
			callback.error(service, table, "addFilter");
		}
	}

	@Override
	public void removeFilter(Object args) {
		try {
			service.getConnection().execAsync(".dna.removeFilter", table, args);
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error removing from server side filter", e);
			}
			callback.error(service, table, "removeFilter");
		}
	}
}
