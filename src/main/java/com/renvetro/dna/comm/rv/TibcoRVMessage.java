/*
 * Wraps a TibrvMsg behind the Message interface, writing fields with update and reading them by
 * name or by index, with Tibrv errors logged and turned into null. TibcoRVMessageListener keeps
 * one instance and swaps each received TibrvMsg in through setMessage, so a caller holding that
 * instance after onMessage sees the next message. TibcoRVTransport sends the wrapped TibrvMsg
 * itself, taken from getMessage, rather than a copy.
 */
package com.renvetro.dna.comm.rv;

import com.renvetro.dna.comm.BaseMessage;
import com.renvetro.dna.comm.Message;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic message wrapper for a TibcoRV message.
 */
public class TibcoRVMessage extends BaseMessage implements Message {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.comm.rv.TibcoRVMessage");
	
	protected TibrvMsg msg;
	/**
	 * Default Constructor.
	 */
	public TibcoRVMessage() {
		msg = new TibrvMsg();
	}
	
	public TibcoRVMessage(TibrvMsg msg) {
		this.msg = msg;
	}

	/**
	 * @see com.renvetro.dna.comm.Message#add(java.lang.String, java.lang.Object)
	 */
	public void add(String name, Object value) {
		try {
			// update replaces a field of the same name or adds it if absent, so adding a name
			// twice leaves one field; a failure is only logged and the caller is not told the
			// value was dropped.
			msg.update(name, value);
		} catch (TibrvException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error add name "+name+" with object "+value, e);
			}
		}
	}

	/**
	 * @see com.renvetro.dna.comm.Message#get(java.lang.String)
	 */
	public Object get(String name) {
		try {
			return msg.get(name);
		} catch (TibrvException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error get value for name "+name, e);
			}
			return null;
		}
	}

	/**
	 * @see com.renvetro.dna.comm.Message#getName(int)
	 */
	public String getName(int i) {
		try {
			// Indexes run from 0 to getNumFields() - 1, and getName and getValue with the same
			// index describe the same field, which is how TibcoRVTransport.deepCopy walks a
			// message.
			return msg.getFieldByIndex(i).name;
		} catch (TibrvException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error getting name by index i="+i, e);
			}
			return null;
		}
	}
	
	/**
	 * @see com.renvetro.dna.comm.Message#getValue(int)
	 */
	public Object getValue(int i){
		try {
			return msg.getFieldByIndex(i).data;
		} catch (TibrvException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error getting value by index i="+i, e);
			}
			return null;
		}
	}

	/**
	 * @see com.renvetro.dna.comm.Message#getNumFields()
	 */
	public int getNumFields() {		
		return msg.getNumFields();
	}

	public TibrvMsg getMessage() {
		return msg;
	}
	
	/**
	 * Called by TibcoRVMessageListener for each received message, reusing this wrapper instead of
	 * building a new one.
	 */
	protected void setMessage(TibrvMsg message) {
		msg = message;
		invalidate();
	}	
	
	public String toString() {
		return msg.toString();
	}
	
	public boolean isReplyExpected()
	{
		// A reply subject is present only on requests sent with an expected reply, and
		// TibcoRVTransport.sendReply checks this before answering.
		return null != msg.getReplySubject();
	}

	@Override
	public Message cloneMessage() {
		// The clone wraps the same TibrvMsg, so a change made through either wrapper shows in
		// both.
		return new TibcoRVMessage(msg);
	}

}
