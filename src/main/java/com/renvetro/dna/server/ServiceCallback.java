/*
 * Hooks for the service lifecycle, client login and logout, function calls and table
 * subscriptions; when clientConnected returns false, ClientHandler closes the connection.
 */
package com.renvetro.dna.server;

public interface ServiceCallback {

	void serviceStarted(Service service);
	void serviceStatusChanged(Service service, boolean active);
	boolean clientConnected(Service service, String userid, String pwd, String hostname);
	void clientDisconnected(Service service, String userid, String hostname);
	
	Object function(String user, Service service, String function, Object[] args,boolean resultExpected) throws Exception;	
	Object subscription(Service service, String table);
}
