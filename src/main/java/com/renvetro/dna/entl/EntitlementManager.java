/*
 * Caches per-user entitlements fetched from a remote entitlement service and answers permission
 * checks from that cache. loadEntl finds the service through DiscoveryClient, runs getUserEntl for
 * the configured app id and service name, and splits the returned rows into a superuser flag and a
 * map of function to EXECUTE flag, both keyed by user. isSuperUser, isEntitledFor and
 * getUserEntitledFunctions only read those two tables, so they answer false or empty until
 * loadEntl has succeeded for that user, and removeEntl clears both. authenticate and
 * isDACSEntitled skip the cache and call the service on every request.
 */
package com.renvetro.dna.entl;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.data.Row;
import com.renvetro.dna.data.RowIterator;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntitlementManager implements EntitlementsProvider{

	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.entl.EntitlementManager");	
	/**
	 * Column positions in the most recent result table, set again on every load; they hold
	 * Integer.MIN_VALUE until the first load.
	 */
	int subserviceColIdx = Integer.MIN_VALUE;
	int entlColIdx = Integer.MIN_VALUE;
	int entlValueColIdx = Integer.MIN_VALUE;
	/**
	 * Maps user to (subservice to EXECUTE flag); a user appears here only after a load whose row
	 * loop finished without an exception.
	 */
	Hashtable<String, Hashtable<String, Boolean>> entlFunctionCache;
	Hashtable<String, Boolean> entlSuperuserCache;
	int appId;
	String entlServiceName;
	private final String serviceName;
	
	/*
	 * Entitlements is required to load and manage entitlements per service
	 * serviceName: the service whose entitlements are requested
	 */
	public EntitlementManager(String serviceName) {
		this.serviceName = serviceName;
		// AppID defaults to 0; a non-numeric value makes Integer.parseInt throw, so construction
		// fails.
		appId = Integer.parseInt(System.getProperty("AppID", "0"));
		entlServiceName = System.getProperty("EntlServiceName", "ENTITLEMENTS_SERVICE");
		entlFunctionCache = new Hashtable<String, Hashtable<String,Boolean>>();
		entlSuperuserCache = new Hashtable<String, Boolean>();
	}

	/*
	 * loadEntl loads and caches user's entitlements
	 */
	@Override
    public synchronized void loadEntl(String user) {
		try {
			// Dropping the old entries first means a failed load leaves the user with no cached
			// rights, so every check answers false rather than using the previous ones.
			removeEntl(user);

			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(entlServiceName);
		
			Object res = service.exec("getUserEntl", appId, user, serviceName);
			Table entitlements = service.getDataManager().toTable(res);
			subserviceColIdx = entitlements.getColumnIndex("subservice");
			entlColIdx = entitlements.getColumnIndex("entitlement");
			entlValueColIdx = entitlements.getColumnIndex("entlValue");

			boolean isSuperuser = false;
			Hashtable<String, Boolean> functionPerm = new Hashtable<String, Boolean>();
	        try {
				Row row = null;
				RowIterator r = entitlements.rowIterator();
				while (r.hasNext()) {
					row = r.next();
					// Cells come back as char arrays; a cell of another type throws
					// ClassCastException, which the inner catch logs, and then neither cache is
					// written for this user.
					String subservice = new String((char[]) row.get(subserviceColIdx));
					String entitlement = new String((char[]) row.get(entlColIdx));
					String entlValue = new String((char[]) row.get(entlValueColIdx));
					
					// Only the row with subservice "*" and entitlement "superuser" sets the flag;
					// parseBoolean gives true only for "true" in any case, so a value such as
					// "yes" counts as false.
					if (subservice.equals("*") && entitlement.equals("superuser")) {
						isSuperuser = Boolean.parseBoolean(entlValue);
					}else {
						// Other "*" rows and entitlements other than EXECUTE are ignored; if a
						// subservice repeats, the value from its last row wins.
						if (!subservice.equals("*") && entitlement.equals("EXECUTE")) {
							// cache this function permission
							functionPerm.put(subservice, Boolean.parseBoolean(entlValue));
						}
					}					
				}
				// Both caches are written together, only after the whole table has been read.
				entlSuperuserCache.put(user, isSuperuser);
				entlFunctionCache.put(user, functionPerm);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.toString(), e);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
		}

	}

	/*
	 * authenticate user's username and password passed to entitlement service
	 */
	@Override
	public boolean authenticate(String user, String pwd) {
		try {

			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(entlServiceName);

			// The reply must be a Boolean; any other reply, a null user or password, or a failed
			// lookup ends in the catch and returns false.
			Object res = service.exec("authenticate", user.toCharArray(), pwd.toCharArray());
			return (boolean)res;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			return false;
		}
	}

	@Override
	public synchronized boolean isDACSEntitled(String user, String exch, String[] codes) {
		try {

			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(entlServiceName);

			Object res = service.exec("isDACSEntitled", user, exch, codes);
			return (boolean)res;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			return false;
		}
	}
	
	
	/*
	 * isEntitledFor reads the cached passed user function entitlement.
	 */
	@Override
    public synchronized boolean isEntitledFor(String user, String function) {
		// A superuser passes every function check, even for a function whose flag is false.
		if (isSuperUser(user)) {
			return true;
		}else {
			if(entlFunctionCache.containsKey(user)) {
				Hashtable<String, Boolean> functionPerm = entlFunctionCache.get(user);
				// An unknown user and a function without an EXECUTE row both fall through to
				// false.
				if (functionPerm.containsKey(function)){
					return functionPerm.get(function);
				}
			}
		}
		return false;
	}

	/*
	 * isSuperUser returns the cached passed user entitlement
	 */
	@Override
    public synchronized boolean isSuperUser(String user) {
		if (entlSuperuserCache.containsKey(user)) {
			return entlSuperuserCache.get(user);
		}else {
			return false;
		}

	}

	@Override
    public synchronized void removeEntl(String user) {
		
		if (entlFunctionCache.containsKey(user)) {
			entlFunctionCache.remove(user);
		}
		
		if (entlSuperuserCache.containsKey(user)) {
			entlSuperuserCache.remove(user);
		}
	}

	@Override
	public List<String> getUserEntitledFunctions(String user) {
		List<String> list = new ArrayList<String>();
		if(entlFunctionCache.containsKey(user)) {
			Hashtable<String, Boolean> functionPerm = entlFunctionCache.get(user);

			Enumeration<String> keys = functionPerm.keys();
			while (keys.hasMoreElements()){
				String aKey = keys.nextElement();
				// Only functions whose flag is true are listed, in the hashtable's enumeration
				// order, which is not sorted.
				if (functionPerm.get(aKey)) {
					list.add(aKey);
				}
			}
		}
		
		return list;
	}

}
