/*
 * Adds entitlement checks to the basic callback: logins must authenticate, each user's rights are
 * loaded at login and kept until that user's last connection closes, and every function call is
 * checked against the caller's rights before dispatch.
 */
package com.renvetro.dna.server;

import com.renvetro.dna.entl.EntitlementManager;
import com.renvetro.dna.entl.EntitlementsProvider;

import java.util.HashMap;
import java.util.Map;

public class SecuredServiceCallback extends BasicServiceCallback implements ServiceCallback {
	EntitlementsProvider entlManager;
	/** Open connections per user: rights are cached per user and dropped when the last one closes. */
	private final Map<String, Integer> logins = new HashMap<String, Integer>();
	public SecuredServiceCallback(String serviceName){
		this.entlManager = new EntitlementManager(serviceName);
	}
	@Override
	public boolean clientConnected(Service service, String userid, String pwd,
			String hostname) {
		boolean authenticated = this.entlManager.authenticate(userid, pwd);
		if (!authenticated)
			return false;
		// Rights are loaded on every successful login, even if the user already has an open
		// connection.
		this.entlManager.loadEntl(userid);
		synchronized (logins) {
			// Counts open connections per user; a second login by the same user takes the count
			// from 1 to 2.
			logins.merge(userid, 1, Integer::sum);
		}
		return super.clientConnected(service, userid, pwd, hostname);
	}
	@Override
	public void clientDisconnected(Service service, String userid, String hostname) {
		super.clientDisconnected(service, userid, hostname);
		synchronized (logins) {
			// The decrement from 2 leaves 1 and keeps the rights cached; from 1 it reaches 0, so
			// the entry and the cached rights are dropped.
			if (logins.merge(userid, -1, Integer::sum) > 0)
				return;
			logins.remove(userid);
		}
		this.entlManager.removeEntl(userid);
	}

	@Override
	public Object function(String user, Service service, String function, Object[] args,boolean resultExpected) throws Exception
	{
		// The user is the connection's login name, passed in by ClientHandler or
		// execLocalFunction.
		if (!this.entlManager.isEntitledFor(user, function)) {
			throw new RuntimeException(function + " no permissions to execute");
		}
		return super.function(user,service,function,args,resultExpected);
	}

}
