/*
 * Message backed by a HashMap of values plus a list of names in insertion order, so fields can be
 * read by name or by position.
 */
package com.renvetro.dna.comm;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleMessage extends BaseMessage {

	HashMap<String,Object> data;
	
	ArrayList<String> names;
	
	public SimpleMessage() {
		data = new HashMap<String,Object>();
		names = new ArrayList<String>();
	}
	
	public SimpleMessage(int capacity) {
		data = new HashMap<String,Object>(capacity);
		names = new ArrayList<String>(capacity);
	}
	
	protected SimpleMessage(HashMap<String,Object> data, ArrayList<String> names) {
		this.data = data;
		this.names = names;
	}

	public void add(String name, Object value) {
		// A repeated name keeps its first position and only its value changes, so names holds no
		// duplicates and getNumFields counts distinct names.
		if ( !data.containsKey(name) ) {
			names.add(name);
		}
		data.put(name, value);
	}
	
	public Message cloneMessage() {
		// The copy shares this map and list, so a field added through either one shows in both.
		// Its nested-message list starts empty and is rebuilt from the shared field.
		return new SimpleMessage(data,names);
	}
	
	public Object get(String name) {
		return data.get(name);
	}

	public String getName(int i) {
		return names.get(i);
	}
	
	public int getNumFields() {
		return names.size();
	}

	public Object getValue(int i) {
		return data.get(names.get(i));
	}
	
	public boolean isReplyExpected() {
		return false;
	}
	
	public String toString() {
		return data.toString();
	}
}
