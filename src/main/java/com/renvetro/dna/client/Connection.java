package com.renvetro.dna.client;

import com.renvetro.dna.util.c;

import java.io.IOException;

/** A connection abstracts low level communication between the client and the server, and provides
 * high-level methods to send messages and receive and interpret results.  Connection implementations
 * must deal specifically with the protocols used over the wire --- e.g. Q, Sybase etc.
 *
 */
public interface Connection {
	/** Execute a query over this connection.  Each connection would need to interpret/transform 
	 * the query and send to a server.
	 * 
	 * @param query functional query; for Q this is a ASCII string q statement; for database this
	 * is a SQL statement (depending ASCII/unicode if applicable).
	 * 
	 * @return result of the query
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object exec(String query) throws Exception;

	/** Execute a function over this connection.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the single argument
	 * @return result of the query
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object exec(String func, Object x) throws Exception;

	/** Execute a function over this connection.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the first argument
	 * @param y the second argument
	 * @return result of the query
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object exec(String func, Object x, Object y) throws Exception;
	
	/** Execute a function over this connection.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the first argument
	 * @param y the second argument
	 * @param z the third argument
	 * @return result of the query
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object exec(String func, Object x, Object y, Object z) throws Exception;
	
	/** Execute a function over this connection.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param params the function arguments
	 * @return result of the query
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object exec(String func, Object[] params) throws Exception;
	
	/** Execute an function over this connection asynchronously.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the single argument
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	void execAsync(String func, Object x) throws Exception;

	/** Execute an function over this connection asynchronously.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the first argument
	 * @param y the second argument
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	void execAsync(String func, Object x, Object y) throws Exception;

	/** Execute an function over this connection asynchronously.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param x the first argument
	 * @param y the second argument
	 * @param z the third argument
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	void execAsync(String func, Object x, Object y, Object z) throws Exception;

	/** Execute an function over this connection asynchronously.  Each connection would need to interpret/transform
	 * the function and send to a server.
	 * 
	 * @param func the name of the function to execute
	 * @param params the function arguments
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	void execAsync(String func, Object[] params) throws Exception;
	
	/** Subscribe to a table and initial subscription image.
	 * 
	 * @param table a table or an equivalent, to which a client subscribes for updates
	 * @param dict parameters for the subscription
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object subscribe(String table, c.Dict dict) throws Exception;
	
	/** Waits for an update to arrive from the server.  Users can call this method repeatedly
	 * to receive a continuous stream of data. 
	 * 
	 * @return the data payload of the message sent over the wire.
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object waitForUpdate() throws Exception;
	
	/** Waits for an update to arrive from the server.  Users can call this method repeatedly
	 * to receive a continuous stream of data. 
	 * 
	 * @param maxWaitInMillis maximum wait time until this method returns.
	 * @return the data payload of the message sent over the wire.
	 * @throws Exception If error occurred while executing the request or if the server responded with an error
	 */
	Object waitForUpdate(long maxWaitInMillis) throws Exception;
	
	/** Returns true only is connection is connected */
	boolean isConnected();

	/** Get connection timeout */
	int getTimeout();

	/** Set connection timeout.
	 * @throws IOException 
	 */
	void setTimeout(int timeout) throws IOException;
	
	/** Get connection keep-alive value */
	boolean getKeepAlive();

	/** Set connection keep-alive */
	void setKeepAlive(boolean keepAlive) throws IOException;
	
	/** Make an attempt to connect to backend.  If connection cannot be established, an exception 
	 * is thrown. 
	 * 
	 * @return true if connection was established, false otherwise
	 * @throws Exception Connection errors 
	 */
	boolean connect() throws Exception;

	/** Close existing connection
	 * 
	 * @throws Exception
	 */
	void close() throws Exception;
}
