/*
 * Starts a demo service that answers remote function calls. It first gets a transport from
 * TransportFactory using fixed properties, then builds a Service and registers four handlers:
 * test.pub, max, sort and serviceList. Before the service starts, a 100,000-row table is stored in
 * the service context under "tbl". A second instance with the same service name is then started,
 * and main sleeps ten minutes before stopping the first service. Each handler receives the calling
 * Service, the function name and the argument array, and its return value is the call's result.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.server.BasicServiceCallback;
import com.renvetro.dna.server.FunctionHandler;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.server.func.PubSub;
import com.renvetro.dna.server.func.ValueFunc;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceExample extends BasicServiceCallback
{
	private static Logger logger = Logger.getLogger("com.renvetro.dna.example.ServiceExample");
	
	public static void main(String[] args) 
	{
		// The Transport returned by the factory is not kept here, and this call runs before any
		// Service is built.
		initTransport();
		
		Service service = new Service("JAVA_SERVICE", "instance1");
		
		// Publishes to the topic named by args[0] the result of ValueFunc.VALUE applied to
		// args[1], and returns null so the call yields no value. With fewer than two arguments it
		// throws ArrayIndexOutOfBoundsException, and a non-String argument throws
		// ClassCastException.
		service.registerFunction(new BaseFunctionHandler("test.pub","","test.pub[]")
		{
			@Override
			public Object function(Service service, String name, final Object[] args, boolean returnResult) throws Exception 
			{
				PubSub.dna_publish(service, (String)args[0], ValueFunc.VALUE(service, (String)args[1]));
				
				return null;
			}
		});
		
		// Unlike test.pub, this anonymous handler supplies its own name, description and signature
		// through the getter overrides rather than through a BaseFunctionHandler constructor.
		service.registerFunction(new FunctionHandler() {
			@Override
			public Object function(Service service,String function, Object[] args, boolean resultExpected) 
			{
	            if (logger.isLoggable(Level.INFO)) 
	            {
	            	logger.log(Level.INFO,"function "+function+" is called with "+Array.getLength(args)+" arguments");
	            }
	            
	            // Any number is taken (q sends ints as Integer); null throws NullPointerException.
	            double v1 = ((Number)args[0]).doubleValue();
	            double v2 = ((Number)args[1]).doubleValue();
	            // The result is always a boxed Double. For example, (3, 7) returns 7.0 and (3,
	            // 7.5) returns 7.5, and Math.max gives NaN if either input is NaN.
	            return Math.max(v1, v2);
			}

        @Override
			public String getDescription() {
				return "max example";
			}

			@Override
			public String getName() {
				return "max";
			}

			@Override
			public String getSignature() {
				return " max[num1; num2]";
			}
		}
		);
		
		
		
		service.registerFunction(new FunctionHandler() {
			@Override
			public Object function(Service service,String function, Object[] args, boolean resultExpected) 
			{
	            if (logger.isLoggable(Level.INFO)) 
	            {
	            	logger.log(Level.INFO,"function "+function+" is called with "+Array.getLength(args)+" arguments");
	            }
	            
	            // Each argument is sorted in place. Only int[], double[], String[] and char[] are
	            // sorted, so other types such as long[] or a single number pass through unchanged.
	            // A String[] that holds null makes Arrays.sort throw NullPointerException.
	            for(int i = 0; i<args.length;i++)
	            {
	            	Object list = args[i];
	            	if(list instanceof int[]) Arrays.sort((int[])list);
	            	else if(list instanceof double[]) Arrays.sort((double[])list);
	            	else if(list instanceof String[]) Arrays.sort((String[])list);
	            	else if(list instanceof char[]) Arrays.sort((char[])list);
	            }
	            
				// The same args array comes back with its arrays sorted, so sort[(1 3 6654 2)]
				// returns (1 2 3 6654).
				return args;
			}

			@Override
			public String getDescription() {
				return "sort example";
			}

			@Override
			public String getName() {
				return "sort";
			}

			@Override
			public String getSignature() {
				return "sort[(1 3 6654 2)]";
			}
		}
		);
		
		service.registerFunction(new FunctionHandler() {
			@Override
			public Object function(Service service,String function, Object[] args, boolean resultExpected) 
			{
	            if (logger.isLoggable(Level.INFO)) 
	            {
	            	logger.log(Level.INFO,"function "+function+" is called with "+Array.getLength(args)+" arguments");
	            }
	            
	            try
	            {
	            	// The empty arrays fix each column's element type. Because set addresses
	            	// columns by position, this addColumn order defines the indices 0 to 5 used
	            	// below.
	            	BaseIndexTable t = new BaseIndexTable();
		            t.addColumn("appId", new String[0]);
		            t.addColumn("user", new String[0]);
		            t.addColumn("ent", new String[0]);
		            t.addColumn("value", new String[0]);
		            t.addColumn("time", new Date[0]);
		            t.addColumn("datetime", new Timestamp[0]);
		            
		            // add a row
		            int r =  t.appendNewRow();
		            int c = 0;
		            t.set(c++, r, args[0]);
		            t.set(c++, r, args[1]);
		            // The cast picks which set overload receives the null, so "ent" is empty in
		            // the first row.
		            t.set(c++, r, (String)null);
		            t.set(c++, r, "val1");
		            t.set(c++, r, new Date());
		            t.set(c++, r, new Timestamp(System.currentTimeMillis()));
		            
		            // add another row
		            r =  t.appendNewRow();
		            c = 0;
		            // Array.get(args, i) returns the same element as args[i], so both rows carry
		            // the caller's first two arguments.
		            t.set(c++, r, Array.get(args,0));
		            t.set(c++, r, Array.get(args,1));
		            t.set(c++, r, "blah2");
		            t.set(c++, r, "val2");
		            t.set(c++, r, (Date)null);
		            // The second row's timestamp is 10,000 ms earlier than the current time.
		            t.set(c++, r, new Timestamp(System.currentTimeMillis()-10000));
		            
		            // Commit runs after both rows are filled and before the table is returned.
		            t.commit();
		            return t;
	            }
	            catch(Exception e)
	            {
	            	// Only the message of the caught exception is kept; it is not attached as the
	            	// cause.
	            	throw new RuntimeException(e.getMessage());
	            }
	            
	        }

			@Override
			public String getDescription() {
				return "return a dummy table";
			}

			@Override
			public String getName() {
				return "serviceList";
			}

			@Override
			public String getSignature() {
				return "serviceList[`sym1;`sym2]";
			}
		}
		);
		
		// The table is placed in the context before start().
		registerTable(service);

		service.start();
		
		// A second Service with the same name, another instance name and a third argument of true;
		// it is started but not stopped in this method.
		Service s2 = new Service("JAVA_SERVICE","isntance2",true);
		s2.start();
		
		try {
			// 10*60*1000 = 600,000 ms, which is ten minutes. An interrupt ends the wait early, and
			// the service is then stopped.
			Thread.sleep(10*60*1000);
		} catch (InterruptedException e) {
			
		}
		service.stop();
	}	
	
	/**
	 * Builds a seven-column table with 100,000 rows and commits it once after the loop. Row i
	 * holds i, "a"+i and "u"+i, so row 42 holds 42, "a42" and "u42". The table goes into the
	 * service context under "tbl".
	 */
	private static void registerTable(Service s) 
	{
		BaseIndexTable t = new BaseIndexTable();
		t.addColumn("i", new int[0]);
        t.addColumn("appId", new String[0]);
        t.addColumn("user", new String[0]);
        t.addColumn("ent", new String[0]);
        t.addColumn("value", new String[0]);
        t.addColumn("time", new Date[0]);
        t.addColumn("datetime", new Timestamp[0]);
        
        for(int i=0; i<100000; i++)
        {
        	int r =  t.appendNewRow();
        	int c = 0;
        	t.set(c++, r, i);
            t.set(c++, r, "a"+i);
            t.set(c++, r, "u"+i);
            t.set(c++, r, "blah2");
            t.set(c++, r, "val2");
            t.set(c++, r, (Date)null);
            // Each timestamp is taken as its row is written, minus 10,000 ms, so later rows can
            // have later times.
            t.set(c++, r, new Timestamp(System.currentTimeMillis()-10000));
        }
        
        t.commit();
        s.getContext().put("tbl", t);
	}
	
	/**
	 * Passes id, className, provider, connectionFactory, credentials and ENV to TransportFactory;
	 * className names the transport implementation to use.
	 */
	private static void initTransport() {
		Properties emsProps = new Properties();
		emsProps.put("id","TibcoEMS");
		emsProps.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		
		emsProps.put("provider","tibjmsnaming://ems-dev.example:7053");

		emsProps.put("connectionFactory", "FTTopicConnectionFactory");
		emsProps.put("username", "example_user");
		emsProps.put("password", "<PASSWORD>");
		emsProps.put("ENV", "dev1");

		TransportFactory.getInstance().getTransport(emsProps);
		
	}
}
