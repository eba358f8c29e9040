/*
 * Wraps the default thread factory, naming each new thread with its id, a running number and the
 * factory's name, and marking it non-daemon.
 */
package com.renvetro.dna.server.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionThreadFactory implements ThreadFactory {
	
	private static final ThreadFactory core = Executors.defaultThreadFactory();
	/**
	 * Static, so the numbering runs across all factories.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);
	private final String name;
	
	public ConnectionThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = core.newThread(r);
		t.setName("Connection Processor Thread (id=" + t.getId() + ") #" + counter.incrementAndGet() + " for [" + name + "]");
		t.setDaemon(false);
		return t;
	}

}
