// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvQueue: an event queue that listeners fill from
// ActiveMQ delivery threads and that dispatch()/timedDispatch() empty on the calling thread.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TibrvQueue {
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	void post(TibrvListener listener, TibrvMsg msg) {
		events.add(new Object[] { listener, msg });
	}

	/** Waits for the next event and runs its callback on this thread. */
	public void dispatch() throws TibrvException, InterruptedException {
		deliver(events.take());
	}

	/**
	 * Like dispatch, but waits at most timeout seconds (a negative timeout waits forever).
	 * @return false when no event arrived in time
	 */
	public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException {
		Object[] event = timeout < 0 ? events.take() : events.poll((long) (timeout * 1000), TimeUnit.MILLISECONDS);
		if (event == null) {
			return false;
		}
		deliver(event);
		return true;
	}

	private static void deliver(Object[] event) {
		TibrvListener listener = (TibrvListener) event[0];
		// messages queued before the listener was destroyed are dropped
		if (listener.isValid()) {
			listener.callback.onMsg(listener, (TibrvMsg) event[1]);
		}
	}
}
