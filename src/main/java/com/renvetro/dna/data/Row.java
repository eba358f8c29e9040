package com.renvetro.dna.data;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Represents a single row in a table
 */
public interface Row {

	/**
	 * Retrieves a value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @return value
	 */
	Object get(int column);

	/**
	 * Retrieves a value from this row for given column
	 * 
	 * @param column
	 *            the column to retrieve
	 * @return value
	 */
	Object get(String column);

	/**
	 * The typed getters follow get: the int form picks the column by index, the String form by
	 * name. Pick the getter that matches the column's type.
	 */
	byte getByte(int column);

	byte getByte(String column);

	short getShort(int column);

	short getShort(String column);

	int getInt(int column);

	int getInt(String column);

	long getLong(int column);

	long getLong(String column);

	double getDouble(int column);

	double getDouble(String column);

	float getFloat(int column);

	float getFloat(String column);

	char getChar(int column);

	char getChar(String column);

	String getString(int column);

	String getString(String column);

	Date getDate(int column);

	Date getDate(String column);

	Time getTime(int column);

	Time getTime(String column);

	/**
	 * Timestamp, Time and Date here are the java.sql types, as in Table's getters.
	 */
	Timestamp getTimestamp(int column);

	Timestamp getTimestamp(String column);

	/**
	 * Outputs this row to the StringBuffer
	 */
	void appendRow(StringBuffer sb);

	/**
	 * Retrieves the row number for this row
	 * 
	 * @return the row number
	 */
	int getRowNumber();

	/**
	 * Clones this table row
	 */
	Row copy();

}
