/*
 * Keeps a message's nested messages in two forms: a lazily built list of Message objects and a
 * byte array held under the NESTED_MESSAGES field. Reads through getNumMessages or getMessage
 * decode that field into the list once, using dnac and dictToMessage. addMessage appends to the
 * list and marks it out of date. prepareForSending then turns each nested message into a c.Dict
 * and encodes the array back into the field. Subclasses supply the field storage through add and
 * get.
 */
package com.renvetro.dna.comm;

import com.renvetro.dna.util.c;
import com.renvetro.dna.util.dnac;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseMessage implements Message {
	private static Logger logger = Logger.getLogger(BaseMessage.class
			.getName());

	public static final String NESTED_MESSAGES = "NestedMessages";

	private ArrayList<Message> messages = null;

	/**
	 * False only after addMessage, which always creates the list first, so packageMessages can
	 * rely on messages being non-null whenever this is false.
	 */
	private boolean messagesUpToDate = true;

	protected void validate() {
		messagesUpToDate = true;
	}

	/**
	 * The fields were replaced, so the list is dropped and rebuilt from them on next use.
	 */
	protected void invalidate() {
		messages = null;
		messagesUpToDate = true;
	}

	protected boolean isValid() {
		return messagesUpToDate;
	}

	/**
	 * A decode error is logged and treated like an empty array, so the method returns false and
	 * the list stays null. Each decoded element must be a c.Dict.
	 */
	protected boolean parseMessages() {
		byte[] data = (byte[]) get(BaseMessage.NESTED_MESSAGES);
		if (null == data) {
			return false;
		}

		dnac decoder = new dnac();
		Object[] rawMessages = new Object[0];
		try {
			rawMessages = (Object[]) decoder.decode(data);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "Failed to decode data", e);
		}
		int messageCount = rawMessages.length;
		if (0 == messageCount) {
			return false;
		}

		messages = new ArrayList<Message>(messageCount);

		for (int i = 0; i < messageCount; i++) {
			messages.add(SimpleMessage.dictToMessage((c.Dict) rawMessages[i]));
		}

		validate();

		return true;
	}

	protected void packageMessages() {
		if (isValid()) {
			return;
		}

		// The loop runs backwards but fills each slot by its own index, so the order is kept. Each
		// nested message packs its own nested list first, so nesting is encoded to any depth.
		int messageCount = messages.size();
		c.Dict[] rawMessages = new c.Dict[messageCount];
		for (int i = messageCount; --i >= 0;) {
			Message message = messages.get(i);
			message.prepareForSending();
			rawMessages[i] = SimpleMessage.messageToDict(message);
		}
		dnac encoder = new dnac();

		try {
			// Overwrites any earlier encoded list. For example, after two addMessage calls the
			// field holds both dicts, and the flag is true again.
			add(BaseMessage.NESTED_MESSAGES, encoder.encode(rawMessages));
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "Failed to encode data", e);
		}

		validate();
	}

	public void addMessage(Message message) {
		if (null == messages) {
			messages = new ArrayList<Message>(1);
		}

		messages.add(message);

		messagesUpToDate = false;
	}

	public Message getMessage(int i) {
		Message msg = null;

		int numMessages = getNumMessages();
		// An index at or past the count gives null rather than an exception.
		if (numMessages > 0 && i < numMessages) {
			msg = messages.get(i);
		}
		return msg;
	}

	public int getNumMessages() {
		// Parses only when there is no list yet, so messages added since are kept. Returns 0 when
		// there is no NESTED_MESSAGES field or it decodes to nothing.
		if (null == messages && !parseMessages()) {
			return 0;
		}
		return messages.size();
	}

	/**
	 * dict.x and dict.y are parallel arrays of names and values. A repeated name keeps its first
	 * position and takes the last value.
	 */
	public static Message dictToMessage(c.Dict dict) {
		String[] names = (String[]) dict.x;
		Object[] values = (Object[]) dict.y;
		int nameCount = names.length;
		Message message = new SimpleMessage(nameCount);
		for (int i = 0; i < nameCount; i++) {
			message.add(names[i], values[i]);
		}
		return message;
	}

	public static c.Dict messageToDict(Message message) {
		int nameCount = message.getNumFields();
		String[] names = new String[nameCount];
		Object[] values = new Object[nameCount];
		for (int i = 0; i < nameCount; i++) {
			names[i] = message.getName(i);
			values[i] = message.getValue(i);
		}
		return new c.Dict(names, values);
	}

	public void prepareForSending() {
		packageMessages();
	}

}
