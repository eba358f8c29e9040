package com.renvetro.dna.server.func;

import com.renvetro.dna.server.FunctionHandler;

/**
 * Keeps the name a function is registered under, with the description and signature that the
 * service's help lists. Subclasses supply function().
 */
public abstract class BaseFunctionHandler implements FunctionHandler {

    private final String name;
    private final String description;
    private final String signature;

    protected BaseFunctionHandler(String name, String description, String signature) {
        this.name = name;
        this.description = description;
        this.signature = signature;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSignature() {
        return signature;
    }
}
