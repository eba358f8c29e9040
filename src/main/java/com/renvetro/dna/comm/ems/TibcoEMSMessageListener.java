/*
 * Bridges JMS delivery to a dna MessageListener. Each incoming message is placed into one reusable
 * TibcoEMSMessage, and the listener is called with the transport and topic fixed at construction.
 */
package com.renvetro.dna.comm.ems;

import com.renvetro.dna.comm.Transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Implements the JMS MessageListener interface and delegates to a
 * com.renvetro.dna.comm.MessageListener
 * 
 * 
 */
public class TibcoEMSMessageListener implements MessageListener {
	private static Logger logger = Logger.getLogger(TibcoEMSMessageListener.class.getName());

	private Transport transport = null;

	private String topic = null;

	private com.renvetro.dna.comm.MessageListener listener = null;

	private TibcoEMSMessage message = null;

	public TibcoEMSMessageListener(Transport transport, String topic,
			com.renvetro.dna.comm.MessageListener listener) {
		this.transport = transport;
		this.topic = topic;
		this.listener = listener;
		// transport.newMessage must return a TibcoEMSMessage, or this cast throws
		// ClassCastException.
		this.message = (TibcoEMSMessage) transport.newMessage();
	}

	public void onMessage(Message msg) {
		try {
			// The same wrapper is refilled for each delivery, so a listener that keeps the Message
			// past its call sees it change. A non-MapMessage fails the cast and, like any listener
			// exception, is only logged.
			message.setMessage((MapMessage) msg);
			this.listener.onMessage(this.transport, this.topic, this.message);
		} catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING,
						"Unhandled exception while dispatching message: "
								+ this.message, ex);
			}
		}
	}
}
