/*
 * Supplies column names, values, classes and a comparator for glazedlists tables whose rows are
 * row numbers of a Table. setTable caches the column count, so it reads 0 while no table is set
 * and getColumnName then gives null. getColumnValue and getColumnClass need a table to be set.
 */
package com.renvetro.dna.data.glazedlists;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.impl.sort.ComparableComparator;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.c;

import java.util.Comparator;

public class TableGlazedListFormat implements TableFormat<Integer>, AdvancedTableFormat<Integer> {
    private Table                   table;
    private final ComparableComparator comparator = new ComparableComparator();
    private int columnCount;

    public TableGlazedListFormat(Table table) {
        setTable(table);
    }

	public void setTable(Table aTable)
	{
		this.table = aTable;
		columnCount = table == null ? 0 : table.getNumColumns();
	}

    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    @Override
    public String getColumnName(int column)
    {
        return table == null ? null : table.getColumnNames()[column];
    }

    @Override
    public Object getColumnValue(Integer rowIndex, int column)
    {
    	Object val = table.get(column, rowIndex);
		// Values for which c.qn returns true come back as null, and char arrays become Strings so
		// they display as text and compare through the shared comparator.
		if (c.qn(val))
		{
			return null;
		} else if (val instanceof char[])
			return String.valueOf((char[]) val);
        return val;
    }

    public Class getColumnClass(int column)
    {
        // The class is the component type of the column's backing array, for example int for an
        // int[] column.
        return table.getColumn(column).getClass().getComponentType();
    }


    public Comparator getColumnComparator(int column) {
        // Every column shares one ComparableComparator.
        return comparator;
    }
    
}
