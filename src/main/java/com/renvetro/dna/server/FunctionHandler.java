/*
 * Contract for a named server function plus the name, description and signature that help reports.
 */
package com.renvetro.dna.server;

public interface FunctionHandler {
	Object function(Service service, String function, Object[] args,boolean resultExpected) throws Exception;
	String getName();
	String getDescription();
	String getSignature();
}
