/*
 * Times one query against a service found through discovery over an EMS transport. It measures how
 * long exec takes, then how long it takes to walk the returned table. While walking, it prints the
 * first rows and sums the size column, and both timings are logged at INFO.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Row;
import com.renvetro.dna.data.RowIterator;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestReplyTest1 {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.RequestReplyTest1");

	public static void main(String[] args) {
		
		try{
			initTransport();
			String name = "SANDBOX";
			String qry ="([]sym:{`$3?`char$65+til 26} each til 10000; price:100*10000?1.0; size:100*10000?100)";
			
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(name);
			long start = System.currentTimeMillis();
			Object result = service.exec(qry);
			long executeTime = System.currentTimeMillis();
			Table table = service.getDataManager().toTable(result);
			int size = table.getSize();
			// The column index is looked up once, outside the loop, and reused for every row.
			int sizeColIdx = table.getColumnIndex("size");
			long total = 0;
			Row row = null;
			int currRow = 0;
			
			RowIterator r = table.rowIterator();
			while (r.hasNext()) {
				row = r.next();
				// currRow is compared before it is incremented, so rows 0 through 5 print, six
				// rows in all.
				if (currRow++ <= 5) System.out.println(row.toString());
				total += row.getInt(sizeColIdx);
			}
			
			long totalTime = System.currentTimeMillis();
			if (logger.isLoggable(Level.INFO)) {
					// The rate is rows times 1000 over elapsed ms: for example, 10000 rows in 250
					// ms gives 40000.0 rows/sec. Since 1000.0 makes this a double division, 0 ms
					// yields Infinity rather than an exception.
					logger.log(Level.INFO, "Executed in " + (executeTime - start) + "ms. Returned " + size + " rows" + " or " + (1000.0 * size / (executeTime - start)) + " rows/sec");
					logger.log(Level.INFO, "Total size is " + total + "." + "  Processed " + "in " + (totalTime - executeTime) + "ms");
	    	}
			
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Exception: ", e);
			}
		}
	}
	
	private static void initTransport()
    {
		Properties props = new Properties();
        props.put("id","TibcoEMS");
		props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		props.put("provider", "tibjmsnaming://jms-host-b.example:7053");
		props.put("connectionFactory", "FTTopicConnectionFactory");
		props.put("username", "DNAUser");
		props.put("password", "<password>");
		props.put("ENV", "dev1");
		TransportFactory.getInstance().getTransport(props);
    }
}
