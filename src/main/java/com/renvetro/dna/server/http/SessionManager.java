/*
 * Keeps one session handler per session ID in a process-wide singleton. getSessionHandler creates
 * a DefaultSessionHandler the first time an ID is seen and returns that same handler afterwards.
 * clearSession and clearSessions remove handlers and close them. Both paths lock handlerMap, so
 * creation and removal never interleave.
 */
package com.renvetro.dna.server.http;

import com.renvetro.dna.util.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionManager {

	private static final Logger logger = Logger.getLogger(SessionManager.class.getName());

	private final Map<String, ISessionHandler> handlerMap = new HashMap<String, ISessionHandler>();
	
	private static SessionManager instance = new SessionManager();
	
	private SessionManager() {
	}
	
	public static SessionManager getInstance() {
		return instance;
	}

	public ISessionHandler getSessionHandler(final String sessionID) {
		if (Utils.isNullOrEmpty(sessionID)) {
			throw new IllegalStateException("Can't process null session id");
		}
		
		synchronized (handlerMap) {
			ISessionHandler h = handlerMap.get(sessionID);
			if (h == null) {
				h = new DefaultSessionHandler(sessionID);
				handlerMap.put(sessionID, h);
			}
			return h;
		}
	}
	
	/**
	 * Removes a single session from the manager and closes it
	 * @param sessionID
	 */
	public void clearSession(String sessionID) {
		clearSessions(Arrays.asList(sessionID));
	}

	/**
	 * Removes sessions from the manager and closes them
	 * @param expired
	 */
	public void clearSessions(Collection<String> expired) {
		synchronized (handlerMap) {
			for (String id : expired) {
				// An unknown ID is skipped for closing but still logged; an exception from close
				// is swallowed so that the remaining IDs are still processed.
				ISessionHandler h = handlerMap.remove(id);
				if (h != null) {
					try {
						h.close();
					} catch (Exception ignore) {}
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Removed from manager and closed session ID [" + id + "]");
				}
			}
		}
	}
}
