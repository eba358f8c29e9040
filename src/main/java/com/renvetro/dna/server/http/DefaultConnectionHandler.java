/*
 * Serves one HTTP server connection in a loop. It reads each request's header and body and answers
 * requests without DNA markers with a plain 200. DNA requests go to the session handler that
 * SessionManager returns for the request's session ID. Every session ID seen is recorded. When the
 * loop ends on an I/O failure, an interrupt or the quit flag, close() clears those sessions from
 * SessionManager and closes the connection. All replies pass through sendResponse, which applies a
 * shared interceptor chain and is synchronized, so sends on one handler never interleave.
 */
package com.renvetro.dna.server.http;

import com.renvetro.dna.client.http.HTTPUtils;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class DefaultConnectionHandler implements Runnable, IConnectionHandler {
	private static final Logger logger = Logger.getLogger(DefaultConnectionHandler.class.getName());
	/**
	 * The constructor adds interceptors that fill in standard headers on each outgoing response:
	 * content length or chunked encoding, date, connection control and server.
	 */
	private final BasicHttpProcessor processor = new BasicHttpProcessor();
    private final DefaultHttpServerConnection connection;
    private final dnac coder = new dnac();
    /**
     * Only an I/O failure sets this; the other way out of the loop is interrupting the thread.
     */
    private final AtomicBoolean shouldQuit = new AtomicBoolean(false);        
    /**
     * Read and written only on the run loop's thread, through run() and close().
     */
    private final Set<String> sessions = new HashSet<String>();
    
    
    public DefaultConnectionHandler(DefaultHttpServerConnection connection) {
        this.connection = connection;
        this.processor.addResponseInterceptor(new ResponseContent());
        this.processor.addResponseInterceptor(new ResponseDate());
        this.processor.addResponseInterceptor(new ResponseConnControl());
        this.processor.addResponseInterceptor(new ResponseServer());
    }
    
    
    @Override
	public void run() {
        while (!Thread.currentThread().isInterrupted() && !shouldQuit.get()) {
        	// Reset for each request, so the error reply below carries this request's IDs, or null
        	// if reading failed before they were parsed.
        	String requestID = null, sessionID = null;
        	
            try {
            	if (logger.isLoggable(Level.FINER)) logger.finer("Waiting for next request...");

            	HttpRequest request = connection.receiveRequestHeader();
                // Only entity-enclosing requests carry a body, and it must be consumed before the
                // next request header can be read from the same stream.
                if (request instanceof HttpEntityEnclosingRequest) connection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                requestID = HTTPUtils.getRequestID(request);
                sessionID = HTTPUtils.getSessionID(request);
                if (logger.isLoggable(Level.FINE)) logger.fine("Received request ID [" + requestID + "] for session ID [" + sessionID + "], line [" + request.getRequestLine() + "]");
                
                // A request without DNA markers gets an empty 200, and the loop waits for the next
                // request without touching sessions.
                if (!HTTPUtils.isDNA(request)) {
                	if (logger.isLoggable(Level.FINE)) logger.fine("Request has no DNA markers, assuming proxy heartbeat and sending OK back");
                	sendResponse(HTTPUtils.createResponse(HttpStatus.SC_OK));
                	continue;
                }
                                
                // Logs the thread assignment only the first time a session appears on this
                // connection.
                if (!sessions.contains(sessionID)) {
                	sessions.add(sessionID);
                	logger.info("Session [" + sessionID + "] being processed by: " + Thread.currentThread().getName());
                }

                sendResponse(SessionManager.getInstance().getSessionHandler(sessionID).handleRequest(request));
                
            } catch (IOException ex) {
            	// Any I/O error, such as the client closing the socket, ends the loop with no
            	// error reply attempted on the broken stream.
            	shouldQuit.set(true);
            } catch (Exception e) {
            	// If shutdown is already under way, the reply is skipped; continue re-checks the
            	// loop condition, which then exits.
            	if (Thread.currentThread().isInterrupted() || shouldQuit.get()) continue;
            	
            	logger.log(Level.SEVERE, "Exception while processing HTTP request, sending error back", e);
            	try {
            		// The error reply is best-effort and tagged with the request's IDs and a fixed
            		// response ID; any failure while building or sending it is swallowed.
            		HttpResponse response = HTTPUtils.createErrorResponse("Exception while processing message: " + e.getMessage(), coder);
            		response.setHeader(HTTPUtils.REQUEST_ID, requestID);
            		response.setHeader(HTTPUtils.SESSION_ID, sessionID);
            		response.setHeader(HTTPUtils.RESPONSE_ID, "<exception>");
            		sendResponse(response);
            	} catch (Exception ignore) {}
            }
        }
        close();
        logger.info("Request listener terminated: " + Thread.currentThread().getName());
	}


    private boolean isOpen() {
    	return connection.isOpen();
    }
    
    
    /**
     * Runs the interceptors, then writes header, body and flush only while the connection is open.
     * A closed connection only logs a warning. Every exception is logged rather than thrown, so
     * callers never see a send failure.
     */
    synchronized void sendResponse(final HttpResponse response) {
    	try {
    		processor.process(response, new BasicHttpContext());
    		if (isOpen()) {
    			connection.sendResponseHeader(response);
    			connection.sendResponseEntity(response);
    			connection.flush();
    			if (logger.isLoggable(Level.FINER)) logger.finer("Sent response [" + response.getStatusLine() + "], [" + (response.getEntity() != null ? response.getEntity().getContentLength() : "0") + "] bytes, id [" + HTTPUtils.getResponseID(response) + "] for request id [" + HTTPUtils.getRequestID(response) + "]");
    		} else logger.warning("Ignored attempt to send response back to client, connection is closed or stale, request id [" + HTTPUtils.getRequestID(response) + "], response id [" + HTTPUtils.getResponseID(response) + "]");
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception while attempting to send HTTP response!", e);
    	}
    }

    
    /**
     * Clears this connection's sessions in SessionManager before closing the socket. The socket
     * close is skipped if the connection is already closed, and its errors are ignored.
     */
    private void close() {
    	SessionManager.getInstance().clearSessions(sessions);
    	sessions.clear();
    	if (isOpen()) try { connection.close(); } catch (Exception ignore) {}
    }
}
