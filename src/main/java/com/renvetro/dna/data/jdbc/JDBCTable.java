/*
 * Copies a JDBC result set into an in-memory table. The constructor reads the metadata and adds
 * one typed column per result column. It pairs each column with an anonymous FieldReader, bound by
 * setParams to this table, the result set and the zero-based column index. It then walks the
 * cursor once, appending a row and letting every reader store its cell, and calls commit only
 * after the last row. Readers check wasNull right after each get and store the result of c.NULL
 * for the column's letter in place of the value.
 */
package com.renvetro.dna.data.jdbc;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.c;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JDBCTable extends BaseIndexTable {
	
	private static Logger logger = Logger.getLogger("com.renvetro.dna.data.jdbc.JDBCTable");
	
	/**
	 * Consumes rs from its current position to the end and leaves it open for the caller to close.
	 */
	public JDBCTable(ResultSet rs) {
	    try {
	    	// one FieldReader per column, chosen by the column's SQL type
	    	ResultSetMetaData metaData = rs.getMetaData();
	    	int cols = metaData.getColumnCount();
	    	// Indexed from 0 while JDBC columns start at 1, hence i-1 here and col+1 inside the
	    	// readers.
	    	FieldReader[] readers = new FieldReader[cols];
	    	//add all our columns
	    	ensureColumnCapacity(cols);
	    	for (int i = 1; i <= cols; i++) {
	    		String name = uniqueColumnName(metaData.getColumnName(i));
	    		int type = metaData.getColumnType(i);
	    		switch (type) {
	    			case Types.BOOLEAN:
	    				this.addColumn(name, new boolean[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
	    						// getBoolean yields false for SQL NULL and that value is stored as
	    						// is, with no wasNull check.
	    						JDBCTable.this.set(col, row, rs.getBoolean(col+1));
	    					}
	    		        };
	    				break;
	    			case Types.TINYINT:
	    			case Types.SMALLINT:
	    				this.addColumn(name, new short[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
	    						short res = rs.getShort(col+1);
	    						// wasNull refers to the last get on rs, so it must follow getShort
	    						// directly and before any other read.
	    						JDBCTable.this.set(col, row, rs.wasNull() ? (Short)c.NULL('h') : res);
	    					}
	    		        };
	    				break;
	    			case Types.INTEGER:
	    				this.addColumn(name, new int[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
	    						int res = rs.getInt(col+1);
	    						JDBCTable.this.set(col, row, rs.wasNull() ? (Integer)c.NULL('i'): res);
	    					}
	    		        };
	    				break;
	    			case Types.BIGINT:
			    		this.addColumn(name, new long[0]);
			    		readers[i-1] = new FieldReader() {
			    			@Override
			    			public void read(int row) throws SQLException{
			    				long res = rs.getLong(col+1);
			    				JDBCTable.this.set(col, row, rs.wasNull() ? (Long)c.NULL('j'): res);
			    			}
			    		};
	    				break;
	    			case Types.FLOAT:
	    			case Types.REAL:
	    				this.addColumn(name, new float[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
	    						float res = rs.getFloat(col+1);
	    						JDBCTable.this.set(col, row, rs.wasNull() ? (Float)c.NULL('e'): res);
	    					}
	    		        };
	    				break;
	    			// NUMERIC and DECIMAL are read as double, so digits beyond double precision
	    			// are lost.
	    			case Types.NUMERIC:
	    			case Types.DOUBLE:
					case Types.DECIMAL:
						this.addColumn(name, new double[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					double res = rs.getDouble(col+1);
		    					JDBCTable.this.set(col, row, rs.wasNull() ? (Double)c.NULL('f'): res);
	    					}
	    		        };
	    				break;
	    			case Types.NVARCHAR:
	    			case Types.CHAR:
					case Types.VARCHAR:
						this.addColumn(name, new String[0]);
						readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					JDBCTable.this.set(col, row, getInternedString(rs, col+1));
	    					}
	    		        };
						break;
	    			// Binary columns go through getString too, so they hold the driver's string
	    			// form of the bytes.
	    			case Types.VARBINARY:
					case Types.BINARY:
						this.addColumn(name, new String[0]);
						readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					JDBCTable.this.set(col, row, getInternedString(rs, col+1));
	    					}
	    		        };
						break;
					case Types.TIME:
						this.addColumn(name, new Time[0]);
						readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					Time res = rs.getTime(col+1);
		    					JDBCTable.this.set(col, row, rs.wasNull() ? (Time)c.NULL('t'): res);
	    					}
	    		        };
						break;
					case Types.DATE:
						this.addColumn(name, new Date[0]);
						readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					Date res = rs.getDate(col+1);
		    					JDBCTable.this.set(col, row, rs.wasNull() ? (Date)c.NULL('d'): res);
	    					}
	    		        };
						break;
					case Types.TIMESTAMP:
						this.addColumn(name, new Timestamp[0]);
						readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					Timestamp res = rs.getTimestamp(col+1);
		    					JDBCTable.this.set(col, row, rs.wasNull() ? (Timestamp)c.NULL('p'): res);
	    					}
	    		        };
						break;
	    			// Other types keep the getObject result, including null, with no c.NULL
	    			// substitution.
	    			default:
	    				if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, "Type not supported: " + type + " for column " + name);
	    				this.addColumn(name, new Object[0]);
	    				readers[i-1] = new FieldReader() {
	    					@Override
	    					public void read(int row) throws SQLException{
		    					JDBCTable.this.set(col, row, rs.getObject(col+1));
	    					}
	    		        };
	    		}
	    		// Binding happens once after the switch, so each case only has to create its
	    		// reader.
	    		readers[i-1].setParams(this, rs, i-1);
	    	}
	    	int row = 0;
	    	// row counts the rows appended so far and is the index each reader writes to.
	    	while (rs.next()) {
	    		this.appendNewRow();
	    		for (int j = 1; j <= cols; j++) {
	    			readers[j-1].read(row);
	    		}
	    		row++;
	    	}
	    	// commit runs only after every row is read. On SQLException it is skipped.
	    	this.commit();
	    	
	    } catch (SQLException ex) {
	    	 // The error is logged and rethrown, so no caller takes a partly read table as the result.
	    	 if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Error processing result set", ex);
	    	 throw new IllegalStateException(ex);
	    }
	}
	
	/**
	 * For a null value returns c.NULL('s'); otherwise returns the string, interned when
	 * DnaProperties.DNA_INTERN_STRING_VALUE is true so that equal values share one instance.
	 */
	protected String getInternedString(ResultSet rs, int col) throws SQLException {
		String s =  rs.getString(col);
		return rs.wasNull()
				? (String)c.NULL('s')
				: DnaProperties.DNA_INTERN_STRING_VALUE
					? s.intern()
					: s;
	}
	
	/**
	 * Tries the name, then name+1, name+2 and so on while getColumnIndex finds the candidate. With
	 * an existing column "id", a new "id" becomes "id1"; if "id1" is also taken, it becomes "id2".
	 * A NullPointerException, such as from a null name, is swallowed and the current candidate
	 * returned.
	 */
	private String uniqueColumnName(String columnName) {
		String uniqueName = columnName;
		try {
			for (int i = 1; getColumnIndex(uniqueName)>=0; uniqueName=columnName+i++);
		} catch (NullPointerException ex) {
			//if columnName is null
		}
		return uniqueName;
	}
}
