/*
 * Base for FunctionHandler commands; it holds the HTTPServer they act on and a transport ID, both
 * fixed at construction and readable by subclasses.
 */
package com.renvetro.dna.server.http.commands;

import com.renvetro.dna.server.FunctionHandler;
import com.renvetro.dna.server.http.HTTPServer;

public abstract class BaseCommand implements FunctionHandler {

	private final HTTPServer server;
	private final String transportID;
	
	protected BaseCommand(HTTPServer server, final String transportID) {
		this.server = server;
		this.transportID = transportID;
	}

	public HTTPServer getServer() {
		return server;
	}
	
	public String getTransportID() {
		return transportID;
	}
	
}
