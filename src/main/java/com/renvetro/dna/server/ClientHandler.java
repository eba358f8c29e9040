/*
 * Serves one accepted connection on its own thread: it authenticates through the callback, then
 * reads calls in a loop and dispatches each one to the callback. A call is either an array whose
 * first element is the function name, or a text query parsed into a name and arguments.
 * Synchronous calls are answered on this thread; asynchronous ones run on a new daemon thread and
 * get no reply. Every write to the connection, including pushes from execAsync on other threads,
 * goes through one write lock so that messages do not interleave.
 */
package com.renvetro.dna.server;

import com.renvetro.dna.util.DnaProperties;
import com.renvetro.dna.util.StoredProcInvocationParser;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientHandler implements Runnable {

	private static Logger logger = Logger.getLogger("com.renvetro.dna.server.ClientHandler");

	private boolean reverseLookupClient = DnaProperties.REVERSE_LOOKUP_CLIENT_VALUE;
	private String hostPort;
	private Service service;
	dnac connection;
	private ServiceCallback callback;
	private int handle=-1;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public ClientHandler(Service service, dnac clientConnection, ServiceCallback callback){
		this.service = service;
		this.connection = clientConnection;
		this.callback = callback;
		this.hostPort = clientConnection.getHostPort();
		// The handle is the key under which Service stores this handler in its connection map and
		// looks it up in getClientHandler.
		this.handle = this.hashCode();
	}
	
	public String getHostPort()
	{
		return hostPort;
	}
	public int getHandle()
	{
		return handle;
	}
	
	public void run(){
		StoredProcInvocationParser parser = new StoredProcInvocationParser();
		boolean connected = false;
		// The callback and any function it runs can reach this handler through the service's
		// thread-local.
		this.service.setThreadLocalCH(this);
		// Send a Authentication request.
		connected = this.callback.clientConnected(this.service, this.connection.getUser(),this.connection.getPassword(), hostPort);
		// The login is only acknowledged if the callback accepted it; an IOException while
		// acknowledging is treated as a rejection.
		try { if (connected) connection.acceptLogin(); } catch (IOException e) { connected = false; }
		while(true){
			try {
				if(!connected){
					// A rejected login closes and unregisters the connection without calling
					// clientDisconnected.
					connection.close();
					this.service.removeConnection(this);
					return;
				}

				// Read the query.
				Object data = connection.k();
				String f;
				Object[] args;
				final String user = connection.getUser();
				// Make a callback based on query type.
				if(data instanceof Object[]){
					Object[] call = (Object[])data;
					// The name may arrive as char[] or as String; any other type throws
					// ClassCastException, which the generic catch below reports to the client.
					f = (call[0] instanceof char[]) ? new String((char[])call[0]) : (String)call[0];
					if ( call.length > 1) {
						// The remaining elements become the arguments, e.g. a three-element call
						// gives a name and two args; a one-element call gives none.
						args = Arrays.copyOfRange(call, 1, call.length);
					} else args = new Object[0];

				} else if(data instanceof char[]){
					//get function name and arguments
					String query = new String((char[])data);
					Object[] call = parser.parse(query);
					f = (String)call[0];
					// When the parser's second element is missing or not an array, the call runs
					// with no arguments.
					if ( call.length > 1 && call[1] != null && call[1].getClass().isArray()) {
						args = (Object[])call[1];
					} else args = new Object[0];
				} else {
					// unsupported message format
					try {
						// Any other message type gets a "Format" error, and the loop goes on
						// reading.
						lock.writeLock().lock();
						connection.werr("Format");	
					} finally {
						lock.writeLock().unlock();
					}
					
					continue;
				}

				// Synchronous mode makes the client wait for a reply on this thread; otherwise the
				// call is dispatched and reading goes on at once.
				if (connection.isSynch()) {
					try {
						Object result = this.callback.function(user,this.service, f, args, true);
						try{
							lock.writeLock().lock();
							connection.w(2, result);
						}finally{
							lock.writeLock().unlock();
						}
					} catch (Exception ex) {
						if(logger.isLoggable(Level.FINE)){
							logger.log(Level.FINE, "Exception processing callback!", ex);
						}

						try{
							lock.writeLock().lock();
							// Failures are sent to the client with the "User: " prefix and the
							// extended exception text, and the connection stays open.
							connection.werr("User: "+Utils.getExtendedException(ex)); 
						}finally{
							lock.writeLock().unlock();
						}
					}
				} else {
					// The asynchronous call runs on its own daemon thread so that a slow function
					// does not block reading; its result is discarded and its exceptions are only
					// logged.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// ThreadLocal values are per thread, so the new thread must set
								// the handler again for callbacks that use getThreadLocalCH.
								ClientHandler.this.service.setThreadLocalCH(ClientHandler.this);
								ClientHandler.this.callback.function(user, ClientHandler.this.service, f, args, false);
							} catch (Exception ex) {
								if (logger.isLoggable(Level.FINE)) {
									logger.log(Level.FINE, "Exception processing async callback!",ex);
								}					
							}

						}
					});
					t.setDaemon(true);
					t.start();
				}
			}
			catch (IOException ioex) {
				if(logger.isLoggable(Level.FINE)){
					logger.log(Level.FINE, "IO Exception!", ioex);
				}
				try {
					// An I/O failure ends the session: the connection is unregistered (which also
					// drops its pubsub subscriptions), the callback is told, and the socket is
					// closed.
					this.service.removeConnection(this);
					this.callback.clientDisconnected(this.service, this.connection.getUser(), hostPort);
					this.connection.close();
				} catch(Exception ex)
				{
				}
				break;
			}
			
			catch (Exception e) { 
				if(logger.isLoggable(Level.WARNING)){
					logger.log(Level.WARNING, "Exception processing callback!", e);
				}
				try{
					lock.writeLock().lock();
					connection.werr("User: "+e.getMessage()); 
				} catch(IOException ex){
				}
				finally{
					lock.writeLock().unlock();
				}
			}
		}
	}
	public String getUser()
	{
		// Returns an empty string when there is no connection, so callers never receive null from
		// here.
		return this.connection == null ? "" : this.connection.getUser();
	}
	public Object execLocalFunction(String f, Object[] args) throws Exception
	{
		// Runs a function on the calling thread through the same callback as client calls, so the
		// secured callback's entitlement check applies to this user too.
		return this.callback.function(getUser(), this.service, f, args, true);
	}
	public void execAsync(String query) throws IOException {
		try{
			lock.writeLock().lock();
			// Pushes a message to the client; the write lock keeps it from interleaving with
			// replies written by the read loop.
			connection.ks(query);
		}finally{
			lock.writeLock().unlock();
		}
	}
	public void execAsync(String func, Object x) throws IOException {
		try{
			lock.writeLock().lock();
			connection.ks(func,x);
		}finally{
			lock.writeLock().unlock();
		}
	}

	public void execAsync(String func, Object x, Object y) throws IOException {
		try{
			lock.writeLock().lock();
			connection.ks(func,x,y);
		}finally{
			lock.writeLock().unlock();
		}
	}

	public void execAsync(String func, Object x, Object y, Object z) throws IOException {
		try{
			lock.writeLock().lock();
			connection.ks(func,x,y,z);
		}finally{
			lock.writeLock().unlock();
		}
	}

	public void execAsync(String func,Object[] params) throws IOException {
		try{
			lock.writeLock().lock();
			connection.ks(func,params);
		}finally{
			lock.writeLock().unlock();
		}
	}
}
