package com.renvetro.dna.client.q;

import com.renvetro.dna.client.BaseService;
import com.renvetro.dna.client.Connection;
import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.ServiceType;
import com.renvetro.dna.client.SubscriptionCallback;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.discovery.AuthenticationManager;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reference implementation of the DNA
 * Q service.
 * Uses Q Java wrapper class. Interoperates
 * with kx implementation of the kdb
 * engine.
 */
@ServiceType(value = {"JAVA", "Q", "C#"})
public class QService extends BaseService implements Service {

	static Logger logger = Logger.getLogger(QService.class.getName());

	public QService(DiscoveryClient discovery, Message heartbeat) throws Exception {
		super(discovery, heartbeat);
	}

	// Credentials are looked up per service name and instance for every new connection. If the
	// lookup yields null, QConnection connects without authentication.
	@Override
	protected Connection createConnection() {
		AuthenticationManager authenticationManager = discovery.getAuthenticationManager();
		return new QConnection(host, port, authenticationManager.getCredentials(name, instance));
	}

	/**
	 * Returns <b>true</b> if this DNA service
	 * supports function invocation (exec).
	 * If this method returns <b>false</b>
	 * call to exec() or execAsync() on a
	 * DNA connection obtained for this
	 * service will result in
	 * UnsupportedOperationException being thrown.
	 *
	 * @return <b>true</b> if this DNA service
	 * supports function invocation (exec).
	 */
	@Override
	public boolean hasFunctionSupport() {
		// All three capabilities are reported, so exec, query and subscription calls on a QService
		// connection are never rejected.
		return true;
	}

	/**
	 * Returns <b>true</b> if this DNA service
	 * supports querying.
	 * If this method returns <b>false</b>
	 * call to executing a query
	 * on a DNA connection obtained for this
	 * service will result in
	 * UnsupportedOperationException being thrown.
	 *
	 * @return <b>true</b> if this DNA service
	 * supports querying.
	 */
	@Override
	public boolean hasQuerySupport() {
		return true;
	}

	/**
	 * Returns <b>true</b> if this DNA service
	 * supports subscription.
	 * If this method returns <b>false</b>
	 * calls to subscribe() and waitForUpdate() on a
	 * DNA connection obtained for this
	 * service will result in
	 * UnsupportedOperationException being thrown.
	 *
	 * @return <b>true</b> if this DNA service
	 * supports subscription.
	 */
	@Override
	public boolean hasSubscriptionSupport() {
		return true;
	}

	/**
	 * Returns data manager associated
	 * with this DNA only if this DNA
	 * supports HDB and RT- kdb usage mode.
	 * Must return null if this DNA doesn't
	 * have this support.
	 *
	 * @return Data manager associated
	 * with this DNA.
	 */
	@Override
	public final DataManager getDataManager() {
		return QDataManager.getInstance();
	}

	/**
	 * Returns the list of functions
	 * exported by this DNA.
	 *
	 * @return List of functions
	 * exported by this DNA.
	 */
	@Override
	public String[] getFunctions() {
		try {
			// A q system command. A symbol list or a general list of names (a Java service's reply)
			// gives a String[]; any failure yields an empty array instead of an exception.
			return Utils.toSymList(exec("\\f"));
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Could not obtain a view list", e);
			}

			return new String[0];
		}
	}

	/**
	 * Returns the list of rolling views
	 * exported by this DNA.
	 *
	 * @return List of rolling views
	 * exported by this DNA.
	 */
	@Override
	public String[] getTables() {
		try {
			// Lists tables in the root namespace. Failures give an empty array, so callers cannot
			// tell "no tables" from "service unreachable".
			return Utils.toSymList(exec("tables`."));
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Could not obtain a view list", e);
			}

			return new String[0];
		}
	}

	/**
	 * Returns the list of additional views
	 * exported by this DNA.
	 *
	 * @return List of additional views
	 * exported by this DNA.
	 */
	@Override
	public String[] getViews() {
		try {
			// Same fallback as getTables(): any error becomes an empty array.
			return Utils.toSymList(exec("views`."));
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Could not obtain a view list", e);
			}

			return new String[0];
		}
	}

	/**
	 * Starts subscription for the
	 * specified rolling view.
	 *
	 * @param callback Object implementing
	 *                 a callback interface.
	 * @param table    Name of the rolling view to
	 *                 subscribe to.
	 * @return Instance of subscription
	 * runner that can be used to cancel
	 * subscription and/or this client.
	 */
	@Override
	public SubscriptionRunner subscribe(SubscriptionCallback callback, String table) {
		// The runner starts its own thread in its constructor, so the subscription is live as soon
		// as this returns.
		return new QSubscriptionRunner(this, callback, table);
	}
}
