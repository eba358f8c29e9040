/*
 * Adapts a JMS MapMessage to the Message interface. Reads and writes by name go straight to the
 * map message. Access by position uses a cached list of map names that is rebuilt whenever the
 * stale flag is set. add and setMessage set that flag, and setMessage also drops the inherited
 * nested-message list. JMS errors are logged at WARNING and become null, false or no change.
 */
package com.renvetro.dna.comm.ems;

import com.renvetro.dna.comm.BaseMessage;
import com.renvetro.dna.comm.Message;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A TibcoEMSMessage is a Message implementation wrapping a JMS MapMessage.
 * 
 * 
 */
public class TibcoEMSMessage extends BaseMessage implements Message {
	private static Logger logger = Logger
			.getLogger(TibcoEMSMessage.class.getName());

	protected MapMessage msg;
	
	/**
	 * Starts true so the first positional read lists the names.
	 */
	private boolean stale = true;
	
	private ArrayList<String> names = null;

	/**
	 * Constructor. Takes in a MapMessage instance to be wrapped.
	 * 
	 * @param msg
	 *            A wrapped MapMessage
	 */
	public TibcoEMSMessage(MapMessage msg) {
		this.msg = msg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvetro.dna.comm.Message#add(java.lang.String, java.lang.Object)
	 */
	public void add(String name, Object value) {
		try {
			msg.setObject(name, value);
			stale = true;
		} catch (JMSException e) {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "Error adding name/value: "+name+"/"+value, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvetro.dna.comm.Message#get(java.lang.String)
	 */
	public Object get(String name) {
		try {
			return msg.getObject(name);
		} catch (JMSException e) {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "Error getting value for name "+name, e);
		}
		return null;
	}
	
	/**
	 * Reuses the list when there is one. If getMapNames fails, stale stays true and the list may
	 * be left empty or partial, so the next positional read tries again.
	 */
	private void refresh() {
		try {
			if ( null == names ) {
				names = new ArrayList<String>();
			} else {
				names.clear();
			}
			Enumeration<String> en = msg.getMapNames();
			while ( en.hasMoreElements() ) {
				names.add(en.nextElement());
			}
			stale = false;
		} catch (JMSException e) {
			if ( logger.isLoggable(Level.WARNING) ) {
				logger.log(Level.WARNING, "Could not get map names", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvetro.dna.comm.Message#getName(int)
	 */
	public String getName(int i) {
		if ( stale ) refresh();
		return names.get(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvetro.dna.comm.Message#getValue(int)
	 */
	public Object getValue(int i) {
		try {
			if ( stale ) refresh();
			// i must be below getNumFields, or names.get throws IndexOutOfBoundsException, which
			// the JMSException handler does not catch.
			return msg.getObject(names.get(i));
		} catch (JMSException e) {
			if ( logger.isLoggable(Level.WARNING) ) {
				logger.log(Level.WARNING, "Could not getObject", e);
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvetro.dna.comm.Message#getNumFields()
	 */
	public int getNumFields() {
		if ( stale ) refresh();
		return names.size();
	}

	/**
	 * Get the wrapped MapMessage.
	 * 
	 * @return The wrapped MapMessage.
	 */
	public MapMessage getMessage() {
		return msg;
	}

	/**
	 * Set the wrapped MapMessage.
	 * 
	 * @param message
	 *            The wrapped MapMessage.
	 */
	protected void setMessage(MapMessage message) {
		this.msg = message;
		stale = true;
		// TibcoEMSMessageListener reuses one instance for every delivery. Without this call,
		// getNumMessages would keep returning the first message's nested list.
		invalidate();
	}

	public boolean isReplyExpected() {
		try {
			// A reply is expected exactly when a JMS reply-to destination is set.
			return null != msg.getJMSReplyTo();
		} catch (JMSException e) {
			if ( logger.isLoggable(Level.WARNING) ) {
				logger.log(Level.WARNING,"Error in getJMSReplyTo",e);
			}
		}
		return false;
	}

	public String toString() {
		return msg.toString();
	}

	public Message cloneMessage() {
		// The copy wraps the same MapMessage, so field changes through either are shared, and its
		// names cache starts stale.
		return new TibcoEMSMessage(msg);
	}
}
