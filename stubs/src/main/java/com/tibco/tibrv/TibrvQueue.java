// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvQueue: an event queue that listeners fill from
// ActiveMQ delivery threads and that dispatch() empties on the calling thread.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue {
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	void post(TibrvListener listener, TibrvMsg msg) {
		events.add(new Object[] { listener, msg });
	}

	/** Waits for the next event and runs its callback on this thread. */
	public void dispatch() throws TibrvException, InterruptedException {
		deliver(events.take());
	}

	private static void deliver(Object[] event) {
		TibrvListener listener = (TibrvListener) event[0];
		listener.callback.onMsg(listener, (TibrvMsg) event[1]);
	}
}
