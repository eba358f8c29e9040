/*
 * Builds a map from column name to index once, from either a Swing TableModel or a Glazed Lists
 * TableFormat, and answers lookups from it; later column changes are not seen.
 */
package com.renvetro.dna.util;

import ca.odell.glazedlists.gui.TableFormat;

import java.util.HashMap;

import javax.swing.table.TableModel;

/**
 * Creates a map of columnName->index
 */
public class TableModelIndexNameMapper {
    private HashMap<String, Integer> map;

    public TableModelIndexNameMapper(TableModel model) {
        map = new HashMap<String, Integer>(model.getColumnCount());
        for (int i = 0; i < model.getColumnCount(); i++) {
            map.put(model.getColumnName(i), i);
        }
    }

    public TableModelIndexNameMapper(TableFormat tf) {
        map = new HashMap<String, Integer>(tf.getColumnCount());
        for (int i = 0; i < tf.getColumnCount(); i++) {
            map.put(tf.getColumnName(i), i);
        }
    }

    public int getIndex(String col) {
        // Unknown names give -1; with duplicate names, the last index wins.
        return map.containsKey(col) ? map.get(col) : -1;
    }

}
