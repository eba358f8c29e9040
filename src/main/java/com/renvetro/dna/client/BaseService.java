package com.renvetro.dna.client;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.Throttle;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A base service class that redirects its messages to a connection.
 *
 */
public abstract class BaseService implements Service {
	/** Message logger */
	private static Logger logger = Logger.getLogger(BaseService.class.getName());
	
	/** Maximum allowed attempts to reconnect within a specified throttle interval */ 
	protected static final int MAX_CONNECTION_ATTEMPTS = DnaProperties.DNA_MAX_CONNECTION_ATTEMPTS_VALUE;
	/** Throttle interval for reconnection attempts */
	protected static final long THROTTLE_INTERVAL = DnaProperties.DNA_CONNECTION_THROTTLE_INTERVAL_VALUE;

	/** Discover client for this object */	
	protected DiscoveryClient discovery = null;
	/** Service heartbeat */
	protected Message heartbeat = null;

	/** Service name */
	protected String name = null;
	/** Service instance for redundant services */
	protected String instance = null;
	/** Service type */
	protected String type = null;
	/** Service host address  */
	protected String host = null;
	/** Service port */
	protected int port = 0;
	/** Service message timeout */
	protected int timeout = 0;
	
	/** True if service is successfully connected */
	protected boolean connected = false;
	
	/** Service connection */
	protected Connection connection;

	/** Throttle */
	protected Throttle throttle;
	
	/** Reconnect Strategy */
	private ReconnectStrategy reconnectStrategy = null;

	/** Constructor */
	public BaseService(DiscoveryClient discovery, Message heartbeat) {
		// A null heartbeat would leave name, host and port unset, so it is rejected here rather
		// than silently ignored by processHeartbeat.
		if (null == heartbeat) {
			throw new IllegalArgumentException("Heartbeat must not be null!");
		}

		this.discovery = discovery;
		
		// process heartbeat
		processHeartbeat(heartbeat);
		
		// Default strategy: try the heartbeat's own instance first, then fall back to any
		// instance.
		reconnectStrategy = ReconnectStrategy.SameInstanceThenAnyInstance;
		// create throttle
		throttle = new Throttle(THROTTLE_INTERVAL, MAX_CONNECTION_ATTEMPTS);
	}
	
	/** Parse/process heartbeat message */
	protected boolean processHeartbeat(Message heartbeat) {
		// Returns false on null; connect() treats false as a denied connection and stops retrying.
		if (null == heartbeat) return false;
		
		// set heartbeat reference
		this.heartbeat = heartbeat;
		
		// copy heartbeat data to connection fields
		name = (String)heartbeat.get("Service");
		instance = (String)heartbeat.get("Instance");
		host = (String)heartbeat.get("Host");
		// Port must be present as an Integer; a missing value fails on unboxing with
		// NullPointerException, another type with ClassCastException.
		port = (Integer)heartbeat.get("Port");
		type = (String)heartbeat.get("Type");
	    	    
        return true;
	}

	/** Connection attempt: discovers the service if needed, then connects.
	 * IO errors are retried until the throttle stops further attempts.
	 * 
	 * @throws RuntimeException If connection is not successful.
	 * */
	private final void connect(String serviceName, String instance) {
		// The flag alone can be stale, so the connection's own state is checked. A dropped
		// connection is reset, which also clears port to force rediscovery.
		if (connected) {
			// if connected check to see if port state is set
			if (connection.isConnected()) {
				return;
			} else {
				// reset connection before re-trying
				resetConnection();
			}
		}		
		
		Exception error = null;
		// Each pass is one attempt. The loop ends on success, on a non-IO error, on failed
		// discovery, or once the throttle closes.
		while (! throttle.isThrottled()) {
			// Port 0 means the endpoint must be looked up again, after resetConnection or when the
			// heartbeat gave 0. A null instance asks discovery for any instance.
			if (0 == port) {
		        if (logger.isLoggable(Level.FINE)) {
		        	logger.log(Level.FINE, "Connection/discovery attempts left: " + throttle.getAttemptsLeft());
		        }
				
				Message hb = discovery.discoverService(serviceName, instance);
				if (null == hb) {
					error = new Exception("Service " + getName() + " is not found!");
					break;
				}
				if (! processHeartbeat(hb)) {
					resetConnection();
					error = new Exception("User access exception.  Denied connection to service " + name);
					break;
				}
	            if (logger.isLoggable(Level.INFO)) {
	            	logger.log(Level.INFO, "Re-discovered service: " + toString());
	            }
			}

			try {
				connection = createConnection();
				
				// set connection parameters 
				connection.setTimeout(timeout);
				
				// connect connection
				connected = connection.connect();

				// copy connection parameters back into service
				if (connected) {
					this.setTimeout(timeout);
					throttle.registerAttempt(connected);
					return;
				}
				// A connect() that reports false is closed and handled like an IO failure below.
				connection.close();
				throw new IOException("Could not connect to service " + toString());
				
			} catch (IOException e) {
				// IO failures are retried. The reset clears port so the next pass rediscovers, and
				// the failure counts against the throttle.
				error = e;
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "Could not connect to service " + toString());
				}
				resetConnection();
				throttle.registerAttempt(false);
			} catch (Exception e) {
		        if (logger.isLoggable(Level.FINE)) {
		        	logger.log(Level.FINE, "Connection error", e);
		        }
				resetConnection();
				// authentication/permissions exception -> throw runtime exception
	        	error = new Exception("User access exception.  Denied connection to service " + toString(), e);
	        	break;
			}
		}
		
		// re-throw exception or throttle exception
		if (null == error) {
			error = new Exception("reconnect logic is currently throttled.  Please try again later.");
			if (logger.isLoggable(Level.FINEST)) {
	        	logger.log(Level.FINEST, error.toString());
			}
		} else {
			// The overall failure is recorded once more, on top of any per-attempt failure already
			// counted.
			throttle.registerAttempt(false);
			
	        if (logger.isLoggable(Level.WARNING)) {
	        	logger.log(Level.WARNING, error.toString());
	        }
		}
		
        // let next layer handle connection/communication exceptions
        throw new RuntimeException(error);
	}

	/** Connect to backend according to the reconnect strategy.
	 * If no service is discovered or the connection is rejected an exception is thrown.
	 */
	public final void connect() {
		if (connected) {
			// if connected check to see if port state is set
			if (connection.isConnected()) {
				return;
			}
		}

		// A null strategy matches no branch, so the call returns without connecting or throwing.
		if (reconnectStrategy == ReconnectStrategy.SameInstanceThenAnyInstance) {
			try {
				// Failure of the named instance is only logged; the fallback below decides the
				// outcome.
				connect(this.getName(), this.getInstance());
			}
			catch (RuntimeException e) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Same instance reconnect failed.");
				}
			}
			if (!connected) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Resetting throttle and retrying without specific instasnce.");
				}
				// reset the throttle; a new discovery will be done
				throttle.registerAttempt(true); 
				// A null instance lets discovery return any instance; an exception from this
				// attempt reaches the caller.
				connect(this.getName(), null);
			}
		}
		else if (reconnectStrategy == ReconnectStrategy.SameInstanceAlways) {
			connect(this.getName(), this.getInstance());
		}
		else if (reconnectStrategy == ReconnectStrategy.AnyInstance) {
			connect(this.getName(), null);
		}
	}

	/** Must be implemented by descendants */
	protected abstract Connection createConnection();

	/** Close connection */
	private void resetConnection() {
		// isConnected() also guards against a null connection, so close() is only tried on a live
		// one.
		if (isConnected()) {
			// reset connection - swallow exceptions
			try {
				connection.close();
			} catch (Exception ex) {
				// swallow connection close exceptions
			}
		}
		
		connected = false;
		connection = null;
		
		// Clearing port is what makes the next connect() rediscover the service instead of reusing
		// the old host.
		port = 0;
		
        if (logger.isLoggable(Level.INFO)) {
        	logger.log(Level.INFO, "Connection has been reset for service " + name);
        }
	}

	/** True only if IO connection is configured and connected */
	public final boolean isConnected() {
		return connected && connection != null && connection.isConnected();
	}

	/** {@inheritDoc} */
	public Object exec(String query) throws Exception {
		// Every exec and execAsync overload follows this pattern: one attempt, then on IOException
		// a reset, a reconnect with rediscovery and exactly one resend. A second IOException is
		// rethrown after another reset. Other exceptions pass through with the connection left as
		// is.
		connect();
		try {
			return connection.exec(query);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in exec", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				return connection.exec(query);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x) throws Exception {
		connect();
		try {
			return connection.exec(func, x);
		} catch (IOException e) {
			// log the error
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in exec", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				return connection.exec(func, x);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x, Object y) throws Exception {
		connect();
		try {
			return connection.exec(func, x, y);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in exec ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				return connection.exec(func, x, y);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x, Object y, Object z) throws Exception {
		connect();
		try {
			return connection.exec(func, x, y, z);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in exec ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				return connection.exec(func, x, y, z);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object[] params) throws Exception {
		connect();
		try {
			return connection.exec(func, params);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in exec ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				return connection.exec(func, params);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x) throws Exception {
		connect();
		try {
			connection.execAsync(func, x);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in execAsync ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				connection.execAsync(func, x);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x, Object y) throws Exception {
		connect();
		try {
			connection.execAsync(func, x, y);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in execAsync ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				connection.execAsync(func, x, y);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x, Object y, Object z) throws Exception {
		connect();
		try {
			connection.execAsync(func, x, y, z);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in execAsync ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				connection.execAsync(func, x, y, z);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object[] params) throws Exception {
		connect();
		try {
			connection.execAsync(func, params);
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO) ) {
				logger.log(Level.INFO, "Exception in execAsync ", e);
			}
			resetConnection();
			connect();
			
			try {
				// re-send message
				connection.execAsync(func, params);
			} catch(IOException ex) {
				// reset connection
				resetConnection();
				throw ex;
			}
		}
	}

	/** Service logical name */
	public final String getName() {
		return name;
	}

	/** Get the underlying connection associated with this service,
	 * or null if there is none.
	 */
	public final Connection getConnection() {
		return connection;
	}

	/** {@inheritDoc} */
	public int getTimeout() {
		return timeout;
	}
	
	/** {@inheritDoc} */
	public void setTimeout(int timeout) throws IOException {
		// The value is kept even without a connection; connect() applies it to each new
		// connection.
		this.timeout = timeout;
		
		if (connection != null) {
			connection.setTimeout(timeout);
		}
	}

	/** {@inheritDoc} */
	public String toString() {
		return "[Name=" + name + (null == instance ? "" : "; Instance=" + instance)+ "; Type=" + type + "; Connection=" + connection + "]";
	}

	/** {@inheritDoc} */
	public String getInstance() {
		return instance;
	}
	
	/** {@inheritDoc} */
	public String getServiceType() {
		return type;
	}

	/** {@inheritDoc} */
	public ReconnectStrategy getReconnectStrategy() {
		return reconnectStrategy;
	}
	
	/** {@inheritDoc} */
	public void setReconnectStrategy(ReconnectStrategy strategy) {
		reconnectStrategy = strategy;
	}
}
