/*
 * Default callback: it logs each event at FINE, accepts every login, runs function calls through
 * the FunctionHandler that the service has registered under that name, and refuses all
 * subscriptions. SecuredServiceCallback extends it with authentication and entitlement checks.
 */
package com.renvetro.dna.server;

import java.lang.reflect.Array;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicServiceCallback implements ServiceCallback {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.server.BasicServiceCallback");
	@Override
	public void serviceStarted(Service service) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.serviceStarted: service="+service.getName());
	}

	@Override
	public void serviceStatusChanged(Service service, boolean active) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.serviceStatusChanged: service="+service.getName()+", active="+active);
	}

	@Override
	public boolean clientConnected(Service service, String userid, String pwd,
			String hostname) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.clientConnected: service="+service.getName()+", handle="+service.getThreadLocalCH().getHandle()+", userid="+userid+", hostname="+hostname);
		//Provide your authentication here and return true on the accept else false
		return true;
	}
	@Override
	public void clientDisconnected(Service service, String userid, String hostname) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.clientDiconnected: service="+service.getName()+", handle="+service.getThreadLocalCH().getHandle()+", userid="+userid+", hostname="+hostname);
	}

	@Override
	public Object function(String user, Service service, String function,
			Object[] args, boolean resultExpected) throws Exception {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.function: service="+service.getName()+", function="+function+"(with "+Array.getLength(args)+" parameters), sync="+resultExpected);
		// The function is looked up in the service's registry under a read lock; built-ins and
		// anything added by registerFunction are found here.
		FunctionHandler fhandle = service.getFunction(function);
		if (fhandle == null) {
			// An unknown name throws; ClientHandler turns that into an error reply for synchronous
			// calls and only logs it for asynchronous ones.
			throw new RuntimeException(function + " not supported");
		}

		// resultExpected is passed through unchanged, so handlers can tell a synchronous request
		// from a fire-and-forget one.
		return fhandle.function(service, function, args, resultExpected);
	}

	@Override
	public Object subscription(Service service, String table) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "ServiceCallback.subscription: service="+service.getName()+", table="+table);
		// Every table is refused, so subscriptions need a subclass that overrides this method.
		throw new RuntimeException(table+" not available for subscription");
	}
}
