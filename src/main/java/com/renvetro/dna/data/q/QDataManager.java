/*
 * Singleton DataManager for q results: tables are built as QTable, and each scalar conversion is a
 * plain cast of the given object.
 */
package com.renvetro.dna.data.q;

import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class QDataManager implements DataManager {
		
	private static DataManager instance = new QDataManager();
	private QDataManager() {} 
	public static DataManager getInstance() {
		return instance;
	}
	
	/**
	 * Passes false, so no primary index is set even when the data has keys; toIndexTable passes
	 * true.
	 */
	public Table toTable(Object data) {
		return new QTable(data, false);
	}
	public IndexTable toIndexTable(Object data) {
		return new QTable(data, true);
	}
	/**
	 * An Object[] yields one table per element, in order, and an empty array gives an empty
	 * result; any other value gives a one-element array.
	 */
	public IndexTable[] toIndexTables(Object data) {
		if (data instanceof Object[]) {
			Object[] da = (Object[])data;
			IndexTable[] ta = new IndexTable[da.length];
			for (int i = 0; i < da.length; i++) {
				ta[i] = toIndexTable(da[i]);
			}
			return ta;
		}
		return new IndexTable[]{ toIndexTable(data) };
	}
	/**
	 * Each converter casts and unboxes: a value of another wrapper type throws ClassCastException,
	 * and null throws NullPointerException for the primitive results.
	 */
	@Override
	public byte toByte(Object data) {
		return ((Byte)data).byteValue();
	}
	@Override
	public char toChar(Object data) {
		return ((Character)data).charValue();
	}
	@Override
	public Date toDate(Object data) {
		return (Date)data;
	}
	@Override
	public double toDouble(Object data) {
		return ((Double)data).doubleValue();
	}
	@Override
	public float toFloat(Object data) {
		return ((Float)data).floatValue();
	}
	@Override
	public int toInt(Object data) {
		return ((Integer)data).intValue();
	}
	@Override
	public long toLong(Object data) {
		return ((Long)data).longValue();
	}
	@Override
	public Object toObject(Object data) {
		return data;
	}
	@Override
	public short toShort(Object data) {
		return ((Short)data).shortValue();
	}
	@Override
	public String toString(Object data) {
		return (String)data;
	}
	@Override
	public Time toTime(Object data) {
		return (Time)data;
	}
	@Override
	public Timestamp toTimestamp(Object data) {
		return (Timestamp)data;
	}
}
