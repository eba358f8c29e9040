package com.renvetro.dna.data;

import java.util.Iterator;

/**
 * An Iterator which iterates through all rows in the Table. It is often inefficient to iterate through every row using
 * this although sometimes it is necessary.
 */
public interface RowIterator extends Iterator<Row> {

	/**
	 * @return true if there is a row following the current row
	 */
	@Override
	boolean hasNext();

	/**
	 * @return the next Row
	 */
	Row next();

	/**
	 * Removes the current row
	 */
	@Override
	void remove();

}
