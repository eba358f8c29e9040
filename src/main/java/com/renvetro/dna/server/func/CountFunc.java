package com.renvetro.dna.server.func;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.dnac;

import java.lang.reflect.Array;

/**
 * {@code count[`var] }
 * 
 * returns long for single values and array of longs for element wise
 */
public class CountFunc extends BaseFunctionHandler {

    public CountFunc() {
        super("count", "returns count", "count[`var]");
    }

    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        // One argument returns a single long; several return a long array in argument order.
        if (args.length == 1)
            return count(service, args[0]);
        long[] counts = new long[args.length];
        for (int i = 0; i < args.length; i++)
            counts[i] = count(service, args[i]);
        return counts;
    }
    /**
     * Tables count rows and arrays count elements; missing names and scalars give the null long.
     * The name is a symbol or a char[] string.
     */
    private long count(Service s, Object var) {
        Object val = s.getContext().get(Utils.toSym(var));
        if(val == null)
            return NULL;
        if(val instanceof Table)
            return ((Table)val).getSize();
        if(val.getClass().isArray())
            return Array.getLength(val);
        return NULL;
    }
    /**
     * The long null sentinel from dnac, unboxed once.
     */
    private static long NULL = (Long)dnac.NULL('j');
}
