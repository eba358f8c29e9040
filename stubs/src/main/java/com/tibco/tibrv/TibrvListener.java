// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvListener: an interest in a subject (RV wildcards
// '*' and '>' allowed) held as an ActiveMQ topic subscription; each message is put on the given queue.
package com.tibco.tibrv;

import javax.jms.Session;

public class TibrvListener {
	final TibrvMsgCallback callback;
	private final String subject;
	private final Session session;
	private volatile boolean valid = true;

	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject,
			Object closure) throws TibrvException {
		if (queue == null || callback == null || transport == null) {
			throw new TibrvException("queue, callback and transport are required");
		}
		TibrvTransport.checkSubject(subject, true);
		this.callback = callback;
		this.subject = subject;
		this.session = transport.subscribe(subject, this, queue);
	}

	public String getSubject() {
		return subject;
	}

	boolean isValid() {
		return valid;
	}

	/** Stops delivery; events already queued for this listener are dropped. */
	public void destroy() {
		valid = false;
		TibrvTransport.closeQuietly(session);
	}
}
