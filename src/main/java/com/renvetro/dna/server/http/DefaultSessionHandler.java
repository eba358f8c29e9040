/*
 * Holds the server-side state of one client session and turns each decoded DNA request into an
 * HTTP response. handleRequest checks the session ID, decodes the payload into a request type and
 * argument array, and dispatches to a process method. It stamps every response with request,
 * session and response IDs, falling back to an error or 400 response. CONNECT must come first for
 * EXEC, EXEC_ASYNCH and SUBSCRIBE. It also starts a watchdog that asks SessionManager to clear the
 * session after too many missed heartbeats. SUBSCRIBE must precede GET_SUBSCRIPTION_UPDATES.
 */
package com.renvetro.dna.server.http;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.client.http.HTTPConstants;
import com.renvetro.dna.client.http.HTTPUtils;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.SimpleMessage;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.c;
import com.renvetro.dna.util.dnac;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DefaultSessionHandler implements ISessionHandler, HTTPConstants {

	private static final Logger logger = Logger.getLogger(DefaultSessionHandler.class.getName());
	public static final String PROP_HB_INTERVAL = "com.renvetro.dna.server.http.hb.interval";
	public static final String PROP_HB_TIMEOUT_COUNT = "com.renvetro.dna.server.http.hb.missed.count.timeout";
	public static final String PROP_EXEC_SERVICE = "com.renvetro.dna.server.http.exec.service.name";
	public static final String PROP_EXEC_INSTANCE = "com.renvetro.dna.server.http.exec.instance.name";
	/**
	 * Seconds between watchdog checks when PROP_HB_INTERVAL is unset.
	 */
	public static final int HB_DEFAULT_INTERVAL = 30;
	/**
	 * Consecutive missed checks that end the session when PROP_HB_TIMEOUT_COUNT is unset.
	 */
	public static final int HB_DEFAULT_TIMEOUT_COUNT = 5;

	private final dnac coder;
	/**
	 * Consecutive watchdog checks that found no recent heartbeat; any check that finds one resets
	 * it to zero.
	 */
	private final AtomicInteger hbMissedCount = new AtomicInteger(0);
	/**
	 * Epoch milliseconds of the last CONNECT, HEARTBEAT or GET_SUBSCRIPTION_UPDATES request; zero
	 * before the first CONNECT.
	 */
	private final AtomicLong hbLastTime = new AtomicLong(0);
	private final String transportID;
	private final DiscoveryClient disco;
	private final int hbInterval, hbTimeoutCount;
	private final String execServiceName, execServiceInstance;
	/**
	 * Null until the first CONNECT, replaced on each CONNECT, and shut down and nulled by close().
	 */
	private volatile ScheduledExecutorService hbExecutor;
	
	private volatile Service service;
	private volatile SubscriptionRunner runner;
	private final String sessionID;
	private volatile SynchronousCallbackAdapter callbackAdapter;
	/**
	 * Starts at 1 and advances once per response, error responses included.
	 */
	private final AtomicInteger responseIDCounter = new AtomicInteger(1);

	public DefaultSessionHandler(String sessionID) {
		// Read from a system property; if it is unset or empty, construction fails below.
		transportID = System.getProperty("com.renvetro.dna.server.http.transport.id");
		this.sessionID = sessionID;
		if (Utils.isNullOrEmpty(this.sessionID))
			throw new IllegalStateException("Session ID can not be null");
		if (Utils.isNullOrEmpty(transportID))
			throw new IllegalStateException("DNA transport ID  can not be null");

		this.disco = new DiscoveryClient(transportID);
		this.coder = new dnac();
		// A non-numeric property value makes Integer.valueOf throw NumberFormatException out of
		// the constructor.
		this.hbInterval = Integer.valueOf(System.getProperty(PROP_HB_INTERVAL, String.valueOf(HB_DEFAULT_INTERVAL)));
		this.hbTimeoutCount = Integer.valueOf(System.getProperty(PROP_HB_TIMEOUT_COUNT, String.valueOf(HB_DEFAULT_TIMEOUT_COUNT)));
		this.execServiceName = System.getProperty(PROP_EXEC_SERVICE);
		this.execServiceInstance = System.getProperty(PROP_EXEC_INSTANCE);
	}

	
	@Override
	public HttpResponse handleRequest(HttpRequest request) {
		// This local sessionID shadows the field and is echoed in the reply even when it does not
		// match.
		String sessionID = HTTPUtils.getSessionID(request), requestID = HTTPUtils.getRequestID(request);
		HttpResponse response = null;
		
    	try {
    		if (!this.sessionID.equals(sessionID)) throw new IllegalStateException("Received a request for mismatched session ID [" + sessionID + "], expected [" + this.sessionID + "]");
    		
    		AtomicReference<Object[]> ref = new AtomicReference<Object[]>();
    		// The cast assumes an entity-enclosing request; a bodyless one throws
    		// ClassCastException, which the catch turns into an error response.
    		byte[] payload = HTTPUtils.getRequestPayload((HttpEntityEnclosingRequest) request);
    		// fromByteArray returns the request type name and stores the arguments in ref. An
    		// unknown name makes valueOf throw IllegalArgumentException, which also ends as an
    		// error response.
    		Requests reqType = Requests.valueOf(HTTPUtils.fromByteArray(payload, coder, ref));
    		String log = "Received [" + reqType.name() + "] request: id [" +	requestID + "], session [" + this.sessionID + "]";
    		// The two polling-type requests log only at FINE; all others log at INFO.
    		if (reqType == Requests.SERVICE_HEARTBEAT || reqType == Requests.GET_SUBSCRIPTION_UPDATES) {
    			if (logger.isLoggable(Level.FINE)) logger.fine(log);
    		} else logger.info(log);

    		switch (reqType) {
    			case HEARTBEAT:
    				response = processHeartbeat(ref.get());
    				break;
    			case SERVICE_HEARTBEAT:
    				response = processServiceHeartbeat(ref.get());
    				break;
    			case CONNECT:
    				response = processConnect(ref.get());
    				break;
    			case DISCOVER:
    				response = processDiscover(ref.get());
    				break;
    			case EXEC:
    				response = processExec(ref.get());
    				break;
    			case EXEC_ASYNCH:
    				response = processExecAsynch(ref.get());
    				break;
    			case SUBSCRIBE:
    				response = processSubscribe(ref.get());
    				break;
    			case GET_SUBSCRIPTION_UPDATES:
    				response = processSubscriptionUpdateRequest(ref.get());
    				break;
    			case DISCONNECT:
    				response = processDisconnect(ref.get());
    				break;
    			default:
    				// Reached only by a Requests constant with no case above.
    				throw new IllegalArgumentException("Unsupported request type [" + reqType.name() + "]");
    		}
    		
    		log = "Finished processing [" + reqType.name() + "] request: id [" + requestID + "], session [" + this.sessionID + "]";
    		if (reqType == Requests.SERVICE_HEARTBEAT || reqType == Requests.GET_SUBSCRIPTION_UPDATES) {
    			if (logger.isLoggable(Level.FINE)) logger.fine(log);
    		} else logger.info(log);

    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception while processing request!", e);
    		// If building the error response also fails, response stays null and the finally block
    		// substitutes a bare 400.
    		try { response = HTTPUtils.createErrorResponse("Exception processing request, message: [" + e.getMessage() + "]", coder); } catch (Exception ignore) {}
    	} finally {
    		// The finally block runs on both the success and failure paths, so every returned
    		// response carries the three ID headers.
    		if (response == null) response = HTTPUtils.createResponse(HttpStatus.SC_BAD_REQUEST);
    		response.setHeader(REQUEST_ID, requestID);
    		response.setHeader(SESSION_ID, sessionID);
    		response.setHeader(RESPONSE_ID, String.valueOf(responseIDCounter.getAndIncrement()));
    	}
    	
    	return response;
	}


	/**
	 * Expects data as service, instance, user and password strings. Credentials are registered
	 * only when both user and password are non-empty.
	 */
	protected HttpResponse processConnect(Object[] data) throws Exception {
		String service = (String) data[0];
		String instance = (String) data[1];
		String user = (String) data[2];
		String pass = (String) data[3];
		
		if (!Utils.isNullOrEmpty(user) && !Utils.isNullOrEmpty(pass)) disco.getAuthenticationManager().registerCredentials(service, user,	pass);
		this.service = disco.getService(service, instance, false);
		this.service.connect();
		
		// close the session once hbTimeoutCount checks in a row find no heartbeat within hbInterval
		hbLastTime.set(System.currentTimeMillis());
		// A repeated CONNECT shuts down the previous watchdog before scheduling a new one, so one
		// session never runs two.
		stopHeartbeatCheckExecutor();
		hbExecutor = Executors.newSingleThreadScheduledExecutor();
		hbExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				// With the defaults of 30 s and 5, suppose heartbeats stop at time T. The first
				// check more than 30 s after T falls between T+30 and T+60 and counts miss 1. Miss
				// 5 lands between T+150 and T+180, and the session is cleared.
				if (System.currentTimeMillis() - hbLastTime.get() <= hbInterval * 1000L) hbMissedCount.set(0);
				else if (hbMissedCount.incrementAndGet() >= hbTimeoutCount) SessionManager.getInstance().clearSession(sessionID);
			}
		}, hbInterval, hbInterval, TimeUnit.SECONDS);
		
		// The reply returns the heartbeat interval and timeout count alongside the confirmation
		// text.
		Object[] r = {"Connected to service [" + service + "/" + instance + "]", hbInterval, hbTimeoutCount};
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, r);
	}


	protected HttpResponse processDiscover(Object[] data) throws Exception {
		// Discover the service
		Message m = new SimpleMessage();
		// Only the second element is used: an array that fromArray loads into m, from which the
		// Service and Instance fields are read.
		data = (Object[]) data[1]; 
		HTTPUtils.fromArray(data, m);
		Message r = disco.discoverService((String) m.get("Service"), (String) m.get("Instance"));
		if (r == null) throw new IllegalStateException("Discovery attempt failed: disco client returned a NULL message!");

		// Copy the discovery reply and mark it as HTTP
		m = new SimpleMessage(r.getNumFields());
		for (int i = 0; i < r.getNumFields(); i++) m.add(r.getName(i), r.getValue(i));
		m.add("Type", "HTTP");

		// Report the URL of the configured execution service
		Service execSvc = disco.getService(execServiceName, Utils.isNullOrEmpty(execServiceInstance) ? null : execServiceInstance.trim());
		String en = "[" + execServiceName + "/" + execServiceInstance + "]";
		if (execSvc == null) throw new IllegalStateException("Failed to discover execution service " + en + "!");
		// The URL comes from running an expression on the execution service; a null or empty
		// result fails the whole DISCOVER request.
		String url = (String) execSvc.exec("value[`URL]");
		if (Utils.isNullOrEmpty(url)) throw new IllegalStateException("Executions service " + en + " failed to report its URL!");
		
		m.add("URL", url);

		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, HTTPUtils.toArray(m));
	}


	protected HttpResponse processExec(Object[] data) throws Exception {
		Object r;

		if (service == null || !service.isConnected()) throw new IllegalStateException("Can't execute on a null or unconnected service!");
		// One element runs the expression alone; two pass the second element as the argument
		// array; any other count is rejected.
		switch (data.length) {
			case 1:
				r = service.exec((String) data[0]);
				break;
			case 2:
				r = service.exec((String) data[0], (Object[]) data[1]);
				break;
			default:
				throw new IllegalArgumentException("Failed to execute call -- number of parameters [" + data.length + "], expected between 1 and 4");
		}

		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, r);
	}


	protected HttpResponse processExecAsynch(Object[] data) throws Exception {
		if (service == null || !service.isConnected()) throw new IllegalStateException("Can't execute (asynch) on a null or unconnected service!");
		// The reply is a fixed confirmation text once execAsync returns; no result of the call is
		// sent back.
		if (data.length != 2) throw new IllegalArgumentException("Failed to execute call: unexpected number of parameters [" + data.length + "], expected 2");
		service.execAsync((String) data[0], (Object[]) data[1]);
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, "ExecAsynch function completed successfully");
	}


	protected HttpResponse processSubscribe(Object[] data) throws Exception {
		if (service == null || !service.isConnected()) throw new IllegalStateException("Can't subscribe on a null or unconnected service!");

		String table = (String) data[0];
		c.Dict params = (c.Dict) data[1];
		// The adapter holds the latch, and the await below blocks this request thread, with no
		// timeout, until the latch is counted down. Only then is the recovery data read for the
		// reply.
		CountDownLatch latch = new CountDownLatch(1);
		callbackAdapter = new SynchronousCallbackAdapter(params, latch);
		// Any earlier runner is stopped before the new subscription starts, so a session keeps at
		// most one runner.
		if (runner != null) runner.stop();
		runner = service.subscribe(callbackAdapter, table);

		latch.await();
		if (logger.isLoggable(Level.FINE)) logger.fine("Passed recovery latch, subscription callback adapter set to " + callbackAdapter);
		
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, callbackAdapter.getRecoveryData());
	}

	
	protected HttpResponse processSubscriptionUpdateRequest(Object[] data) throws Exception {
		// Polling for updates also counts as a heartbeat for the watchdog.
		hbLastTime.set(System.currentTimeMillis());
		// Without a prior SUBSCRIBE, callbackAdapter is null here, so the call throws and
		// handleRequest returns an error response.
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, callbackAdapter.getSubscriptionUpdates());
	}
	

	protected HttpResponse processHeartbeat(Object[] data) throws Exception {
		hbLastTime.set(System.currentTimeMillis());
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, "HB received: " + data[0]);
	}

	
	protected HttpResponse processServiceHeartbeat(Object[] data) throws Exception {
		// Sends over the configured transport to the name in data[0], with message fields loaded
		// from data[1], and returns that reply. Unlike HEARTBEAT, it does not update hbLastTime.
		Message m = new SimpleMessage();
		HTTPUtils.fromArray((Object[]) data[1], m);
		Message r = TransportFactory.getInstance().getTransport(transportID).sendRequest((String) data[0], m, 0.0f);
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, r);
	}


	protected HttpResponse processDisconnect(Object[] data) throws Exception {
		// The session is cleared through SessionManager, yet this handler still builds and returns
		// the reply.
		SessionManager.getInstance().clearSession(sessionID);
		return HTTPUtils.createPayloadResponse(Replies.DATA, coder, "Disconnected");
	}

	
	/**
	 * Each step swallows its own errors, so the service connection is still closed if stopping the
	 * runner fails. Fields are nulled only after their stop succeeds.
	 */
	protected void stopSubscription() {
		try {
			if (runner != null) {
				runner.stop();
				runner = null;
			}
		} catch (Exception ignore) {}
		
		callbackAdapter = null;
		
		try {
			if (service != null) {
				service.getConnection().close();
				service = null;
			}
		} catch (Exception ignore) {}
	}

	
	protected void stopHeartbeatCheckExecutor() {
		// Does nothing when no watchdog exists or it is already shut down; shutdownNow also
		// attempts to interrupt a check in progress.
		if (hbExecutor != null && !hbExecutor.isShutdown() && !hbExecutor.isTerminated()) {
			hbExecutor.shutdownNow();
			hbExecutor = null;
		}
	}


	@Override
	public void close() {
		stopSubscription();
		stopHeartbeatCheckExecutor();
	}


}
