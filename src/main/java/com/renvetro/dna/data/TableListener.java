package com.renvetro.dna.data;

/**
 * TableListener interface - any class which needs notification of any changes to a table() should implement this
 * interface
 */
public interface TableListener {
	/**
	 * Called when a table has been modified
	 * 
	 * @param table
	 *            the modified table
	 * @param changedRows
	 *            rows changed in the table
	 * @param newRows
	 *            new rows added
	 */
	public void tableUpdated(final Table table, final int[] changedRows, final int newRows);

	/**
	 * Called when a table has been entirely cleared, for faster processing than removing individual rows
	 * 
	 * @param oldRows
	 *            the number of rows cleared from the table
	 */
	public void tableCleared(final Table table, final int oldRows);

	/**
	 * Called before rows are actually deleted
	 * 
	 * @param table
	 * @param deleted
	 *            the indices being deleted
	 */
	public void tablePreDeletedRows(final Table table, final int[] deleted);

	/**
	 * Called after rows have been deleted
	 * 
	 * @param table
	 * @param deleted
	 *            the indices that were deleted
	 */
	public void tableAfterDeletedRows(final Table table, final int[] deleted);

}
