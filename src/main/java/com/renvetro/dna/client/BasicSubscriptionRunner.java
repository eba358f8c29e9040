package com.renvetro.dna.client;

/** Subscription runner whose operations do nothing */
public class BasicSubscriptionRunner implements SubscriptionRunner {
	/** Unsubscribe */
	public void stop() {
	}

	/** {@inheritDoc} */
	public void updateFilter() {
	}
	
	/** {@inheritDoc} */
	public void addFilter(Object args) {
	}

	/** {@inheritDoc} */
	public void removeFilter(Object args) {
	}

}
