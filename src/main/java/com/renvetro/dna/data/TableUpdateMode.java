package com.renvetro.dna.data;

/**
 * Update Mode for a Table
 */
public enum TableUpdateMode {

	/**
	 * In UPDATE_IMMEDIATE mode, each set operation will trigger a tableUpdated event to registered listeners
	 */
	UPDATE_IMMEDIATE(1),

	/**
	 * In UPDATE_EXPLICIT mode, set operations accumulate in the table (although the table grows when deemed necessary).
	 * A call to flushUpdates() will trigger a tableUpdated event
	 */
	UPDATE_EXPLICIT(2);

	/**
	 * Numeric code for the mode: 1 for UPDATE_IMMEDIATE, 2 for UPDATE_EXPLICIT.
	 */
	int mode;

	TableUpdateMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}
};
