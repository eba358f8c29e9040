/*
 * Benchmarks three ways of inserting rows into a table on the SANDBOX service: one asynchronous
 * testProcess call per row, prebuilt column arrays sent with testProcessBulk, and a Table buffer
 * flushed every bulkSize rows. Every run starts with resetBenchmark, which redefines testTable and
 * the two insert functions on the service. The bulk runs end with a synchronous count so their
 * rate is based on stored rows. main runs single inserts, then raw and table bulks of 2, 5 and 10,
 * then a table bulk of 100, logging each result at INFO.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.lang.reflect.Array;
import java.sql.Time;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Compare performance of bulk inserts (and tuning optimal bulk size).
 *
 */

public class InsertSpeedTest1 {
	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.InsertSpeedTest1");
	
	/**
	 * Rows per run; each bulk size used divides it evenly, so the raw runs make 100000/2 = 50000,
	 * 20000 and 10000 calls.
	 */
	private static final int N = 100000;

	public static void main(String[] args) {
		try {
			
			// initialize the communication transport
			initTransport();
			
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService("SANDBOX");
			
			singleInserts(service);

			// The bulk arrays are static fields, initialized when the class loads and so before
			// main runs.
			bulkRawInsert(service, bulk2);
			bulkTableInserts(service, 2);
			
			bulkRawInsert(service, bulk5);
			bulkTableInserts(service, 5);

			bulkRawInsert(service, bulk10);
			bulkTableInserts(service, 10);
			
			bulkTableInserts(service, 100);
			
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Error!", e);
			}
		}
	}
	
	/**
	 * Initializes a buffer: an empty data manager table with the test table's columns
	 * (without the time column), to which the rows are gradually being added.
	 */
	public static Table createBuffer(Service service) throws Exception {
		// Must run after resetBenchmark, because the result's columns come from the testTable
		// defined there.
		Object t = service.exec("0#delete time from testTable");
		return service.getDataManager().toTable(t);
	} 


	private static void singleInserts(Service service) throws Exception {
		resetBenchmark(service);

		// One row of eight values in testTable's column order after time; testProcess adds the
		// time on the server.
		Object[] data = new Object[] {"IBM", new Time(System.currentTimeMillis()), -100.0f, 1300, "N".toCharArray(), 123123L, 456456, 'A'};
		
		long start = System.currentTimeMillis();
		
		for (int i = 0; i < N; i++) {
			// Async calls do not wait for the server, and no count follows, so the log reports N
			// rather than the rows actually stored.
			service.execAsync("testProcess", data);
		}

		long end = System.currentTimeMillis();

		if (logger.isLoggable(Level.INFO)) {
			// Rate is rows / ms * 1000; for example, 100000 rows in 2000 ms log 50000.0/s.
			logger.log(Level.INFO, "Inserted " + N + " rows 1 by 1 in " + (end-start) + "ms (avg="+(double) N/((double) end - start) * 1000 +"/s)");
		}
	}
	
	/**
	 * Inserts the rows through a table buffer that is sent every bulkSize rows.
	 */
	private static void bulkTableInserts(Service service, int bulkSize) throws Exception {
		resetBenchmark(service);
		
		// here we allocate a single buffer and then construct our messages
		Table buffer = createBuffer(service);

		char[] ex = "N".toCharArray();

		long start = System.currentTimeMillis();
		for (int i = 0; i < N; i++) {
			// Column indices 0 to 7 follow the buffer's column order, which starts after the
			// dropped time column.
			int lastRow = buffer.appendNewRow();
			buffer.set(0, lastRow, "IBM");
			buffer.set(1, lastRow, new Time(System.currentTimeMillis()));
			buffer.set(2, lastRow, -100.0f);
			buffer.set(3, lastRow, 1300);
			buffer.set(4, lastRow, ex);
			buffer.set(5, lastRow, 123123L);
			buffer.set(6, lastRow, 456456);
			buffer.set(7, lastRow, 'A');
			
			// With bulkSize 100 the batch is sent at i = 99, 199 and so on; because N is a
			// multiple of every size used, no rows remain in the buffer at the end.
			if ((i+1) % bulkSize == 0) {
				// commit the buffered rows, send them in one call and start over with an empty buffer
				buffer.commit();
				
				service.execAsync("testProcessBulk", buffer);

				// Clearing lets the next batch start again at row 0 in the same Table object.
				buffer.removeAll();
			}
		}

		long end = System.currentTimeMillis();
		// the inserts were sent asynchronously -- we need a sync call to count the rows
		Integer inserted = (Integer) service.exec("count testTable");

		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Inserted " + inserted + " rows using table, bulk size of " + bulkSize +" in " + (end-start) + "ms (avg="+(double) inserted/((double) end - start) * 1000 +"/s)");
		}
	}

	private static void bulkRawInsert(Service service, Object[] bulk) throws Exception {
		resetBenchmark(service);
		
		long start = System.currentTimeMillis();
		
		// The bulk size is the length of the first column array, for example 5 for bulk5.
		int bulkSize = Array.getLength(bulk[0]);
		
		for (int i = 0; i < N/bulkSize; i++) {
			// The same column arrays go out every time, so each call adds identical rows.
			service.execAsync("testProcessBulk", bulk);
		}

		long end = System.currentTimeMillis();
		// the inserts were sent asynchronously -- we need a sync call to count the rows
		Integer inserted = (Integer) service.exec("count testTable");

		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Inserted " + inserted + " rows, bulk size of " + bulkSize +" in " + (end-start) + "ms (avg="+(double) inserted/((double) end - start) * 1000 +"/s)");
		}
	}

	/**
	 * Resets the benchmarks for the next run
	 */
	private static void resetBenchmark(Service service) throws Exception {
		// Redefining testTable empties it between runs; its column order after time must match the
		// value order in data, the buffer and the bulk arrays.
		service.exec("testTable:([]time:`time$();sym:`$();extime:`time$();price:`real$();size:`int$();ex:();orderid:`long$();gseqnum:`int$();event:`char$())");
		service.exec("testCols:cols testTable");
		service.exec("testProcess:{testTable,:(`time$.z.Z),x}");
		service.exec("testProcessBulk:{testTable,:flip testCols!(`time$.z.Z),x}");
	}
	
	/**
	 * Captured once at class load, so every prebuilt bulk row carries the same time value.
	 */
	static Time curTime = new Time(System.currentTimeMillis());
	static Object[] bulk2 = new Object[] {
							new String[] {"IBM", "MSFT"}, 
							new Time[] {curTime, curTime}, 
							new float[] {13.1f, 23.2f}, 
							new int[] {100, 200}, 
							new Object[] {"N".toCharArray(), "Q".toCharArray()}, 
							new long[] {12341234L, 1234123412L}, 
							new int[] {1234, 5678}, 
							new char[] {'A', 'D'}};
	
	static char[] exN = "N".toCharArray();
	static char[] exQ = "Q".toCharArray();
	static Object[] bulk5 = new Object[] {
							new String[] {"IBM", "MSFT", "MSFT", "MSFT", "MSFT"}, 
							new Time[] {curTime, curTime,curTime,curTime,curTime}, 
							new float[] {13.1f, 23.2f, 23.2f,23.2f,23.2f}, 
							new int[] {100, 200, 200, 200, 200}, 
							new Object[] {exN, exQ, exQ, exQ, exQ},
							new long[] {12341234L, 1234123412L, 1234123412L, 1234123412L, 1234123412L},
							new int[] {1234, 5678, 5678, 5678, 5678}, 
							new char[] {'A', 'D', 'D', 'D', 'D'}};
	
	static Object[] bulk10 = new Object[] {
							new String[] {"IBM", "MSFT", "MSFT", "MSFT", "MSFT", "IBM", "MSFT", "MSFT", "MSFT", "MSFT" }, 
							new Time[] {curTime, curTime, curTime, curTime, curTime, curTime, curTime, curTime, curTime, curTime}, 
							new float[] {13.1f, 23.2f, 23.2f,23.2f,23.2f, 13.1f, 23.2f, 23.2f,23.2f,23.2f}, 
							new int[] {100, 200, 200, 200, 200, 100, 200, 200, 200, 200}, 
							new Object[] {exN, exQ, exQ, exQ, exQ, exQ, exQ, exQ, exQ, exQ},
							new long[] {12341234L, 1234123412L, 1234123412L, 1234123412L, 1234123412L, 12341234L, 1234123412L, 1234123412L, 1234123412L, 1234123412L},
							new int[] {1234, 5678, 5678, 5678, 5678, 1234, 5678, 5678, 5678, 5678}, 
							new char[] {'A', 'D', 'D', 'D', 'D', 'A', 'D', 'D', 'D', 'D'}};

	/** initTransport
	 *  Initialize the communication transport
	 */
	private static void initTransport() {
		// Transport settings used by this benchmark; main calls this before any discovery lookup.
		Properties props = new Properties();
		props.put("id","TibcoEMS");
		props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		props.put("provider", "tibjmsnaming://ems-a.example:7053");
		props.put("connectionFactory", "FTTopicConnectionFactory");
		props.put("username", "svcuser1");
		props.put("password", "PASSWORD_PLACEHOLDER");
		
		props.put("ENV", "dev1");
		
		TransportFactory tscFactory = TransportFactory.getInstance();
		tscFactory.getTransport(props);
	}

}
