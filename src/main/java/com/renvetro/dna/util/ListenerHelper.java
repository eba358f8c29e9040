package com.renvetro.dna.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners in registration order. Iteration works on a snapshot, so listeners may be added
 * or removed while an event is being delivered; the change shows from the next iteration on.
 */
public class ListenerHelper<T> implements Iterable<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	/**
	 * @return false if the listener was already registered (it is not added twice)
	 */
	public boolean addListener(T listener) {
		return listeners.addIfAbsent(listener);
	}

	/**
	 * @return false if the listener was not registered
	 */
	public boolean removeListener(T listener) {
		return listeners.remove(listener);
	}

	@Override
	public Iterator<T> iterator() {
		return listeners.iterator();
	}
}
