package com.renvetro.dna.data;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Table that keeps an optional primary index plus any number of named indexes. Row numbers found
 * through an index shift when rows are deleted, so re-run the lookup after the table changes
 * rather than keeping an old result.
 */
public interface IndexTable extends Table {

	/**
	 * Defines the primary index for this table (default is none). The keys arguments
	 * define the key column name(s) that indexes the table. You can expect very large
	 * performance improvements by defining an index when dealing with large tables
	 * 
	 * @param keys
	 *            the key columns
	 */
	void setPrimaryIndex(String... keys);

	/**
	 * Retrieves the primary index (this may be null if no primary index is defined)
	 * 
	 * @return the primary index
	 */
	Index getPrimaryIndex();

	/**
	 * Add an index with the given name to the table
	 * 
	 * @param name
	 *            the name of the index
	 * @param index
	 *            the index
	 */
	void addIndex(String name, Index index);

	/**
	 * Adds a multi value index to table for efficient lookup for non unique keys.
	 * 
	 * @param name
	 *            the name of the index
	 * @param keys
	 *            the key columns
	 */
	void addMultiValueIndex(String name, String... keys);

	/**
	 * Removes an index from the table. Be careful - removing an index may cause huge performance penalties if someone
	 * is currently retrieving data using the
	 * named index
	 * 
	 * @param name
	 *            the name of the index
	 * @return the index removed, or null if not found
	 */
	Index removeIndex(String name);

	/**
	 * Get the index of the first table row matched with the keys, using the primary index.
	 * 
	 * @param keys
	 *            The keys to find
	 * @return the row index
	 */
	int findRow(Object... keys);

	/**
	 * Get the index of all table rows matched with the keys.
	 * 
	 * @param keys
	 *            The keys
	 * @return the row indexes
	 */
	int[] findRows(Object... keys);

	/**
	 * Get index of first table row matching the keys, using the named index
	 * 
	 * @param name
	 *            the name of the index
	 * @param keys
	 *            the key values to find
	 * @return the row number if found or -1 if not found
	 */
	int findRow(String name, Object... keys);

	/**
	 * Get the index of all table rows matched with the keys, using the named index
	 * 
	 * @param indexName
	 *            the name of the index
	 * @param keys
	 *            the keys to find
	 * @return the indexes of the matching table rows
	 */
	int[] findRows(String indexName, Object... keys);

	/**
	 * Find the value in the column which matches the keys, using the primary index. Note this will only return the value
	 * in the first matching row
	 * However can be used with a multi value index, to efficiently look up the value
	 * 
	 * @param column
	 *            the column to retrieve
	 * @param keys
	 *            the keys to find
	 * @return the value of the matching row of the column, or null if no match is found.
	 */
	Object find(int column, Object keys);

	/**
	 * Same lookup as find(int, Object), with the column given by name. Only the first matching row
	 * is read, even when a multi value index holds several rows for the key.
	 */
	Object find(String column, Object keys);

	/**
	 * Looks up through the named index instead of the primary one. The keys value must have the
	 * shape of that index's key: one value for a single-column index, an array for a composite
	 * one.
	 */
	Object find(int column, String indexName, Object keys);

	/**
	 * Combines lookup by column name with lookup through a named index. Like the other find
	 * methods, it reads only the first matching row.
	 */
	Object find(String column, String indexName, Object keys);

	/**
	 * Typed forms of find. A primitive result cannot be null, so a missing key cannot be told
	 * apart from a stored value here. Call findRow first when a missing key matters.
	 */
	double findDouble(int column, Object keys);

	double findDouble(String column, Object keys);

	double findDouble(int column, String indexName, Object keys);

	double findDouble(String column, String indexName, Object keys);

	float findFloat(int column, Object keys);

	float findFloat(String column, Object keys);

	float findFloat(int column, String indexName, Object keys);

	float findFloat(String column, String indexName, Object keys);

	boolean findBoolean(int column, Object keys);

	boolean findBoolean(String column, Object keys);

	boolean findBoolean(int column, String indexName, Object keys);

	boolean findBoolean(String column, String indexName, Object keys);

	byte findByte(int column, Object keys);

	byte findByte(String column, Object keys);

	byte findByte(int column, String indexName, Object keys);

	byte findByte(String column, String indexName, Object keys);

	short findShort(int column, Object keys);

	short findShort(String column, Object keys);

	short findShort(int column, String indexName, Object keys);

	short findShort(String column, String indexName, Object keys);

	int findInt(int column, Object keys);

	int findInt(String column, Object keys);

	int findInt(int column, String indexName, Object keys);

	int findInt(String column, String indexName, Object keys);

	long findLong(int column, Object keys);

	long findLong(String column, Object keys);

	long findLong(int column, String indexName, Object keys);

	long findLong(String column, String indexName, Object keys);

	char findChar(int column, Object keys);

	char findChar(String column, Object keys);

	char findChar(int column, String indexName, Object keys);

	char findChar(String column, String indexName, Object keys);

	String findString(int column, Object keys);

	String findString(String column, Object keys);

	String findString(int column, String indexName, Object keys);

	String findString(String column, String indexName, Object keys);

	/**
	 * The Date, Time and Timestamp forms use the java.sql types, matching the typed getters on
	 * Table and Row.
	 */
	Date findDate(int column, Object keys);

	Date findDate(String column, Object keys);

	Date findDate(int column, String indexName, Object keys);

	Date findDate(String column, String indexName, Object keys);

	Time findTime(int column, Object keys);

	Time findTime(String column, Object keys);

	Time findTime(int column, String indexName, Object keys);

	Time findTime(String column, String indexName, Object keys);

	Timestamp findTimestamp(int column, Object keys);

	Timestamp findTimestamp(String column, Object keys);

	Timestamp findTimestamp(int column, String indexName, Object keys);

	Timestamp findTimestamp(String column, String indexName, Object keys);

}
