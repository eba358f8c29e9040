/*
 * Runs a standalone HTTP front end for a DNA service. main merges a service properties file into
 * the system properties, installs a default transport, then builds the server from the name,
 * instance, URL and port properties and calls start. start puts the URL in the service context and
 * starts the underlying Service. It then blocks accepting sockets, binding each to an HttpCore
 * server connection that a DefaultConnectionHandler serves on its own thread. Loading the class
 * logs a startup banner and installs a process-wide handler that logs uncaught exceptions from any
 * thread.
 */
package com.renvetro.dna.server.http;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;

public class HTTPServer extends Service {

	private static final Logger logger = Logger.getLogger(HTTPServer.class.getName());
	/**
	 * System property keys read by main; the service properties file is merged before any of them
	 * is read, so it can supply their values.
	 */
	public static final String PROP_SERVICE_PROPERTIES_FILE 	= 	"com.renvetro.dna.server.http.service.properties.file";
	public static final String PROP_TRANSPORT_PROPERTIES_FILE 	= 	"com.renvetro.dna.server.http.transport.properties.file";
	public static final String PROP_DNA_SERVICE_NAME 			=	"com.renvetro.dna.server.http.service.name";
	public static final String PROP_DNA_INSTANCE_NAME 			=	"com.renvetro.dna.server.http.instance.name";
	public static final String PROP_SERVICE_PORT 				=	"com.renvetro.dna.server.http.port";
	public static final String PROP_SERVICE_URL 				=	"com.renvetro.dna.server.http.url";
	
	static {
		logger.info("Starting DNA HTTP/S service...");
		logger.info("DNA version 3.2_C0");
		logger.info("Local time is " + Calendar.getInstance().getTime());
		// install an uncaught exception handler which logs uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				logger.log(Level.SEVERE, "System caught an uncaught exception in thread " + t, e);
			}
		});
		logger.info("Installed uncaught exception handler.");		
	}
	
	private final int port;
	private final String url;
	
	/** The socket for incoming server connections */
	private ServerSocket serverSocket;
	
	public HTTPServer(String url, int port, String name, String instance) {
		super(name, instance);
		
		this.url = url;
		this.port = port;
		
		// register commands
		registerDNACommands();
	}
	
	/**
	 * Blocks the calling thread for as long as the accept loop runs; any exception, such as a
	 * failed bind or accept, is logged as fatal and the finally block closes the server socket.
	 */
	public void start() {
		try {
			// finish service initialization, when we register a discovery advertisement we want everything to be up
			getContext().put("URL", url);
			super.start();
			logger.info("Started internal DNA service as [" + getName() + "/" + getInstance() + "]");
			
            // create server socket
            serverSocket = new ServerSocket(port);
            logger.info("Started server socket on port [" + port + "]");

            logger.info("HTTP server ready.");
            
            // The interrupt flag is only tested between connections, because accept blocks until a
            // client arrives.
            while(!Thread.interrupted()) {
                // await client connection
                Socket clientSocket = serverSocket.accept();
                DefaultHttpServerConnection connection =  new DefaultHttpServerConnection();
                // bind http connection to client 
                connection.bind(clientSocket, new BasicHttpParams());
                // create a client address string for logging purposes
                String client = clientSocket.getInetAddress() + ":" + clientSocket.getPort();
                logger.info("Accepted client connection from [" + client + "]");

                // Fire-off connection processor to a separate thread
                ExecutorService executor = Executors.newSingleThreadExecutor(new ConnectionThreadFactory(client));
                executor.submit(new DefaultConnectionHandler(connection));
                executor.shutdown();
            }
		} catch(Exception x) {
			logger.log(Level.SEVERE, "Fatal exception while starting server!", x);
		} finally {
			if(serverSocket != null && !serverSocket.isClosed()) {
				// attempt clean-up
				try { serverSocket.close(); } catch(Exception x2){}				
			}
		}
	}

	// FIXME placeholder
	private void registerDNACommands() {
	}
	
	/**
	 * A missing service name or URL throws before any server exists, while the instance name is
	 * not checked; a missing or non-numeric port makes Integer.valueOf throw
	 * NumberFormatException. All of these land in the catch below.
	 */
	public static void main(String[] args) {
		try {
			// Must come before the property reads below so that values from the service file are
			// visible to them and to initializeTransport.
			initializeServiceProperties(); 
			initializeTransport();
			final String name = System.getProperty(PROP_DNA_SERVICE_NAME);
			if (Utils.isNullOrEmpty(name)) {
				throw new IllegalArgumentException("Missing required property [" + PROP_DNA_SERVICE_NAME + "]");
			}
			final String instance = System.getProperty(PROP_DNA_INSTANCE_NAME);
			final String url = System.getProperty(PROP_SERVICE_URL);
			if (Utils.isNullOrEmpty(url)) {
				throw new IllegalStateException("Missing required property [" + PROP_SERVICE_URL + "]!");
			}
			final int port = Integer.valueOf(System.getProperty(PROP_SERVICE_PORT));
			new HTTPServer(url, port, name, instance).start();
		} catch(Exception x) {
			logger.log(Level.SEVERE, "Fatal exception while initializing, service will now exit!", x);
		}
	}


	/**
	 * Builds the transport described by the transport properties, makes its id the factory default
	 * and publishes the id as a system property; any failure, including a null transport, is
	 * rethrown as IllegalStateException.
	 */
	private static void initializeTransport() {
		logger.info("Creating DNA transport...");
		try {
			Properties transportProps = Utils.loadPropertiesFile(PROP_TRANSPORT_PROPERTIES_FILE);
			final String id = transportProps.getProperty("id");
			final Transport transport = TransportFactory.getInstance().getTransport(transportProps);
			if (transport == null) {
				throw new RuntimeException("Null transport returned for id [" + id + "]");
			}
			// make this transport default
			TransportFactory.getInstance().setDefaultTransportID(id);
			System.setProperty("com.renvetro.dna.server.http.transport.id", id);
			logger.info("Created DNA transport ["+ id + "]. All DNA discovery attempts will use this transport.");
		} catch(Exception x) {
			throw new IllegalStateException("Failed to initialize DNA transport!", x);
		}
	}
	
	/**
	 * A null result leaves the system properties unchanged; otherwise putAll lets values from the
	 * file overwrite system properties that have the same key.
	 */
	private static void initializeServiceProperties() {		
		Properties serviceProps = Utils.loadPropertiesFile(PROP_SERVICE_PROPERTIES_FILE);
		if(serviceProps != null) {
			Properties props = System.getProperties();
			props.putAll(serviceProps);
			System.setProperties(props);
		}		
	}


}
