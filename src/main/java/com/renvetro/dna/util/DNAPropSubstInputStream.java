/*
 * Supplies the replace step for dna-type property substitution. The base stream passes in the text
 * after "${dna." up to the unescaped closing brace. This class splits that text into an optional
 * transport, a service name and a command, runs the command on the service found through a
 * DiscoveryClient, and returns the resulting text. One DiscoveryClient is cached per transport id,
 * plus one for the case with no transport.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Resolves ${dna.service..command} or ${dna.transport..service..command} by running the command on
 * the discovered service. A char[] result (a q string) goes in as its text, any other through
 * String.valueOf, so a null result becomes "null".
 */
public class DNAPropSubstInputStream extends BasePropSubstInputStream {
	private final static String TYPE = "dna";
	
	private final static String SERVICE_COMMAND_DELIM = "..";
	private static final String NULL_KEY = "NULL_KEY";
	
	private HashMap<String,DiscoveryClient> discoMap = new HashMap<String, DiscoveryClient>();
	
	public DNAPropSubstInputStream(InputStream in, int size) {
		super(in, size, TYPE);
	}

	public DNAPropSubstInputStream(InputStream in, int size, boolean print) {
		super(in, size, TYPE, print);
	}

	public DNAPropSubstInputStream(InputStream in, boolean print) {
		super(in, TYPE, print);
	}

	public DNAPropSubstInputStream(InputStream in) {
		super(in, TYPE);
	}
	
	
	@Override
	protected String replace(String value) throws Exception {
		// For example, in "t1..svc..cmd" the first ".." is at 2 and the next, searched from 4, is
		// at 7, so transport is "t1", service is "svc" and command is "cmd"; for "svc..cmd" no
		// second ".." is found, tx_index falls back to 3 and the command is "cmd".
		int index = value.indexOf(SERVICE_COMMAND_DELIM);
		
		if (index == -1) { 
			throw new Exception("dna command should be in the format [${dna.[transport id..]serviceName..command}]");
		}

		String serviceName = value.substring(0, index);
		int tx_index= value.indexOf(SERVICE_COMMAND_DELIM,index + SERVICE_COMMAND_DELIM.length());
		String transport = null;
		if(tx_index >0) {
			transport = value.substring(0, index);
			serviceName = value.substring(index + SERVICE_COMMAND_DELIM.length(),tx_index);
		} else {
			tx_index = index;
		}
		String dnaCommand = value.substring(tx_index + SERVICE_COMMAND_DELIM.length());
		Service service = getDisco(transport).getService(serviceName);
		Object result = service.exec(dnaCommand);
		
		return (result instanceof char[]) ? new String((char[]) result) : String.valueOf(result);
	}

	private DiscoveryClient getDisco(String transportId) {
		if(transportId == null){
			if(!discoMap.containsKey(NULL_KEY)){
				DiscoveryClient disco = new DiscoveryClient();
				discoMap.put(NULL_KEY,disco);
			}
			return discoMap.get(NULL_KEY);
		}
		
		if(!discoMap.containsKey(transportId)){
			DiscoveryClient disco = new DiscoveryClient(transportId);
			discoMap.put(transportId,disco);
		}
		return discoMap.get(transportId);
	}

}
