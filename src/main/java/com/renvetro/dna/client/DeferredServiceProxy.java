package com.renvetro.dna.client;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.Throttle;

import java.io.IOException;

/** A special service proxy which operates in a "deferred resolution" mode. 
 * This service object is created by the service factory when a service
 * has not been discovered yet.
 * 
 * <p>
 * On each call the proxy attempts (throttled) to discover the service and 
 * delegates to it once resolved.
 * </p>
 *
 */
final class DeferredServiceProxy implements Service {
	/**
	 * Read once at class load from system properties, defaulting to 2 attempts per 3000 ms. A
	 * non-numeric value makes class initialisation fail with NumberFormatException.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = Integer.parseInt(System.getProperty(DnaProperties.DNA_MAX_CONNECTION_ATTEMPTS_PROPERTY, DnaProperties.DNA_MAX_CONNECTION_ATTEMPTS_DEFAULT));
	private static final long THROTTLE_INTERVAL = Long.parseLong(System.getProperty(DnaProperties.DNA_CONNECTION_THROTTLE_INTERVAL_PROPERTY, DnaProperties.DNA_CONNECTION_THROTTLE_INTERVAL_DEFAULT));
	
	/** The service this proxy binds to */
	protected Service service = null;
	
	private ServiceFactory serviceFactory;
	private DiscoveryClient discovery;
	private String name;
	private String instance;
	
	private Throttle throttle;
	private ReconnectStrategy reconnectStrategy = null;
	
	/** Constructor */
	public DeferredServiceProxy(ServiceFactory serviceFactory, DiscoveryClient discovery, String name, String instance) {
		this.serviceFactory = serviceFactory;
		this.discovery = discovery;
		this.name = name;
		this.instance = instance;
		
		//create throttle
		throttle = new Throttle(THROTTLE_INTERVAL, MAX_CONNECTION_ATTEMPTS);
	}
	
	/** Attempt to resolve the deferred service if possible */
	public Service resolve() {
		// Once resolved, the service is kept for good and the throttle is no longer consulted.
		if (null == service) {
			// While throttled no discovery is made; callers get null, and most methods then throw
			// "not found".
			if (throttle.isThrottled()) {
				return null;
			}
			
			// attempt to re-discover service here:
			Message hb = discovery.discoverService(this);
			
			if (null != hb) {
				// hb is non-null here, so the factory builds a concrete service, returns null when
				// building it failed, or throws for an unknown type. That exception leaves resolve()
				// before the attempt is registered.
				service = serviceFactory.getService(hb, name, instance, false);
			}
			
			// A strategy set while unresolved is handed on so it is not lost.
			if (service != null && reconnectStrategy != null) {
				service.setReconnectStrategy(reconnectStrategy);
			}
			
			// Failed discoveries count toward the throttle limit.
			throttle.registerAttempt(service != null);
		}
		
		return service;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	/** Delegate calls to the underlying service if any
	 * Otherwise throw an exception
	 */ 
	
	
	/** {@inheritDoc} */
	public void connect() {
		// Unlike the exec methods, connect() does nothing when the service is unresolved.
		if (null != resolve()) {
			service.connect();
		}
	}

	/** {@inheritDoc} */
	public Object exec(String query) throws Exception {
		if (null != resolve()) {
			return service.exec(query);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x) throws Exception {
		if (null != resolve()) {
			return service.exec(func, x);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x, Object y) throws Exception {
		if (null != resolve()) {
			return service.exec(func, x, y);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object x, Object y, Object z) throws Exception {
		if (null != resolve()) {
			return service.exec(func, x, y, z);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public Object exec(String func, Object[] params) throws Exception {
		if (null != resolve()) {
			return service.exec(func, params);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x) throws Exception {
		if (null != resolve()) {
			service.execAsync(func, x);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x, Object y) throws Exception {
		if (null != resolve()) {
			service.execAsync(func, x, y);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object x, Object y, Object z) throws Exception {
		if (null != resolve()) {
			service.execAsync(func, x, y, z);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public void execAsync(String func, Object[] params) throws Exception {
		if (null != resolve()) {
			service.execAsync(func, params);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public Connection getConnection() {
		if (null != resolve()) {
			return service.getConnection();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public DataManager getDataManager() {
		if (null != resolve()) {
			return service.getDataManager();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public String[] getFunctions() {
		if (null != resolve()) {
			return service.getFunctions();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public String getInstance() {
		// known without resolving the service
		return instance;
	}
	
	/** {@inheritDoc} */
	public String getName() {
		// known without resolving the service
		return name;
	}

	/** {@inheritDoc} */
	public String getServiceType() {
		if (null != resolve()) {
			return service.getServiceType();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public String[] getTables() {
		if (null != resolve()) {
			return service.getTables();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public String[] getViews() {
		if (null != resolve()) {
			return service.getViews();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public boolean hasFunctionSupport() {
		if (null != resolve()) {
			return service.hasFunctionSupport();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public boolean hasQuerySupport() {
		if (null != resolve()) {
			return service.hasQuerySupport();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public boolean hasSubscriptionSupport() {
		if (null != resolve()) {
			return service.hasSubscriptionSupport();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public boolean isConnected() {
		// Reports false rather than throwing while unresolved.
		if (null != resolve()) {
			return service.isConnected();
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public SubscriptionRunner subscribe(SubscriptionCallback callback, String table) {
		// Does not resolve here; each call returns a new runner that starts its own background
		// thread.
		return new DeferredSubscriptionRunner(this, callback, table);
	}

	/** {@inheritDoc} */
	public int getTimeout() {
		if (null != resolve()) {
			return service.getTimeout();
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}
	

	/** {@inheritDoc} */
	public void setTimeout(int timeout) throws IOException {
		if (null != resolve()) {
			service.setTimeout(timeout);
		} else {
			throw new RuntimeException("Service " + name + " is not found!");
		}
	}

	/** {@inheritDoc} */
	public ReconnectStrategy getReconnectStrategy() {
		// Neither strategy accessor calls resolve(), so they never trigger discovery.
		if (service != null) {
			return service.getReconnectStrategy();
		}
		else {
			return reconnectStrategy;
		}
	}
	
	/** {@inheritDoc} */
	public void setReconnectStrategy(ReconnectStrategy strategy) {
		if (service != null) {
			service.setReconnectStrategy(strategy);
		}
		else {
			reconnectStrategy = strategy;
		}
	}
	
}
