/*
 * Carries Message objects over a Tibrv rvd transport. initialize builds the TibrvRvdTransport from
 * the service, network and daemon properties and must run before send, sendRequest, addListener or
 * sendReply, which all use it. Outgoing messages become a TibrvMsg either by unwrapping a
 * TibcoRVMessage or by copying the fields of any other Message. Listeners from all instances share
 * the Tibrv default queue, drained by one static dispatcher thread that the first addListener
 * starts. Tibrv errors are logged and reported as false or null instead of being thrown.
 */
package com.renvetro.dna.comm.rv;

import com.renvetro.dna.comm.BaseTransport;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TibcoRVTransport extends BaseTransport {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.rv.TibcoRVTransport");
	
	protected TibrvTransport transport;
	/**
	 * Static, so every instance shares one dispatcher thread for the default queue.
	 */
	protected static TibcoRVQueueDispatcher defaultDispatcher = null;
	
	Properties properties = null;
	
	public TibcoRVTransport(){
		super();
		
		//make sure the RV library is opened before the transport is used
		TibcoRVInitializer.init();
	
	}
	
	public void initialize(Properties props) throws Exception {
		super.initialize(props);
		// Values are cast to String, so a non-String property throws; a missing key gives null,
		// which TibrvRvdTransport takes as its default.
		String daemon = (String) props.get("daemon"), network = (String) props.get("network"), service = (String) props
				.get("service");

		transport = new TibrvRvdTransport(service, network, daemon);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Created a new TibcoRV transport with id " + props.getProperty("id"));
		}
	}

	@Override
	public Message newMessage() {		
		return new TibcoRVMessage();
	}
	
	public boolean isCompatible(Message message) {
		return message instanceof TibcoRVMessage;
	}

	@Override
	public boolean send(String dest, Message message) {
		try {
			TibrvMsg msg = null;
			// Runs before conversion so anything it sets on the message is included in the
			// TibrvMsg that is sent.
			message.prepareForSending();
			if(isCompatible(message)) {
				// The caller's own TibrvMsg is sent, so the send subject set below stays on that
				// message.
				msg = ((TibcoRVMessage) message).getMessage();
			} else {
				msg = toTibrvMsg(message);
			}
			msg.setSendSubject(dest);
			transport.send(msg);
		
			if(logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "Tibrv send is called on topic: " + dest);
			}
			return true;
		} catch (Exception e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error in rv send", e);
			}
			return false;
		}
	}

	@Override
	public Message sendRequest(String dest, Message message, float timeout) {
		try {
			
			TibrvMsg msg = null;
			message.prepareForSending();
			if(isCompatible(message)) {
				msg = ((TibcoRVMessage) message).getMessage();
			} else {
				msg = toTibrvMsg(message);
			}
			msg.setSendSubject(dest);
			// Blocks for up to timeout seconds waiting for the reply.
			TibrvMsg response = transport.sendRequest(msg, timeout);
			
			if(logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "Tibrv sendRequest is called on topic: " + dest);
			}
			
			// A null response means no reply arrived within the timeout.
			if(null == response) {
				return null;
			}
			return new TibcoRVMessage(response);
		} catch (Exception e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error in rv sendRequest", e);
			}
			return null;
		}
	}

	@Override
	public void addListener(String topic, MessageListener listener) {
		// The class lock makes concurrent first calls, from any instance, start only one
		// dispatcher thread.
		synchronized(TibcoRVTransport.class) {
			if(null == defaultDispatcher) {
				defaultDispatcher = new TibcoRVQueueDispatcher(Tibrv.defaultQueue());
			}
		}
		TibcoRVMessageListener callback = new TibcoRVMessageListener(this, listener);
	
		try {
			// A failure here is only logged, so the caller is not told that the subscription was
			// not made.
			new TibrvListener(Tibrv.defaultQueue(), callback, transport, topic, null);
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Added TibcoRV Listener for topic: " + topic);
			}
		} catch (TibrvException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Erorr in addListener", e);
			}
		}

	}

	@Override
	public boolean sendReply(Message reply, Message request) {
		// Only requests carrying a reply subject can be answered; any other request is logged and
		// refused.
		if(request.isReplyExpected()) {
			try {
				reply.prepareForSending();
				// Both messages are converted as in send, and the reply goes to the request's
				// reply subject.
				transport.sendReply(toTibrvMsg(reply), toTibrvMsg(request));
				return true;
			} catch (TibrvException e) {				
				if(logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "Error in sendReply");
				}
				return false;
			}
		} else {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Can't reply since the request message is not expecting a response! Request = "+request);
			}
			return false;
		}
	}
	
	/**
	 * A TibcoRVMessage is unwrapped without copying; any other Message is rebuilt field by field.
	 */
	protected static TibrvMsg toTibrvMsg(Message message) throws TibrvException {
		TibrvMsg msg = null;
		
		if(message instanceof TibcoRVMessage) {
			msg =  ((TibcoRVMessage) message).getMessage();
		} else {
			msg = deepCopy(message);
		}
		return msg;
	}
	
	protected static TibrvMsg deepCopy(Message message) throws TibrvException {
		TibrvMsg msg = new TibrvMsg();
		
		// For fields a=1 then b="x", the copy gets add("a", 1) then add("b", "x") in the same
		// order; add keeps repeated names as separate fields, unlike update.
		int N = message.getNumFields();
		for(int i =0 ; i < N; i++) {
			msg.add(message.getName(i), message.getValue(i));
		}
		
		return msg;
	}
}
