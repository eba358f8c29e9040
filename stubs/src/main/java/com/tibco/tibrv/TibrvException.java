// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvException: the checked error of every Rendezvous call
// made through the ActiveMQ-backed stand-ins in this package.
package com.tibco.tibrv;

public class TibrvException extends Exception {
	private static final long serialVersionUID = 1L;

	public TibrvException(String message) {
		super(message);
	}

	public TibrvException(String message, Throwable cause) {
		super(message, cause);
	}
}
