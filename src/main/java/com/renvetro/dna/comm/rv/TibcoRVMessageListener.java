package com.renvetro.dna.comm.rv;

import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.Transport;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of the TibrvMsgCallback that passes received messages on to a MessageListener.
 */
public class TibcoRVMessageListener implements TibrvMsgCallback {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.rv.TibcoRVMessageListener");
	
	private Transport transport = null;
	private MessageListener listener = null;
	/**
	 * One wrapper is reused for every callback. A listener that keeps it after onMessage returns
	 * will see it replaced by the next message.
	 */
	private TibcoRVMessage message = new TibcoRVMessage();
	
	public TibcoRVMessageListener(Transport transport, MessageListener listener) {
		this.transport = transport;
		this.listener = listener;
	}
	
	/**
	 * Notification that a message is received
	 * @param tibrvListener TibrvListener instance. Note, one TibrvMsgCallback can be set to more than one TibrvListener instances.
	 * @param tibrvMessage TibrvMsg instance.
	 */
	public void onMsg(TibrvListener tibrvListener, TibrvMsg tibrvMessage) {
		// Listener exceptions are logged and swallowed so they never propagate into the Tibrv
		// dispatch call.
		try {
			message.setMessage(tibrvMessage);
			listener.onMessage(transport, tibrvListener.getSubject(), message);
		} catch (Exception ex) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Unhandled exception while dispatching message: " + message, ex);
			}
		}
	}
}
