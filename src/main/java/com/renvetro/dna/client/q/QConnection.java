package com.renvetro.dna.client.q;

import com.renvetro.dna.client.Connection;
import com.renvetro.dna.discovery.Credentials;
import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.c;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Wraps a single dnac link: exec methods forward to k() and wait for a reply, execAsync methods
 * forward to ks(). The link is null until connect() runs.
 */
public class QConnection implements Connection {

	public static final String SUB_FUNCTION = "sub";

	protected dnac connection = null;

	// True timeout values are in ms
	protected int timeout = 0;
	protected boolean keepalive;

	protected String host;
	protected int port;

	/**
	 * When null, connect() opens the link without credentials.
	 */
	private Credentials credentials;

	/**
	 * @param host
	 * @param port
	 */
	public QConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Optional authentication.
	 *
	 * @param host
	 * @param port
	 * @param credentials
	 */
	public QConnection(String host, int port, Credentials credentials) {
		this(host, port);
		this.credentials = credentials;
	}

	/**
	 * Connects to this DNA service.
	 * Parameters are already pre-configured
	 *
	 * @throws c.KException
	 * @throws IOException
	 */


	@Override
	public final boolean connect() throws c.KException, IOException {

		// A new dnac is built only when there is none yet or its socket has closed, so calling
		// connect() again on a live link is a no-op.
		if (null == connection || !isConnected()) {

			if (null == credentials) {
				connection = new dnac(this.host, this.port, getTimeout());
			} else {
				// Credentials are passed as one "userId:password" string.
				connection = new dnac(this.host, this.port, credentials.getUserId() + ":" + credentials.getPassword(), getTimeout());
			}
			//now set timeout and keepalive values
			setTimeout(this.timeout);
			// Both setters only touch the socket once connection exists and is connected, so they
			// must run after the dnac is built. This is also how a timeout set before connect()
			// reaches the socket.
			setKeepAlive(DnaProperties.DNA_CLIENT_CONNECTION_KEEPALIVE_VALUE);
		}

		// Reports the state after the attempt; a link that was already open returns true without
		// reconnecting.
		return isConnected();
	}

	/**
	 * Runs an arbitrary query or function on the DNA
	 * that doesn't take any parameters.
	 *
	 * @param query Query/function to run.
	 * @return Query/function result returned by
	 * the DNA.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object exec(String query) throws c.KException, IOException {
		// Before connect(), connection is null and every exec, execAsync, waitForUpdate and close
		// call throws NullPointerException; isConnected reports false.
		return connection.k(query);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes a single parameter.
	 *
	 * @param func Function to run.
	 * @param x    First parameter
	 * @return Query/function result returned by
	 * the DNA.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object exec(String func, Object x) throws c.KException, IOException {
		return connection.k(func, x);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes two parameters.
	 *
	 * @param func Function to run.
	 * @param x    First parameter.
	 * @param y    Second parameter.
	 * @return Query/function result returned by
	 * the DNA.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object exec(String func, Object x, Object y) throws c.KException, IOException {
		return connection.k(func, x, y);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes three parameters.
	 *
	 * @param func Function to run.
	 * @param x    First parameter.
	 * @param y    Second parameter.
	 * @param z    Third parameter.
	 * @return Query/function result returned by
	 * the DNA.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object exec(String func, Object x, Object y, Object z) throws c.KException, IOException {
		return connection.k(func, x, y, z);
	}

	/**
	 * Runs an arbitrary function on the DNA.
	 *
	 * @param func   Function to run.
	 * @param params Function parameters.
	 * @return Query/function result returned by
	 * the DNA.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object exec(String func, Object[] params) throws c.KException, IOException {
		return connection.k(func, params);
	}

	/**
	 * Runs an arbitrary query or function on the DNA
	 * that doesn't take any parameters, without waiting for a result.
	 *
	 * @param query Query/function to run.
	 * @throws IOException
	 */
	public void execAsync(String query) throws IOException {
		connection.ks(query);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes a single parameter, without waiting for a result.
	 *
	 * @param func Function to run.
	 * @param x    First parameter
	 * @throws IOException
	 */
	@Override
	public void execAsync(String func, Object x) throws IOException {
		connection.ks(func, x);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes two parameters, without waiting for a result.
	 *
	 * @param func Function to run.
	 * @param x    First parameter.
	 * @param y    Second parameter.
	 * @throws IOException
	 */
	@Override
	public void execAsync(String func, Object x, Object y) throws IOException {
		connection.ks(func, x, y);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * that takes three parameters, without waiting for a result.
	 *
	 * @param func Function to run.
	 * @param x    First parameter.
	 * @param y    Second parameter.
	 * @param z    Third parameter.
	 * @throws IOException
	 */
	@Override
	public void execAsync(String func, Object x, Object y, Object z) throws IOException {
		connection.ks(func, x, y, z);
	}

	/**
	 * Runs an arbitrary function on the DNA
	 * without waiting for a result.
	 *
	 * @param func   Function to run.
	 * @param params Function parameters.
	 * @throws IOException
	 */
	@Override
	public void execAsync(String func, Object[] params) throws IOException {
		connection.ks(func, params);
	}

	/**
	 * Issues a subscription request to the
	 * DNA.
	 *
	 * @param table              Name of the rolling view to
	 *                           subscribe to.
	 * @param subscriptionParams Any additional subscription
	 *                           parameters that this DNA needs.
	 * @return Data recovered as part of this
	 * subscription.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object subscribe(String table, c.Dict subscriptionParams) throws c.KException, IOException {
		return exec(".dna.subscribe", table, subscriptionParams);
	}

	/**
	 * Waits for notification of a rolling view
	 * update.
	 *
	 * @return Update received as part of this
	 * subscription.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object waitForUpdate() throws c.KException, IOException {
		// Reads the next message pushed by the server. With the default timeout of 0 this blocks
		// until data arrives or the socket is closed.
		return connection.k();
	}

	/**
	 * Waits for notification of a rolling view
	 * update.
	 *
	 * @return Update received as part of this
	 * subscription, or null when none arrived
	 * within timeout ms.
	 * @throws c.KException
	 * @throws IOException
	 */
	@Override
	public Object waitForUpdate(long timeout) throws Exception {
		// The wait is bounded by the socket's read timeout, set for this call only; 0 waits as
		// long as waitForUpdate().
		connection.s.setSoTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
		try {
			return waitForUpdate();
		} catch (SocketTimeoutException e) {
			return null;
		} finally {
			connection.s.setSoTimeout(this.timeout);
		}
	}

	/**
	 * Returns <b>true</b> if connection to
	 * the service is established.
	 *
	 * @return <b>true</b> if connection to
	 * the service is established.
	 */
	@Override
	public final boolean isConnected() {
		return connection != null && !connection.s.isClosed();
	}

	/**
	 * Returns the connection timeout.
	 *
	 * @return connection timeout.
	 */
	@Override
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Sets the connection timeout.
	 *
	 * @throws java.net.SocketException
	 */
	@Override
	public void setTimeout(int timeout) throws IOException {
		// The value is kept even while disconnected so connect() can reapply it to the next
		// socket.
		this.timeout = timeout;
		if (connection != null && connection.s != null && connection.s.isConnected()) {
			// SO_TIMEOUT is in ms, and 0 means reads never time out.
			connection.s.setSoTimeout(timeout);
		}
	}

	/**
	 * Terminates this connection.
	 *
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		connection.close();
	}

	/**
	 * Returns string representation of
	 * this connection.
	 *
	 * @return String representation of this
	 * connection.
	 */
	@Override
	public String toString() {
		// The Q password is not kept in the host or port fields, so it never appears here.
		return "[Host=" + host + "; port=" + port + "]";
	}

	/**
	 * Get SO_KEEPALIVE value
	 *
	 * @return SO_KEEPALIVE
	 */
	@Override
	public boolean getKeepAlive() {
		return keepalive;
	}

	/**
	 * Sets SO_KEEPALIVE option on tcp
	 *
	 * @param keepAlive - boolean
	 * @throws java.net.SocketException
	 */
	@Override
	public void setKeepAlive(boolean keepAlive) throws IOException {
		keepalive = keepAlive;
		if (connection != null && connection.s != null && connection.s.isConnected()) {
			// Applies only to the current socket; connect() replaces this with the DnaProperties
			// value on each new link.
			connection.s.setKeepAlive(keepalive);
		}
	}
}
