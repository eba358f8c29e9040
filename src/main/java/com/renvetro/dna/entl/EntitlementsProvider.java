package com.renvetro.dna.entl;

import java.util.List;

/**
 * Entitlement checks keyed by user name. In EntitlementManager the cached checks only read what
 * loadEntl stored and never load on their own.
 */
public interface EntitlementsProvider{

	/*
	 * loadEntl loads and caches user's entitlements
	 */
	public void loadEntl(String user);
	
	/*
	 * isSuperUser returns the cached passed user entitlement
	 */
	public boolean isSuperUser(String user);

	/*
	 * removeEntl drops the cached entitlements of the passed user.
	 */
	public void removeEntl(String user);

	/*
	 * isEntitledFor reads the cached passed user function entitlement.
	 */
	public boolean isEntitledFor(String user, String function);

	/*
	 * getUserEntitledFunctions returns the queries the user is entitled to execute.
	 */
	public List<String> getUserEntitledFunctions(String user);

	/*
	 * authenticate checks the user's username and password.
	 */
	public boolean authenticate(String user, String password);
	
	/*
	 * isDACSEntitled checks the user's entitlement for the given exchange and codes.
	 */
	public boolean isDACSEntitled(String user, String exch, String[] codes);	
	
}
