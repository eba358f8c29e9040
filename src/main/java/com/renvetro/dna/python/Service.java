/*
 * Static pass-throughs that forward a query string, or a function name with parameters, to a
 * client-side service, either synchronously or asynchronously.
 */
package com.renvetro.dna.python;

public class Service {
	public static Object execute(com.renvetro.dna.client.Service s, String query) throws Exception {
		return s.exec(query);
	}
	
	public static Object execute(com.renvetro.dna.client.Service s, String func, Object[] params) throws Exception {		
		return s.exec(func, params);
	}
	
	public static void executeAsync(com.renvetro.dna.client.Service s, String func, Object[] params) throws Exception {
		s.execAsync(func, params);
	}

}
