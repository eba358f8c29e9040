/*
 * Returns the column names of the table bound to the given name in the service context, as
 * reported by Table.getColumnNames.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;

/**
 *  lists columns names of a table
 *
 */
public class ColsFunc extends BaseFunctionHandler {

    public ColsFunc() {
        super("cols", "returns a list of table columns", "cols[`tbl]");
    }

    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        if(args.length != 1)
            throw new Exception("type"); // q error code for type error
        Object val = service.getContext().get(Utils.toSym(args[0]));
        if(val != null && (val instanceof Table))
            return ((Table)val).getColumnNames();

        // A name that is unbound or bound to a non-table value yields null rather than an error;
        // only a wrong argument count throws.
        return null;
    }

}
