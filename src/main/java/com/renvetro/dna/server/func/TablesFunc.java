/*
 * Collects the names of all context entries whose values are Table instances and returns them as
 * an Object array; entries of other types are skipped, and an empty context gives an empty array.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;

import java.util.ArrayList;
import java.util.Map;

/**
 *  lists table names known to the current context
 *
 */

public class TablesFunc extends BaseFunctionHandler{

    public TablesFunc() {
        super("tables", "lists tables in main context", "tables[]");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        ArrayList<String> tblNames = new ArrayList<String>();
        for(Map.Entry<String, Object> e : service.getContext().entrySet()){
            if(e.getValue() instanceof Table)
                tblNames.add(e.getKey());
        }
        return tblNames.toArray();
    }
}
