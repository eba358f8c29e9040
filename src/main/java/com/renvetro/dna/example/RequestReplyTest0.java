/*
 * Sets up an RV transport and finds a service by name through discovery. It calls the service's
 * getParams method with two dates and three string arguments. The data manager then turns the
 * result into a Table, which is printed. Any exception, including one from transport setup, is
 * printed by the catch.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Date;
import java.util.Properties;

public class RequestReplyTest0 {

	public static void main(String[] args) {
		
		// service DA.TimeSeries.Volsurface_Parametric_CDMI2, method getParams
		
		try{
			initTransport();
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService("DA.TimeSeries.Volsurface_Parametric_CDMI2");
			// The deprecated Date constructor takes the year minus 1900 and a zero-based month,
			// which is why the year is written as a subtraction.
			Object res = service.exec("getParams", new Object[] { new Date(2010 - 1900, 8, 1), new Date(2010 - 1900, 8, 7), "BAC", "AtmVol", "21" });
			Table trades = service.getDataManager().toTable(res);
			System.out.println("Trades:\n" + trades.toString());
			
		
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
		props.put("service", "1179");
		props.put("ENV", "dev1");
		TransportFactory.getInstance().getTransport(props);
    }
}
