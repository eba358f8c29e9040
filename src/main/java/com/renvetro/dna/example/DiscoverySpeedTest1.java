/*
 * Measures discovery throughput: after setting up the transport, it asks DiscoveryClient for the
 * TAQ service 1000 times in a row and prints the lookups per second. A null answer ends the
 * process with exit code -1.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;

/**
 * Measures the number of discovery lookups per second.
 *
 */
public class DiscoverySpeedTest1 {
	
	public static void main(String[] args) {
		try {
			initTransport();
			DiscoveryClient disco = new DiscoveryClient();
			
			int N = 1000;
			
			long start = System.currentTimeMillis();
			for (int i = 0; i < N; i++) {
				Message hb = disco.discoverService("TAQ", null);
				if (null == hb) {
					System.err.println("Disco returned null for service!!!");
					System.exit(-1);
				}
			}
			long end = System.currentTimeMillis();
			// Elapsed time is in milliseconds, hence the factor 1000; for example, 1000 lookups in
			// 250 ms print 4000.0.
			System.out.println("Lookups per second: " + (1000.0*N / (end-start)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** initTransport
	 *  Initialize the communication transport
	 */
	private static void initTransport() {
		Properties props = new Properties();
		props.put("id","TIBRV");
		props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
		props.put("daemon","tcp:7500");
		props.put("network",";239.193.11.79");
		props.put("service","12345");

		props.put("ENV", "dev1");

		TransportFactory tscFactory = TransportFactory.getInstance();
		tscFactory.getTransport(props);
	}
}
