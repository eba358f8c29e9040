package com.renvetro.dna.server.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Request handler for one session, created and kept by SessionManager under the session ID.
 */
public interface ISessionHandler {

	/**
	 * Attempts to handle message, return null to indicate that message has not been handled
	 * @param request
	 * @return HTTPResponse or null if no response is available for this message
	 */
	public HttpResponse handleRequest(HttpRequest request);
	
	/**
	 * Called by session manager on shutdown
	 */
	public void close();
	
}
