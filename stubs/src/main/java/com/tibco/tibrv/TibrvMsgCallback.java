// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvMsgCallback: called by TibrvQueue.dispatch on the
// dispatching thread for each message a TibrvListener received.
package com.tibco.tibrv;

public interface TibrvMsgCallback {
	void onMsg(TibrvListener listener, TibrvMsg msg);
}
