package com.renvetro.dna.data;

/**
 * Interface for all index implementations.
 * <p>
 * Indices can be build on one or more columns of a table and update themself
 * when the data set changes.
 * </p>
 */
public interface Index extends TableListener {
    
    /**
     * Retrieves the row for a given key or -1 if not found.
     * 
     * @param key the key.
     * @return the row.
     */
    public int getRow(Object key);

    /**
     * Retrieves all rows for a given key.
     * @param key the key.
     * @return the rows.
     */
    public int[] getRows(Object key);
    
    /**
     * Creates a new empty instance using the source table.
     * 
     * @param table the source table.
     * @return the new empty index.
     */
    public Index createNewInstance(Table table);
}
