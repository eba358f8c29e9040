/*
 * Times 100,000 synchronous insert calls against the service found under name localhost and
 * instance 5000, each sending the target perf with a running id and the same 1024-char payload. It
 * then prints the total time and the milliseconds per call.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;

public class FeedHandlerPerformanceTest1 {
	
	public static void main(String[] args) {
		try {
			initTransport();
			String name = "localhost";
			String instance = "5000";
			String upd = "insert";
					
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(name, instance);
			
			int N = 100000;
			int S = 1024;
			char[] payload = new char[S];
			// A single parameter array is reused for every call; only slot 0, the id, changes.
			Object[] params = new Object[]{0, payload};
			
			long start = System.currentTimeMillis();
			for (int id = 0; id < N; id++) {
				params[0] = id;
				service.exec(upd, "perf", params);
			}
			long end = System.currentTimeMillis();
			System.out.println("Executed in " + (end - start));
			System.out.println("Took " + (((double) end - start)/ N) + " per write");
			
			// The process exits with status 0 only after a complete run; on an exception the trace
			// is printed and main simply returns.
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initTransport() {
		Properties props = new Properties();
		props.put("id","TIBRV");
		props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
		props.put("daemon","tcp:7500");
		props.put("ENV", "dev1");
		TransportFactory.getInstance().getTransport(props);
	}
}
