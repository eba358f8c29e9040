package com.renvetro.dna.server.func;

import com.renvetro.dna.server.Service;

/**
 *  \a   -- list of symbols, variables defined in the main context
 */

public class BackSlashAFunc extends BaseFunctionHandler{

    public BackSlashAFunc() {
        super("\\a", "list variables in main context", "\\a");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        // Returns every key in the main context, tables included, as an Object array of names.
        return service.getContext().keySet().toArray(); //defined symbols
    }
}
