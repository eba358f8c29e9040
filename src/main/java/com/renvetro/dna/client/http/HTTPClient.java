/*
 * Sends byte payloads to one HTTP or HTTPS endpoint as POST requests over a single persistent
 * connection, and returns the response body bytes. connect() opens the socket and binds an
 * HttpCore connection. send(byte[]) wraps the payload and runs it through an interceptor chain
 * that stamps a per-request ID and this client's session ID. It then writes the request and reads
 * the reply on the same thread. A reply is returned only when its status is 200 and its session
 * header matches; otherwise the error is logged and rethrown as RuntimeException.
 */
package com.renvetro.dna.client.http;

import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestDate;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

/**
 * Client class for HTTP protocol
 */
public class HTTPClient implements HTTPConstants {

    private static final Logger logger = Logger.getLogger(HTTPClient.class.getName());

    /**
     * Shared by every instance in the JVM; each client takes the next value when constructed, so
     * the first client gets session ID "1" and the second gets "2".
     */
    private static final AtomicInteger sessionCounter = new AtomicInteger(1);

    /**
     * Connection to the server
     */
    private HttpClientConnection connection;

    /**
     * Request ID counter
     */
    private int counter = 1;
    /**
     * Interceptor chain built in the constructor and run on every request by preProcess, in the
     * order the interceptors were added.
     */
    private final BasicHttpProcessor processor;
    private final URL url;
    /**
     * Placed in each request context as the target host, which RequestTargetHost reads to fill the
     * Host header.
     */
    private final HttpHost httpHost;
    /**
     * Decodes error messages from non-200 replies and encodes the DISCONNECT request sent on
     * close.
     */
    private final dnac coder = new dnac();

    /**
     * Session ID, for this connection, generated on the client side and passed
     * with every request, always matched against session ID from server reply
     */
    private final String sessionID = String.valueOf(sessionCounter.getAndIncrement());


    /**
     * Only parses the URL and builds the interceptor chain; no socket is opened, so connect() must
     * succeed before any send, otherwise the null connection fails inside send and surfaces as a
     * RuntimeException.
     */
    public HTTPClient(final String url) {
        try {
            this.url = new URL(url);
        } catch (Exception initURLException) {
            // A malformed string is logged and rethrown as IllegalArgumentException, so no
            // instance exists without a parsed URL.
            logger.log(Level.SEVERE, "Failed to initialize URL from string [" + url + "]", initURLException);
            throw new IllegalArgumentException(initURLException);
        }

        this.processor = new BasicHttpProcessor();
        this.processor.addRequestInterceptor(new RequestContent());
        this.processor.addRequestInterceptor(new RequestExpectContinue());
        this.processor.addRequestInterceptor(new RequestConnControl());
        this.processor.addRequestInterceptor(new RequestTargetHost());
        this.processor.addRequestInterceptor(new RequestDate());
        this.processor.addRequestInterceptor(new RequestUserAgent());
        // Added last, so it runs after the stock interceptors; counter++ is not atomic, but the
        // chain only runs inside the synchronized send, which keeps request IDs sequential per
        // client: 1, 2, 3 and so on.
        this.processor.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
                // each request carries its own ID
                httpRequest.setHeader(HTTPConstants.REQUEST_ID, String.valueOf(counter++));

                // each request carries the session ID, which the server's response must match
                httpRequest.setHeader(HTTPConstants.SESSION_ID, getSessionID());
            }

        });

        // url.getPort() is -1 when the URL names no port; the socket port itself is taken
        // separately from HTTPUtils.getPort in createConnection.
        this.httpHost = new HttpHost(this.url.getHost(), this.url.getPort());
    }


    /**
     * Performs one blocking exchange: interceptors, header, optional entity and flush, then the
     * response header and entity are read back on the same connection, so exchanges must not
     * interleave, which the instance lock ensures.
     */
    protected synchronized HttpResponse send(final HttpRequest request) {

        try {
            BasicHttpContext context = new BasicHttpContext();
            context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, this.httpHost);

            //pre-process request
            preProcess(request, context);

            // Request/Response Level 0: header
            this.connection.sendRequestHeader(request);
            // Only entity-enclosing requests, such as the HttpPost built in send(byte[]), carry a
            // body to write.
            if (request instanceof HttpEntityEnclosingRequest) {
                this.connection.sendRequestEntity((HttpEntityEnclosingRequest) request);
            }

            // Request/Response Level 0: Message
            this.connection.flush();

            // Reads back the ID the custom interceptor just set; it is used only for logging.
            String requestID = HTTPUtils.getRequestID(request);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Sent HTTP request id [" + requestID + "], session ID [" + this.sessionID + "], expecting response");
            }

            // Request/Response Level 1: Receive the response header
            HttpResponse response = this.connection.receiveResponseHeader();

            if (response == null) {
                throw new IllegalStateException("Received NULL response from server!");
            }

            // Request/Response Level 2: Receive HTTP 'entity' and complete response with entity.
            this.connection.receiveResponseEntity(response);

            // The response ID is logged and, for non-200 replies, decides whether an error payload
            // is decoded.
            String responseID = HTTPUtils.getResponseID(response); // read response ID

            String sid = HTTPUtils.getSessionID(response); // read session ID from response

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Received entity for HTTP response id [" + responseID + "]");
            }

            // equals against a missing header gives false, so a reply without a session header
            // counts as a mismatch; the result is acted on only after the status check.
            boolean sessionMatch = this.sessionID.equals(sid);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Received HTTP response id [" + responseID + "], session ID [" + (sessionMatch ? "matches" : "does NOT match") + "]");
            }

            // verify status line exists
            if (response.getStatusLine() == null) {
                throw new IllegalStateException("Response does not contain status line!");
            }

            // Example: a 500 reply with reason Internal Server Error gives "500:Internal Server
            // Error".
            String status = response.getStatusLine().getStatusCode() + ":" + response.getStatusLine().getReasonPhrase();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("HTTP response id [" + responseID + "] has code [" + status + "]");
            }
            // has error status code?
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

                // This placeholder is kept when the reply has no response ID or no payload.
                String err = "<no error provided, possibly a proxy/transit error?>";
                // read error message from the payload
                if (!Utils.isNullOrEmpty(responseID)) {
                    // The placeholder suggests that replies without a response ID may come from a
                    // proxy; only replies carrying one have their body decoded and cast to String
                    // as the error text.
                    byte[] bytes = HTTPUtils.getResponsePayload(response);
                    if (bytes != null) {
                        err = (String) HTTPUtils.responseObjectFromByteArray(bytes, coder);
                    }
                }

                // Status is checked before the session ID, so a non-200 reply is reported as a
                // status error even when its session also mismatches.
                throw new IllegalStateException("Received invalid response: [" + status + "], server said [" + err + "], client @" + hashCode());
            }

            // now verify session ID value
            if (!sessionMatch) {
                throw new IllegalStateException("Response contains mismatched session ID [" + sid + "], expected [" + this.sessionID + "]");
            }

            // ok all good
            return response;
        } catch (Exception e) {

            String message = "Failed to send/receive HTTP request/response (client @" + hashCode() + ")";
            logger.log(Level.SEVERE, message, e);

            // Every failure above, including the IllegalStateExceptions thrown in this block, is
            // logged once and rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }

    }


    /**
     * Posts the payload to path "/" and returns the body bytes of a 200 reply with a matching
     * session; any failure arrives as a RuntimeException from the inner send.
     */
    public synchronized byte[] send(byte[] payload) throws Exception {

        HttpPost req = new HttpPost("/");
        req.setEntity(new ByteArrayEntity(payload));

        HttpResponse response = send(req);
        return HTTPUtils.getResponsePayload(response);
    }


    /**
     * Opens a fresh socket on each call; connect() closes any previous connection before calling
     * this.
     */
    protected HttpClientConnection createConnection(HttpParams httpParams) {

        try {

            // port of from URL
            int port = HTTPUtils.getPort(url.toExternalForm());

            final Socket socket;
            // The protocol check ignores case, so "HTTPS" URLs also get TLS.
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
                try {
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    // Setting the endpoint identification algorithm to HTTPS makes the handshake
                    // check the server certificate against the host name.
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParams);
                    // The handshake is started here so TLS failures surface during connect rather
                    // than on the first request; on failure the socket is closed before the
                    // exception is rethrown.
                    sslSocket.startHandshake();
                } catch (IOException handshakeException) {
                    try {
                        sslSocket.close();
                    } catch (IOException ignore) {
                    }
                    throw handshakeException;
                }
                socket = sslSocket;
            } else {
                socket = new Socket(url.getHost(), port);
            }
            DefaultHttpClientConnection connection = new DefaultHttpClientConnection();
            // Binding hands the socket to HttpCore, which closes it when the connection is closed.
            connection.bind(socket, httpParams);

            logger.info("Created HTTP connection to [" + this.url + "] on client @" + hashCode() + ", session ID [" + this.sessionID + "]");
            return connection;
        } catch (Exception connectException) {

            String s = "Failed to create HTTP connection to [" + this.url + "] on client @" + hashCode();
            logger.log(Level.SEVERE, s, connectException);
            // Failure is wrapped in IllegalStateException, which propagates out of connect()
            // rather than making it return false.
            throw new IllegalStateException(s, connectException);
        }
    }


    /**
     * Protected hook that runs the interceptor chain, which sets the content, Host, date and
     * user-agent headers and the two ID headers.
     */
    protected void preProcess(HttpRequest req, HttpContext cxt) throws Exception {
        this.processor.process(req, cxt);
    }


    /**
     * Returns true at once if the current connection is open and not stale. Otherwise a new
     * connection replaces the field, once the old one is closed.
     */
    public synchronized boolean connect() {

        // already started and connected?
        if (isConnected()) {
            return true;
        }
        // Reached only when isConnected() is false, so close() sends no DISCONNECT here; it just
        // closes a stale or half-open connection before it is replaced.
        close();
        this.connection = createConnection(new BasicHttpParams());

        return isConnected();
    }


    public synchronized boolean isConnected() {
        // All three must hold: a connection exists, it is open, and HttpCore does not report it
        // stale.
        return this.connection != null && this.connection.isOpen() && !this.connection.isStale();
    }


    public synchronized void close() {

        if (isConnected()) {

            // try to disconnect - send disconnect request
            try {
                // Runs through the reentrant synchronized send; any failure is ignored so the
                // connection still gets closed.
                send(HTTPUtils.toByteArray(Requests.DISCONNECT, this.coder));
            } catch (Exception ignore) {
            }
        }

        // whatever happens, we close connection, a stale one too
        if (this.connection != null) {
            try {
                // The field keeps the closed object, which isConnected() then reports as not open.
                this.connection.close();
            } catch (Exception ignore) {
            }

        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Closed client @" + hashCode() + ", session ID [" + this.sessionID + "]");
        }
    }


    /**
     * Returns URL this client talks to
     *
     * @return URL param of the client, always not NULL
     */
    public URL getUrl() {
        return this.url;
    }


    /**
     * Returns session ID of this client
     */
    public String getSessionID() {
        // The same value is sent in every request header and compared with each reply's session
        // header.
        return this.sessionID;
    }
}
