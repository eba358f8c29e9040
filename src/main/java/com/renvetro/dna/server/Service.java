/*
 * Binds a server socket on a port from a configured range, advertises the service through one
 * heartbeater per transport, and accepts client connections on a daemon thread, giving each one
 * its own ClientHandler thread. Handlers dispatch calls through the ServiceCallback, which finds
 * FunctionHandlers in the registry filled by initBuiltInFunctions and registerFunction. One
 * read-write lock guards both that registry and the map of open connections keyed by handle. Name,
 * instance, active flag and interval live in the heartbeaters: the setters update all of them, the
 * getters read the first. The constructor binds the port before start runs, and stop closes the
 * socket and every client connection.
 */
package com.renvetro.dna.server;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.discovery.Heartbeater;
import com.renvetro.dna.server.func.BackSlashAFunc;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.server.func.ColsFunc;
import com.renvetro.dna.server.func.CountFunc;
import com.renvetro.dna.server.func.DnaExec;
import com.renvetro.dna.server.func.GetEnvInfoFunc;
import com.renvetro.dna.server.func.PubSub;
import com.renvetro.dna.server.func.SelectFunc;
import com.renvetro.dna.server.func.TablesFunc;
import com.renvetro.dna.server.func.ValueFunc;
import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.LogDNAFuncHandler;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Service implements Runnable,DnaProperties {

	private static final String LIST_FUNCTIONS = "\\f";
	private static Logger logger = Logger.getLogger("com.renvetro.dna.server.Service");
	int port = 0;
	ServiceCallback callback = null;
	protected java.net.ServerSocket serverSocket;
	private int minport = SERVICE_PORT_RANGE_MIN_VALUE;
	private int maxport = SERVICE_PORT_RANGE_MAX_VALUE;
	/**
	 * Maps function names to their handlers; guarded by lock and filled after the port is bound.
	 */
	private Map<String,FunctionHandler> functioncache = null; 
	private Map<String, Object> context = new HashMap<String,Object>();
	private boolean secured = false;
	/**
	 * One heartbeater per transport ID; the default transport is used when none are given.
	 */
	private Map<String,Heartbeater> hbs = new HashMap<String,Heartbeater>();
	private Thread serviceThread;
	private boolean reverseLookupClient = DnaProperties.REVERSE_LOOKUP_CLIENT_VALUE;
	private int connectionTimeOut = 0;
	/**
	 * Maps ClientHandler handles to open connections; guarded by the same lock as the registry.
	 */
	private HashMap<Integer,ClientHandler> chMap = new HashMap<Integer,ClientHandler>();
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Holds the handler of the connection served by the current thread; null on threads that never
	 * set it.
	 */
	private ThreadLocal<ClientHandler> clientHandler = new ThreadLocal<ClientHandler>();
	
	public Service(String name)
	{
		this(name, "");
	}
	public Service(String name, String instance)
	{
		this(name,instance,0,false,"");
	}

	public Service(String name, boolean secured, String securedServiceName)
	{
		this(name, "", secured, securedServiceName, new String[0]);
	}
	
	public Service(String name, String instance, boolean secured)
	{
		this(name,instance,0,secured,"");
	}

	public Service(String name, String instance, String...transports)
	{
		this(name,instance,0,false, "", transports);
	}
	
	public Service(String name, String instance, boolean secured, String securedServiceName, String...transports)
	{
		this(name, instance, 0, secured, securedServiceName, transports);
	}

	public Service(String name, String instance,int port)
	{
		this(name,instance,port,false, "");
	}
	
	public Service(String name, String instance,int port,  boolean secured, String securedServiceName)
	{
		this(name,instance,port,secured, securedServiceName, new String[0]);
	}
	
	public Service(String name, String instance,int port,  boolean secured, String securedServiceName, String...transports)
	{
		this.secured = secured;
		// A secured service with an empty entitlement service name falls back to its own name.
		if (this.secured) {
			if (securedServiceName.isEmpty())
				securedServiceName = name;
			callback = new SecuredServiceCallback(securedServiceName);
		}
		else
		{
			callback = new BasicServiceCallback();
		}
		/* cycle through port range to allocate port */

		if( minport > maxport ){
			if(logger.isLoggable(Level.WARNING)){
				logger.log(Level.WARNING,"minport cannot be greater than maxport");
			}
			return ;
		}
		
		//Change to static port if value is passed to the constructor
		if(port != 0)
		{
			if(logger.isLoggable(Level.INFO)){
				logger.log(Level.INFO,"Using static port "+port);
			}
			maxport=port;
			minport=port;
		}
		Random r = new Random();
		// Binding starts at a random port in the range, so services started together tend to try
		// different ports first.
		int portincr = nextInt(r,minport,maxport);
		int startport = portincr;
		// Ports are tried upward, wrapping from maxport to minport, until the start port comes
		// round again; for range 5000–5002 starting at 5001 the tries are 5001, 5002, 5000, and
		// then it throws.
		while(true){
			try{
				serverSocket = new ServerSocket(portincr);

				if(serverSocket!=null && serverSocket.isBound()){
					this.port = portincr;
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO,"Got connection on port: "+portincr);
					}
					break;
				}
			}
			catch(IOException e){
				if(portincr == maxport){
					portincr = minport;
					if(portincr == startport){
						throw new RuntimeException("Could not allocate port in range "+ minport+" to "+ maxport);
					}
					continue;
				}
				portincr++;
				if(portincr == startport){
					throw new RuntimeException("Could not allocate port in range "+ minport+" to "+ maxport);
				}
				else{
					continue;
				}

			}
		}
		functioncache = new HashMap<String,FunctionHandler>();
		initBuiltInFunctions();
		// Heartbeaters are built after the port is bound because createHB advertises getPort.
		if(transports == null || transports.length ==0)
		{
			Heartbeater hb = createHB(TransportFactory.getInstance().getDefaultTransport(),  name, instance);
			this.hbs.put(TransportFactory.getInstance().getDefaultTransportID(), hb);		
		}
		else
		{
			for(String t:transports)
			{
				Heartbeater hb = createHB(TransportFactory.getInstance().getTransport(t),  name, instance);
				this.hbs.put(t, hb);		
			}		
		}
	}

	private Heartbeater createHB(Transport t, String name, String instance) {
		Heartbeater hb =  new Heartbeater(t, HEARTBEAT_INTERVAL_VALUE);
		hb.setActive(true);
		hb.setType("JAVA");
		hb.setService(name);
		hb.setInstance(instance);
		hb.setPort(getPort());
		return hb;

	}
	public void setConnectionTimeout(int timeout)
	{
		this.connectionTimeOut = timeout;	
	}
	public int nextInt(Random r,int lower, int higher)
	{
		// Scales a non-negative random int into [lower, higher]: lower 5000, higher 5010 and ran
		// at half of Integer.MAX_VALUE give 5000 + 5 = 5005; higher is reached only when ran
		// equals Integer.MAX_VALUE.
		int ran = Math.abs(r.nextInt());
		double x = ((double)ran/Integer.MAX_VALUE) * (higher-lower);
		return (int)x + lower;
	}
	
	public void setServiceCallback(ServiceCallback  serviceCallback)
	{
		// Replaces the callback only for connections accepted after this call, since each
		// ClientHandler keeps the callback it was built with.
		this.callback = serviceCallback;
	}
	
	public void start() {
		logger.info("Starting service [" + this.getName() + ":" + this.getInstance() + "]");		
		//get instance of all heartbeaters and start them
		for(Heartbeater hb:hbs.values())
		{
			hb.start();
		}
		serviceThread = new Thread(this,"Client Acceptor");
		serviceThread.setDaemon(true);
		serviceThread.start();
	}

	public void stop() {
		// Returns at once when the service is not running, so calling stop twice is harmless.
		if (serviceThread == null) {
			return;
		}
		logger.info("Stopping service [" + this.getName() + ":" + this.getInstance() + "]");
		
		//get instance of all heartbeaters and stop them
		for(Heartbeater hb:hbs.values())
		{
			hb.stop();
		}
		serviceThread.interrupt();
		// Closing the socket makes the blocked accept in run fail, and run then exits through its
		// isClosed check.
		try { serverSocket.close(); } catch (IOException e) {}
		// Closing each client socket makes its handler's read fail, so each handler unregisters
		// itself.
		for (ClientHandler ch : getOpenConnectionsCopy()) try { ch.connection.close(); } catch (IOException e) {}
		try {
			serviceThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		serviceThread = null;
	}

	public final void setName(String service) {
		for(Heartbeater hb:this.hbs.values())
		{
		hb.setService(service);
		}
	}

	public Object getHBProperty(String key)
	{
		//Properties are read from the first heartbeater
		if(!hbs.isEmpty())
		{
			// Reads from whichever heartbeater the map iterates first; all share name and instance
			// because the setters update every one.
			return hbs.values().iterator().next().getHBProperty(key);
		}
		return null;
	}
	
	public String getName() {
		return (String) getHBProperty("Service");
	}

	public final void setInstance(String instance) {
		for(Heartbeater hb:this.hbs.values())
		{
			hb.setInstance(instance);
		}
	}

	public String getInstance() {
		return (String) getHBProperty("Instance");

	}

	public int getPort(){
		return port;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setActive(boolean active) {
		for(Heartbeater hb:this.hbs.values())
		{
			hb.setActive(active);
		}
	}

	public boolean getActive() {
		return (Boolean) getHBProperty("Active");

	}

	public double getInterval() {
		return (Double) getHBProperty("Interval");

	}
	
	public void setInterval(double interval) {
		for(Heartbeater hb:this.hbs.values())
		{
			hb.setInterval(interval);
		}
	}	
	
	boolean getSecured()
	{
		return this.secured;
	}
	public void run() {
		while(!Thread.currentThread().isInterrupted()){
			ClientHandler clientHandler = null;
			try {
				// Blocks until a client connects on the bound socket.
				dnac clientConnection = new dnac(this.serverSocket);
				if(logger.isLoggable(Level.INFO))
				{
					logger.log(Level.INFO,"Accepted new connection! reverseLookupClient: "+reverseLookupClient);
				}
				clientConnection.s.setSoTimeout(this.connectionTimeOut);
				clientConnection.s.setKeepAlive(DNA_SERVICE_CONNECTION_KEEPALIVE_VALUE);
				// The handler is registered before its thread starts, so it appears in
				// openConnections and getClientHandler from the start.
				clientHandler = new ClientHandler(this, clientConnection,this.callback);
				this.addConnection(clientHandler);
				Thread clientThread = new Thread(clientHandler,"Client " + clientConnection.getHostPort());
				clientThread.setDaemon(true);
				clientThread.start();
			}
			catch(Exception e) {
				// A closed socket means stop was called, so the loop ends instead of logging.
				if (this.serverSocket.isClosed()) break; // stopped
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Accept failed: " + this.serverSocket.getLocalPort(),e);
				}
				// If the failure came after registration, the half-set-up handler is removed
				// again.
				if (clientHandler != null)
					this.removeConnection(clientHandler);
			}
		}
	}


	public void initBuiltInFunctions(){

		this.registerFunction(new BaseFunctionHandler(LIST_FUNCTIONS, "Lists all functions that are registered with this service", LIST_FUNCTIONS) {
			public Object function(Service service, String function, Object[] args,boolean resultExpected) 
			{
				// The array is one shorter than the registry because this listing function is left
				// out of its own result.
				String[] functionList = new String[functioncache.size()-1];
				int i = 0;
				Set<String> keySet = functioncache.keySet();
				for (String func : keySet) {
					if(LIST_FUNCTIONS.equals(func)) continue;
					functionList[i++] = func;
				}
				return functionList;
			};
		});
		
		this.registerFunction(new BaseFunctionHandler("help", "lists meta data for functions", "help | help[`f1;`f2;`f...]") {
			public Object function(Service service, String function, Object[] args,boolean resultExpected) 
			{
				BaseIndexTable t = new BaseIndexTable();
				t.addColumn("name", new Object[]{});
				t.addColumn("description", new Object[]{});
				t.addColumn("signature", new Object[]{});
				Iterable<String> keys = null;
				// help accepts a single symbol list, a set of separate arguments, or no arguments,
				// which lists every registered function.
				if (args.length == 1 && args[0] instanceof String[])
					keys = Arrays.asList((String[])args[0]);
				else if (args.length > 0)
					keys = Arrays.asList(Utils.toSymList(args));
				else
					keys = functioncache.keySet();
				for (String func: keys) {
					if(LIST_FUNCTIONS.equals(func)) continue;
					if (functioncache.containsKey(func))
					{
						FunctionHandler fh = functioncache.get(func);
						int row = t.appendNewRow();
						t.set(0, row, fh.getName().toCharArray());				
						t.set(1, row, fh.getDescription().toCharArray());				
						t.set(2, row, fh.getSignature().toCharArray());			
					}
					else
					{
						// Names that are not registered still get a row, marked NOT FOUND and with
						// an empty signature.
						int row = t.appendNewRow();
						t.set(0, row, func.toCharArray());				
						t.set(1, row, "NOT FOUND".toCharArray());				
						t.set(2, row, "".toCharArray());			
					}
				}
				t.commit();
				return t;
			};
		});
		
		this.registerFunction(new BaseFunctionHandler("openConnections","lists open connections to the service", "openConnections[]") {
			@Override
			public Object function(Service service, String function,Object[] args, boolean resultExpected) throws Exception {
				// Works on a snapshot, so building the table does not hold the service lock.
				ClientHandler[] cons = getOpenConnectionsCopy();
				BaseTable t = new BaseTable();
				t.addColumn("connection", new String[]{});
				t.addColumn("connected", new boolean[]{});
				t.addColumn("handle", new int[]{});

				for(ClientHandler ch:cons)
				{
					//skip handlers without a connection or socket
					if(ch.connection == null ) continue;
					if(ch.connection.s == null) continue;
					int row = t.appendNewRow();
                    t.set(0,row,ch.connection.getHostPort());
                    t.set(1,row,!ch.connection.s.isClosed());
                    // The third column holds the remote port of the socket, or -1 when the socket
                    // is not connected.
                    t.set(2,row,ch.connection.s.isConnected() ? ch.connection.s.getPort() : -1);
				}
				t.commit();
				return t;
			}
		});
		
		this.registerFunction(new CountFunc());
		this.registerFunction(new SelectFunc());
		this.registerFunction(new BackSlashAFunc());
		this.registerFunction(new TablesFunc());
		this.registerFunction(new ColsFunc());
		this.registerFunction(new ValueFunc());
		this.registerFunction(new GetEnvInfoFunc());
		this.registerFunction(new DnaExec());
		// These modules register their own functions with this service.
		LogDNAFuncHandler.registerWithService(this);
		PubSub.registerWithService(this);
	}

	public ReadWriteLock getLock(){
		return lock;
	}
	public FunctionHandler getFunction(String name) {
		try {
			this.lock.readLock().lock();
			return functioncache.get(name);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	public ClientHandler getClientHandler(int handle)
	{
		try {
			this.lock.readLock().lock();
			return this.chMap.get(handle);
		} finally {
			this.lock.readLock().unlock();
		}
	}
	
	public void registerFunction(FunctionHandler functionCallback)
	{
		try {
			this.lock.writeLock().lock();
			// Registering a name that is already present replaces the earlier handler.
			this.functioncache.put(functionCallback.getName(), functionCallback);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	void addConnection(ClientHandler ch)
	{
		try {
			this.lock.writeLock().lock();
			this.chMap.put(ch.getHandle(), ch);
		} finally {
			this.lock.writeLock().unlock();
		}
	}
	
	void removeConnection(ClientHandler ch)
	{
		// make sure we unsubscribe for any pubsub
		PubSub.dna_unsubscribe(this, ch.getHandle());
		try {
			this.lock.writeLock().lock();
			this.chMap.remove(ch.getHandle());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	private ClientHandler[] getOpenConnectionsCopy() {
		try {
			lock.readLock().lock();
			// Returns a copy, so callers can iterate without the lock while connections come and
			// go.
			return chMap.values().toArray( new ClientHandler[chMap.size()]);	
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public void setThreadLocalCH(ClientHandler ch)
	{
		clientHandler.set(ch);
	}
	
	public ClientHandler getThreadLocalCH()
	{
		return clientHandler.get();
	}
	
	public String toString()
	{
		return "[Service = " + this.getName()+" , Instance = "+this.getInstance()+",Active = "+this.getActive()+",Interval="+this.getInterval()+" ]";
	}

}
