package com.renvetro.dna.server.func;

import com.renvetro.dna.server.Service;

public class ValueFunc extends BaseFunctionHandler{

    public ValueFunc() {
        super("value", "Given a symbol, it returns the value of the symbol name", "value[`varName]");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        // Takes one symbol argument; with zero arguments, reading args[0] fails before the type
        // check.
        if(args.length > 1 || !(args[0] instanceof String))
            throw new RuntimeException("type");
        return VALUE(service, (String)args[0]);
    }
    public static Object VALUE(Service service, String name) throws Exception{
        // containsKey separates a name bound to null, which returns null, from an unknown name,
        // which throws.
        if(service.getContext().containsKey(name)){
            return service.getContext().get(name);
        }else{
            throw new RuntimeException("variable not found: " + name);
        }
    }
    private static ValueFunc sf = new ValueFunc();
}
