/*
 * Feeds a table from a subscription into the event list. A live subscription hands over its table
 * once under the write lock and gets the listener attached, while any other subscription loads a
 * snapshot through refresh, which can be called again. The lock is set first because setTable and
 * init use it.
 */
package com.renvetro.dna.data.glazedlists;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.TableSubscription1;

public class RefreshableTableGlazedListAdapter extends TableGlazedListAdapter {
	private TableSubscription1 subscription;

	public RefreshableTableGlazedListAdapter(TableSubscription1 aSubscription) throws Exception {
		subscription = aSubscription;

		SetReadWriteLock(subscription.getReadWriteLock());

		if (isLive()) {

			getReadWriteLock().writeLock().lock();
			try {
				setTable(subscription.getTable());

				init();
			} finally {
				getReadWriteLock().writeLock().unlock();
			}
		} else
			refresh();

	}

	public void refresh() throws Exception {
		Table t = subscription != null ? subscription.refresh() : null;

		setTable(t);
	}

	public boolean isLive() {
		return subscription == null ? false : subscription.isLive();
	}

	@Override
	public void dispose() {
		// Dropping the subscription makes isLive false and makes refresh set a null table.
		subscription = null;
		super.dispose();
	}
}
