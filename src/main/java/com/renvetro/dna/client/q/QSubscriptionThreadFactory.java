package com.renvetro.dna.client.q;

import java.util.concurrent.ThreadFactory;

/**
 * Names the thread after its subscription runner. The thread is a daemon, so a running
 * subscription does not keep the JVM alive.
 */
public class QSubscriptionThreadFactory implements ThreadFactory {

	private final String name;

	public QSubscriptionThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}
}
