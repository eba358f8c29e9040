/*
 * Merges chosen columns of several source tables into one table: for each source it finds the
 * named columns, copies the rows already present, then listens for new rows and appends copies of
 * them.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Table that aggregates updates from other tables
 */
public class UnionTable extends BaseIndexTable implements TableListener{

	private final String[] cols;
	private final Table[] unionTables;
	/**
	 * Per source, the column indices matching cols by position.
	 */
	private Map<Table,int[]> map = new HashMap();
	
	public UnionTable(String[] cols, Table[] unionTables){
		this.cols = cols;
		this.unionTables = unionTables;
		
		for(Table t:unionTables){
			int colIndices[] = new int[cols.length];
			for(int i=0;i<cols.length;i++){
				colIndices[i] = t.getColumnIndex(cols[i]);
				if(colIndices[i]<0)
					throw new IllegalStateException("Column " + cols[i] + " doesn't exist in " + t);
			}
			// Stored before seeding, because tableUpdated looks the indices up here.
			map.put(t, colIndices);
			tableUpdated(t,Utils.EMPTY_INT_ARRAY, t.getSize());
			t.addListener(this);
		}
	}
	
	@Override
	public void tableAfterDeletedRows(Table table, int[] rows) {
	}
	@Override
	public void tableCleared(Table table, int rows) {
	}
	@Override
	public void tablePreDeletedRows(Table table, int[] rows) {
	}
	@Override
	public void tableUpdated(Table table, int[] changedRows, int newRows) {
		if(newRows>0){
			BaseTable t = new BaseTable();
			int[] colIndices = map.get(table);
			for(int i=0;i<colIndices.length;i++){
				// With size 10 and newRows 3, copies the range from index 7 to 10.
				Object c = Utils.copyOfRange(table.getColumn(colIndices[i]),table.getSize()-newRows,table.getSize());
				t.addColumn(cols[i], c);
			}
			append(t);
		}
	}

}
