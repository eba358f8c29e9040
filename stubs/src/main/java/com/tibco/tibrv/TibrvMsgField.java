// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvMsgField: one named field of a TibrvMsg with its
// Java-typed value.
package com.tibco.tibrv;

public class TibrvMsgField {
	public String name;
	public Object data;

	public TibrvMsgField(String name, Object data) {
		this.name = name;
		this.data = data;
	}
}
