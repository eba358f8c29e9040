package com.renvetro.dna.comm;

/**
 * Represents a self-describing dictionary of values that can be transported
 * between components.
 * 
 */
public interface Message {

	public void add(String name, Object value);

	public Object get(String name);

	public String getName(int i);

	public Object getValue(int i);

	public int getNumFields();

	public boolean isReplyExpected();
	
	public Message cloneMessage();
	
	public void addMessage(Message message);
	
	public int getNumMessages();
	
	public Message getMessage(int i);
	
	/**
	 * Call before sending so that pending nested messages are written into the fields.
	 */
	public void prepareForSending();

}
