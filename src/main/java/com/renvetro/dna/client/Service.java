package com.renvetro.dna.client;

import com.renvetro.dna.data.DataManager;

import java.io.IOException;

/** A thin layer over a "connection" object.  Connection objects 
 * encapsulate communication via specific technology or protocol.  
 * 
 * Host address, port and other parameters may be dynamically determined 
 * through the discovery mechanism.
 *  
 * If the service fails to connect an exception is thrown.  Services may 
 * reconnect according to their reconnect strategy.
 * 
 * Both synchronous and asynchronous methods are available.
 *
 */
public interface Service {
	/** Logical name of the service */
	String getName();
	
	/** For redundant services specifies the instance */
	String getInstance();
	
	/** Executes a query against the service.  For databases this implies the SQL query etc.
	 * For q this implies executing a q expression and returning a result.
	 * @return query result
	 */
	Object exec(String query) throws Exception;
	
	/** Executes a function (or a message)
	 * 
	 * @return an arbitrary function return value.
	 */
	Object exec(String func, Object x) throws Exception;
	
	/** Executes a function (or a message)
	 * 
	 * @return an arbitrary function return value.
	 */
	Object exec(String func, Object x, Object y) throws Exception;

	/** Executes a function (or a message)
	 * 
	 * @return an arbitrary function return value.
	 */
	Object exec(String func, Object x, Object y, Object z) throws Exception;

	/** Executes a function (or a message)
	 * 
	 * @return an arbitrary function return value.
	 */
	Object exec(String func, Object[] params) throws Exception;

	/** Executes a function (or a message) asynchronously with no return value */
	void execAsync(String func, Object x) throws Exception;
	
	/** Executes a function (or a message) asynchronously with no return value */
	void execAsync(String func, Object x, Object y) throws Exception;

	/** Executes a function (or a message) asynchronously with no return value */
	void execAsync(String func, Object x, Object y, Object z) throws Exception;

	/** Executes a function (or a message) asynchronously with no return value */
	void execAsync(String func, Object[] params) throws Exception;

	/** Subscribe to a data-source.  A specialized query that is used to 
	 * "subscribe" for a stream of data.
	 * 
	 * @return the runner managing the subscription
	 */
	SubscriptionRunner subscribe(SubscriptionCallback callback, String table);
	
	/** Makes a connection to the service.  If connection cannot be established, an exception 
	 * is thrown.
	 */
	void connect();
	
	/** True only if this service is connected */
	boolean isConnected();
	
	/** Returns the data manager object */
	DataManager getDataManager();
	
	/** Returns the connection object in case a developer needs to execute service-specific 
	 * APIs that are not covered by this general Service framework.  Object would need to 
	 * be cast to the correct/recognized type.
	 */
	Connection getConnection();
	
	/** Returns a service type (Q, C#, JAVA, SYBASE, etc) */
	String getServiceType();
	
	/** Returns a list of tables or views associated with the service */
	String[] getTables();

	/** Returns a list of views associated with the service */
	String[] getViews();
	
	/** Returns a list of functions associated with the service */
	String[] getFunctions();
	
	/** Return true if service supports function calls */
	boolean hasFunctionSupport();
	
	/** Does this service support querying? */
	boolean hasQuerySupport();
	
	/** Does this service support subscriptions? */
	boolean hasSubscriptionSupport();
	
	/** Get the current timeout */
	int getTimeout();
	
	/** Set the timeout */
	void setTimeout(int millis) throws IOException;
	
	/** Defines the service special reconnect strategy */
	void setReconnectStrategy(ReconnectStrategy strategy);
	
	/** Returns the service reconnect strategy */
	ReconnectStrategy getReconnectStrategy();
	
	/** Enum that defines the service rediscovery strategy */
	public enum ReconnectStrategy {
		/**
		 * Tries the named instance first. On failure the throttle is reset and discovery may pick
		 * any instance. This is the default in BaseService.
		 */
		SameInstanceThenAnyInstance,
		/**
		 * Reconnects only to the named instance; its failure goes straight to the caller with no
		 * fallback.
		 */
		SameInstanceAlways,
		/**
		 * Discovers with a null instance every time, so any instance may be used, including a
		 * different one from the last connection.
		 */
		AnyInstance
	}
}
