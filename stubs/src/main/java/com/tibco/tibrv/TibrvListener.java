// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvListener: an interest in a subject (RV wildcards
// '*' and '>' allowed) held as an ActiveMQ topic subscription; each message is put on the given queue.
package com.tibco.tibrv;

public class TibrvListener {
	final TibrvMsgCallback callback;
	private final String subject;

	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject,
			Object closure) throws TibrvException {
		if (queue == null || callback == null || transport == null) {
			throw new TibrvException("queue, callback and transport are required");
		}
		TibrvTransport.checkSubject(subject, true);
		this.callback = callback;
		this.subject = subject;
		transport.subscribe(subject, this, queue);
	}

	public String getSubject() {
		return subject;
	}
}
