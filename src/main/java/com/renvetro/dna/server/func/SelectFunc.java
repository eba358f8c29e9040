/*
 * Selects from a table held in the service context: a where-clause expression is evaluated for
 * each row, and a TableView of the chosen columns and matching rows is returned. Each row is
 * evaluated through TableMap, which gives the expression the current row's columns and then the
 * optional context map as named values.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableView;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;
import com.citigroup.msgexpr.Expression;
import com.citigroup.msgexpr.ExpressionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectFunc extends BaseFunctionHandler{

    public SelectFunc() {
        super("select", "select data from a table", "select[`table;(`col`col1`coln);\"where clause\"");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        // The table name must be a symbol or char[] string; the column list may be null, otherwise
        // it must be a list of them.
        if(args.length < 2 || (args[1] != null && !(args[1] instanceof Object[])) || Utils.toSym(args[0]) == null)
            throw new RuntimeException("type");

        Object tbl = service.getContext().get(Utils.toSym(args[0]));
        if(tbl == null || !(tbl instanceof Table))
            throw new RuntimeException("type");

        Table t = (Table)tbl;
        String where = null;
        if(args.length > 2 && (args[2] instanceof char[])){
            where = String.valueOf((char[])args[2]).trim();
        }
        // A missing or non-char[] third argument leaves where null, which selects every row.
        return select(t, Utils.toSymList(args[1]), where);
    }

    /**
     * A shared instance, used only to create the inner TableMap, which needs an enclosing
     * SelectFunc.
     */
    private static SelectFunc sf = new SelectFunc();

    public static Table select(Table t, String[] cols, String where_clause) throws Exception {
        return select(t, cols,where_clause, null);
    }

    public static Table select(Table t, String[] cols, String where_clause, Map<String, Object> context) throws Exception{
        // The read lock covers the whole scan, so rows cannot change between evaluating the clause
        // and building the view.
        t.getReadWriteLock().readLock().lock();
        try{
            int[] rows;
            if(where_clause != null && !where_clause.isEmpty()){
                Expression e = ExpressionBuilder.create(where_clause);
                TableMap tm = sf.new TableMap(t, context, 0);
                ArrayList<Integer> rowList = new ArrayList<Integer>(t.getSize());
                for(int i = 0; i < t.getSize(); i++){
                    tm.setRow(i);
                    Object eval = e.evaluate(tm, null);
                    // Only an exact Boolean.TRUE keeps a row; a null or non-boolean result drops
                    // it.
                    if(Boolean.TRUE.equals(eval))
                        rowList.add(i);
                }
                rows = new int[rowList.size()];
                for(int i = 0; i < rows.length; i++)
                    rows[i] = rowList.get(i);

            }else{
                // Without a clause, the index array covering every row of the table is used.
                rows = Utils.createIndexArray(t.getSize());
            }
            return new TableView(t, cols, rows);
        }finally{
            t.getReadWriteLock().readLock().unlock();
        }
    }
    /**
     * Only get is overridden, so the underlying HashMap stays empty. Lookups try the current row
     * first, so a column name hides a context key of the same name. char[] values come back as
     * String, so expressions compare text.
     */
    class TableMap extends HashMap<String, Object>{
        private final Table t;
        private int row = -1;
        private final Map<String, Object> context;
        public TableMap(Table t, Map<String,Object> context, int row){
            super();
            this.t = t;
            this.context  = context;
            this.row = row;
        }
        public void setRow(int row){
            this.row = row;
        }
        @Override
        public Object get(Object key){
            int idx = t.getColumnIndex((String)key);
            Object v = null;

            if(idx > -1){
                v = t.get((String)key, row);
            }
            else if(context != null){
                v = context.get(key);
            }
            return v instanceof char[]? new String((char[])v) : v;
        }
    }
}
