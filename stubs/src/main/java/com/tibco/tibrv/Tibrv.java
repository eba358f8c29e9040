// Stand-in for TIBCO Rendezvous com.tibco.tibrv.Tibrv: opening the library and the process-wide default
// event queue. No native library is loaded; transports hand on to Apache ActiveMQ (see TibrvRvdTransport).
package com.tibco.tibrv;

public class Tibrv {
	private static final TibrvQueue DEFAULT_QUEUE = new TibrvQueue();
	private static int openCount;

	/** The implementation code (native or Java) is accepted as given; both run on ActiveMQ here. */
	public static synchronized void open(int implementation) throws TibrvException {
		openCount++;
	}

	public static TibrvQueue defaultQueue() {
		return DEFAULT_QUEUE;
	}

	static synchronized void checkOpen() throws TibrvException {
		if (openCount == 0) {
			throw new TibrvException("Tibrv is not open");
		}
	}
}
