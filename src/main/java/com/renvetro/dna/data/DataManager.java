/*
 * Declares conversions from an arbitrary object into this package's table and index types, and
 * into primitive, String and java.sql date and time values. None of the methods declares a checked
 * exception.
 */
package com.renvetro.dna.data;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface DataManager {

    public Table toTable(Object object);
    public IndexTable toIndexTable(Object object);
    public IndexTable[] toIndexTables(Object object);

    public Object toObject(Object object);
    public byte toByte(Object object);
    public short toShort(Object object);
    public int toInt(Object object);
    public long toLong(Object object);
    public double toDouble(Object object);
    public float toFloat(Object object);
    public char toChar(Object object);
    public String toString(Object object);
    public Date toDate(Object object);
    public Time toTime(Object object);
    public Timestamp toTimestamp(Object object);


}
