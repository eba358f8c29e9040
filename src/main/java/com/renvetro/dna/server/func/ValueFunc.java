/*
 * Looks up one name in the service context and returns its value, failing with a type error when
 * the argument is not a single name.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;

public class ValueFunc extends BaseFunctionHandler{

    public ValueFunc() {
        super("value", "Given a symbol, it returns the value of the symbol name", "value[`varName]");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        // Takes one symbol (or char[] string) argument; with zero arguments, reading args[0] fails
        // before the type check.
        if(args.length > 1 || Utils.toSym(args[0]) == null)
            throw new RuntimeException("type");
        return VALUE(service, Utils.toSym(args[0]));
    }
    /**
     * A key that is present with a null value returns null, while an absent key throws, so callers
     * can tell the two cases apart.
     */
    public static Object VALUE(Service service, String name) throws Exception{
        if(service.getContext().containsKey(name)){
            return service.getContext().get(name);
        }else{
            throw new RuntimeException("variable not found: " + name);
        }
    }
}
