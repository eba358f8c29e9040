/*
 * Keeps a map from key column values to row numbers of one table, plus a per-row list of the key
 * each row holds, and keeps both in step by listening to that table. The constructor indexes every
 * existing row by passing the whole table to tableUpdated as new rows, then registers itself as a
 * listener. After that, updates, deletes and clears arrive through the listener callbacks. Lookups
 * go through getRow, and match maps another table's rows onto this index, numbering unseen keys
 * from a given offset.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.SmartArray;
import com.renvetro.dna.util.SmartHashMap;
import com.renvetro.dna.util.Utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** a simple in memory unique index mapping key column values to rows.
 * 
 * nulls are stored under Utils.NULL_KEY and array values are wrapped in SmartArray so that key equality works;
 * multi column keys are stored as CompositeKey's.
 *
 */
public class UniqueIndex implements Index {
	Table                           table          = null;
	Map<Object, Integer>            indexMap            = null;
	String[]                        keyColumns = new String[0];
	/**
	 * Column positions in the same order as keyColumns; they hold -1 until the constructor looks
	 * each one up.
	 */
	int[]                           keyColumnIndexes = new int[0];
	/**
	 * Scratch array reused by tableUpdated for multi-column keys, so any key that gets stored must
	 * be built from a copy of it.
	 */
	Object[]                        keyColumnValues = new Object[0];
	/**
	 * Reusable key for comparing a row's current values with its stored key without allocating; it
	 * is never put into the map.
	 */
	CompositeKey                    tempKey         = new CompositeKey();


	// key of each row, by row number
	protected ArrayList<Object> keys = new ArrayList<>();

	public UniqueIndex ( Table table, String ... keys ) {
		this.table = table;
		keyColumns = keys;
		keyColumnIndexes = new int[keyColumns.length];
		keyColumnValues  = new Object[keyColumns.length];
		Arrays.fill( keyColumnIndexes, -1 );
		Arrays.fill( keyColumnValues, null );
		int size = table.getSize();
		indexMap = createMap(size);
		// Column positions must be resolved before tableUpdated runs below, since it reads
		// keyColumnIndexes; a missing column throws with its position and name.
		for (int i = 0; i < keyColumns.length; i++) {
			if ( ( keyColumnIndexes[i] = table.getColumnIndex(keyColumns[i]) ) < 0 ) {
				throw new IllegalStateException("Table is missing key"+i+"["+keyColumns[i]+"]");
			}
		}
		// Passing size as newRows with no changed rows makes tableUpdated append every existing
		// row, so for 5 rows it indexes rows 0 through 4.
		tableUpdated(table, new int[0], size);
		table.addListener(this);
	}

	/**
	 * Factory for the key-to-row map, sized from the table at construction; subclasses can return
	 * another map type.
	 */
	protected Map<Object, Integer> createMap(int size) {
		return new SmartHashMap<>( size );
	}

	@Override
	public int getRow(Object key) {
		// Null is looked up as Utils.NULL_KEY, the form tableUpdated stores, so a null key finds
		// the row whose key column is null; an absent key gives -1.
		Integer row =  indexMap.get(key == null ? Utils.NULL_KEY : key);
		return null==row ? -1 : row;
	}
	
	@Override
	public int[] getRows(Object key) {
		// Yields at most one row, since each key maps to a single row.
		int i = getRow( key );
		if ( -1 != i ) {
			return new int[]{ i };
		}
		return Utils.EMPTY_INT_ARRAY;
	}
	
    /**
     * One scratch map per thread, shared by every instance on that thread, holding the keys that
     * match has numbered as new during one call.
     */
    private static ThreadLocal<SmartHashMap<Object, Integer> > appendsHolder = new ThreadLocal<SmartHashMap<Object, Integer>>() {
        @Override 
        protected synchronized SmartHashMap<Object, Integer> initialValue() {
            return new SmartHashMap<>(4);
        }
    };
	
	
	// Maps each row of the given table to a row of this index; unknown keys get new rows starting at offset.
	// Returns { number of new rows, row map }.
	protected Object[] match( Table table, int offset ) {
		int             newRows = 0;
		int size = table.getSize();
		int[] rowMap = new int[size];
		CompositeKey    key     = CompositeKey.getThreadLocalKey();
		
		// Need to support additions happening before insert into table
	    SmartHashMap<Object, Integer> appends = appendsHolder.get();
	    if ( keyColumns.length == 1 ) {
    		// Reads the raw column array once and takes elements by position, so nulls are turned
    		// into NULL_KEY here rather than through getTableValue.
    		Object keyColumn = table.getColumn(table.getColumnIndex(keyColumns[0])); 
    		for ( int i = 0; i < size; i++ ) {
    		    Object keyValue = Array.get( keyColumn, i );
    		    keyValue = keyValue == null ? Utils.NULL_KEY : keyValue;
                // For example, with A at row 0, B at row 1 and offset 2, incoming keys B, C, C, D
                // give rowMap 1, 2, 2, 3 and 2 new rows; a repeated unseen key reuses the row
                // handed out on first sight through appends.
                int row = getRow( keyValue );
                if ( -1 != row ) {
                    rowMap[i] = row;
                } else {
                    Integer oldRow = appends.get( keyValue );
                    if ( null == oldRow ) {
                        int newRow = offset +newRows;
                        rowMap[i] = newRow;
                        appends.put( keyValue, newRow ); 
                        newRows++;
                    } else {
                        rowMap[i] = oldRow;
                    }
                }
            }
	    }
	    else
	    {
    		int[] keyIndexes = new int[keyColumns.length];
    		for ( int k = 0; k < keyColumns.length; k++ ) {
    		    keyIndexes[k] = table.getColumnIndex(keyColumns[k]);
    		}
    		Object[] keyValues = new Object[keyColumns.length];
    		for ( int i = 0; i < size; i++ ) {
    		    for ( int v = 0; v < keyColumns.length; v++ ) {
    		        keyValues[v] = getTableValue(table, keyIndexes[v], i);
    		    }
                // The thread-local key is reset for each row and used only for lookups; the entry
                // put into appends wraps a copy of keyValues, because that array is overwritten on
                // the next row.
                CompositeKey keyValue = key.setKey( keyValues );
                int row = getRow( keyValue );
                if ( -1 != row ) {
                    rowMap[i] = row;
                } else {
                    Integer oldRow = appends.get( keyValue );
                    if ( null == oldRow ) {
                        int newRow = offset +newRows;
                        rowMap[i] = newRow;
                        appends.put( new CompositeKey( Arrays.copyOf(keyValues, keyValues.length) ), newRow );
                        newRows++;
                    } else {
                        rowMap[i] = oldRow;
                    }
                }
            }
	    }
        // Emptying the thread-local map keeps keys from this call from being matched as pending
        // appends in a later call on the same thread.
        appends.clear();
    	return new Object[]{ newRows, rowMap };
	}
	
	@Override
	public void tableUpdated( Table table,
							 int[] changedRows, int newRows ) {
		// Appended rows are the last newRows positions of the table, so for size 10 and newRows 3,
		// rows 7, 8 and 9 are added.
		int size = table.getSize();  // capacity
		keys.ensureCapacity(size);
		if ( keyColumnIndexes.length == 1 ) { // single key optimization
			// update
			for (int r = 0; r < changedRows.length; r++) {
				int i = changedRows[r];
				Object key = getTableValue(table, keyColumnIndexes[0], i);  // single key optimization
				key = key == null ? Utils.NULL_KEY : key; 
				// don't touch unchanged keys
				if ( ! keys.get( i ).equals( key ) ) {
				    // The old key, found in keys by position, is removed before the new one is
				    // put; if two rows share a key, the map keeps whichever row was put last.
				    indexMap.remove( keys.get( i ));
    				indexMap.put( key, i);
    				keys.set( i, key );
				}
			}

    		// append new rows
    		for (int i = size - newRows; i < size; i++) {
    			Object key = getTableValue(table, keyColumnIndexes[0], i); // single key optimization
    			key = key == null ? Utils.NULL_KEY : key; 
    			indexMap.put( key, i);
    			// keys grows in row order, so position i in keys stays the key of table row i.
    			keys.add( i, key );
    		}
		} else {
            // update
            for (int r = 0; r < changedRows.length; r++) {
                int i = changedRows[r];
                CompositeKey ck = (CompositeKey) keys.get( i );
                for ( int v = 0; v < keyColumnIndexes.length; v++ ) {
                    keyColumnValues[v] = getTableValue(table, keyColumnIndexes[v], i);
                }
                tempKey.setKey( keyColumnValues );
                // don't touch unchanged keys
                if ( ! ck.equals( tempKey ) ) {
                    // A copy is stored because keyColumnValues is reused for every row and every
                    // call.
                    CompositeKey key = new CompositeKey( Arrays.copyOf(keyColumnValues, keyColumnValues.length) );
                    indexMap.remove( ck );
                    indexMap.put( key, i);
                    keys.set( i, key );
                }
            }

            // append new rows
            for (int i = size - newRows; i < size; i++) {
                for ( int v = 0; v < keyColumnIndexes.length; v++ ) {
                    keyColumnValues[v] = getTableValue(table, keyColumnIndexes[v], i);
                }
                CompositeKey key = new CompositeKey( Arrays.copyOf(keyColumnValues, keyColumnValues.length) );
                indexMap.put( key , i);
                keys.add( key );
            }
		}
		
	}

	@Override
	public void tablePreDeletedRows( Table table, int[] deletedRows ) {
        // Each deleted position is applied to the map and to keys in turn: mapped rows above it
        // move down by one, then its key leaves both structures.
        for ( int i : deletedRows ) {
            Object key = keys.get( i );
            adjustIndices(i, -1);
            indexMap.remove(key);
            keys.remove(i);
        }
	}

	/**
	 * Walks every map entry, so each delete costs time in proportion to the index size; over 2
	 * with delta -1 turns rows 3 and 4 into 2 and 3 and leaves row 2 itself alone.
	 */
	protected void adjustIndices( int over, int delta ) {
		for (Map.Entry<Object, Integer> e : indexMap.entrySet()) { 
		    if (e.getValue() > over) {
				e.setValue(e.getValue() + delta);
			}
		}
	}
	
	@Override
	public void tableAfterDeletedRows( Table table, int[] deletedRows ) {
	}

	
	// nulls become Utils.NULL_KEY, arrays are wrapped in SmartArray
	protected static Object getTableValue(Table t, int col, int row) {
		Object val = t.get(col, row);
		return val == null ? Utils.NULL_KEY : ( ! val.getClass().isArray() ? val : new SmartArray( val ) );
	}

	@Override
	public void tableCleared( Table table, int deletedRows ) {
		// Both structures are emptied together so positions in keys and rows in the map stay in
		// step with an empty table.
		indexMap.clear();
		keys.clear();
	}

	public String[] getKeys() {
		return keyColumns;
	}

	@Override
	public Index createNewInstance( Table table ) {
		// Builds an index on the same key column names for another table, which must have those
		// columns or the constructor throws.
		return new UniqueIndex( table, getKeys() );
	}

}
