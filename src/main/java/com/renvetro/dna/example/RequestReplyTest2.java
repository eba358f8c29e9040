/*
 * Sets up an RV transport, runs one query string on a service found through discovery, converts
 * the reply to a Table with the service's data manager and prints every row. Any exception
 * anywhere is printed by the single catch.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Row;
import com.renvetro.dna.data.RowIterator;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Properties;

public class RequestReplyTest2 {

	public static void main(String[] args) {
		
		try{
			initTransport();
			String name = "USRETENTION";
			String qry = "vwapIntervalUS[2008.06.03;`DELL`AA`AA`AA;11:10:33 09:30:49 09:30 09:30;1000 13000 8798 9797; 0w 0w 0w 0w]";
			
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(name);
			Object result = service.exec(qry);
			Table table = service.getDataManager().toTable(result);
			Row row = null;
			RowIterator iter = table.rowIterator();
			
			// Every row is printed with no limit, so the output grows with the number of rows
			// returned.
			while (iter.hasNext()) {
				row = iter.next();
				System.out.println(row.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void initTransport()
    {
		Properties props = new Properties();
        props.put("id","TIBRV");
		props.put("className", "com.renvetro.dna.comm.rv.TibcoRVTransport");
		
		props.put("daemon", "tcp:7500");		
		props.put("network", ";239.193.11.79");		
		props.put("service", "12345");
		
		props.put("ENV", "dev1");
		TransportFactory.getInstance().getTransport(props);		
    }
}
