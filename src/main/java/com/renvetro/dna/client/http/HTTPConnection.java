package com.renvetro.dna.client.http;

import com.renvetro.dna.client.Connection;
import com.renvetro.dna.discovery.Credentials;
import com.renvetro.dna.util.c;
import com.renvetro.dna.util.dnac;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries the connection contract over HTTP POSTs through one HTTPClient. Every request is encoded
 * by the coder, subscription updates are fetched by polling, and a scheduled task heartbeats at
 * the interval the server returns from CONNECT.
 */
public class HTTPConnection implements Connection, HTTPConstants {

    private static final Logger logger = Logger.getLogger(HTTPConnection.class.getName());

    /**
     * HTTP client to play with
     */
    private final HTTPClient client;

    /**
     * dnac used for object serialization to/from byte arrays
     */
    private final dnac coder;

    /**
     * DNA service name to pass to the server in connect request
     */
    private final String service;

    /**
     * DNA service instance name to pass to the server in connect request
     */
    private final String instance;

    /**
     * Credentials to pass to the server in connect request
     */
    private final Credentials credentials;

    /**
     * Heartbeating interval in seconds,
     * received from server in connect method
     */
    private int hbInterval;

    /**
     * Heartbeat thread executor
     */
    private volatile ScheduledExecutorService hbExecutor;

    /**
     * Update queue for all "raw" subscription updates received
     * from the server in waitForUpdate method
     */
    private final LinkedBlockingQueue<Object> updateQueue = new LinkedBlockingQueue<>();

    /**
     * These are the encoded bytes of of get subscription updates request
     *
     * @see HTTPConstants.Requests#GET_SUBSCRIPTION_UPDATES
     */
    private final byte[] updatePayload;


    /**
     * Builds the client but does not connect; connect() must be called first. Credentials may be
     * null, and then empty user and password are sent.
     */
    public HTTPConnection(String url, String service, String instance, Credentials credentials) {

        // module with "raw" HTTP/S communication with the server
        this.client = new HTTPClient(url);
        // dnac to code all communication
        this.coder = new dnac();

        try {

            // compile out statically used request for subscription updates from the server
            this.updatePayload = HTTPUtils.toByteArray(Requests.GET_SUBSCRIPTION_UPDATES, this.coder, "");

        } catch (Exception unexpected) {
            // Encoding the fixed poll request is not expected to fail; if it does, construction
            // fails.
            throw new RuntimeException(unexpected);
        }

        // save DNA service/instance names
        this.service = service;
        this.instance = instance;
        this.credentials = credentials;
    }

    @Override
    public Object exec(final String query) throws Exception {

        if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.EXEC + "] request...");

        // The raw query string is the only parameter of the EXEC request.
        return sendReceive(Requests.EXEC, query);
    }

    @Override
    public Object exec(final String func, final Object x) throws Exception {
        // The fixed-arity overloads only wrap their arguments into an array for the array form.
        return exec(func, new Object[]{x});
    }

    @Override
    public Object exec(final String func, final Object x, final Object y) throws Exception {
        return exec(func, new Object[]{x, y});
    }

    @Override
    public Object exec(final String func, final Object x, final Object y, final Object z) throws Exception {
        return exec(func, new Object[]{x, y, z});
    }

    @Override
    public Object exec(final String func, final Object[] params) throws Exception {

        if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.EXEC + "] request...");

        return sendReceive(Requests.EXEC, func, params);
    }

    @Override
    public void execAsync(final String func, final Object x) throws Exception {
        execAsync(func, new Object[]{x});
    }

    @Override
    public void execAsync(final String func, final Object x, final Object y) throws Exception {
        execAsync(func, new Object[]{x, y});
    }

    @Override
    public void execAsync(final String func, final Object x, final Object y, final Object z) throws Exception {
        execAsync(func, new Object[]{x, y, z});
    }

    @Override
    public void execAsync(final String func, final Object[] params) throws Exception {

        if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.EXEC_ASYNCH + "] request...");
        // The call still waits for the HTTP reply through client.send, but the reply payload is
        // discarded.
        send(Requests.EXEC_ASYNCH, func, params);
    }

    @Override
    public Object subscribe(final String table, final c.Dict recoveryParams) throws Exception {

        if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.SUBSCRIBE + "] request...");

        return sendReceive(Requests.SUBSCRIBE, table, recoveryParams);
    }

    /**
     * One server reply may hold several updates. They are queued and handed out one per call, in
     * received order. When the queue is empty, this polls repeatedly until the server returns at
     * least one update. A String first element is a server error, and an empty array first element
     * means there is nothing yet.
     */
    @Override
    public Object waitForUpdate() throws Exception {

        // do we have enqueued updates from the server?
        if (!updateQueue.isEmpty()) {
            // yes, dequeue one and return to caller
            return updateQueue.remove();
        }

        // no cached updates, request subscription updates from the server
        boolean updatesReceived = false;

        // confirm server has at least one update available
        while (!updatesReceived) {

            // send request to server and read updates
            if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.GET_SUBSCRIPTION_UPDATES + "] request.");

            // read response
            byte[] rawResponse = this.client.send(this.updatePayload);
            if (rawResponse == null) {
                throw new IllegalStateException("Received NULL encoded byte array from server!");
            }

            // convert byte[] to array of objects
            Object[] responseArray = HTTPUtils.responseArrayFromByteArray(rawResponse, this.coder);

            // verify at least one update exists
            if (responseArray == null) {
                throw new IllegalStateException("Received NULL result array from server!");
            }

            // at least one object, it can be error message string or empty array
            if (responseArray.length > 0) {

                // if the first object a string, it can only be an error message,
                // throw an exception
                if (responseArray[0] instanceof String) {
                    throw new IllegalStateException("Exception while waiting for subscription updates, server said: [" + responseArray[0] + "]!");
                }

                // first object is an array of size zero?
                if (responseArray[0] instanceof Object[] && (((Object[]) responseArray[0]).length == 0)) {

                    // this is no-update message, go back for another request

                } else {

                    // add all objects from array to update queue to be dispatched in guaranteed order of received arrays
                    updateQueue.addAll(Arrays.asList(responseArray));

                    // this will cause while loop to end
                    updatesReceived = true;
                    // addAll keeps the array order, so updates leave the queue in the order the
                    // server sent them.
                    if (logger.isLoggable(Level.FINE)) logger.fine("Received and added [" + responseArray.length + "] subscription updates from server");
                }

            } else {
                if (logger.isLoggable(Level.FINE)) logger.fine("No updates available from the server at this time.");
            }
        }

        // return first update in queue to caller
        return updateQueue.remove();
    }

    @Override
    public Object waitForUpdate(long timeout) throws Exception {
        return waitForUpdate();
    }

    @Override
    public boolean getKeepAlive() {
        // This transport reports keep-alive as off. The setter below has no effect.
        return false;
    }

    @Override
    public void setKeepAlive(boolean keepAliveEnabled) throws IOException {

    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public int getTimeout() {
        // Always reports 0. setTimeout has no effect.
        return 0;
    }

    @Override
    public void setTimeout(int millis) throws IOException {

    }

    /**
     * Opens the HTTP connection, then sends CONNECT with service, instance, user and password. The
     * reply is read as [message, heartbeat seconds (Integer), allowed missed heartbeats]. Any old
     * heartbeat executor is stopped before a new one starts. Every exception is logged and
     * reported as false, not thrown.
     */
    @Override
    public boolean connect() throws Exception {

        try {
            // connected at the moment?
            if (isConnected()) {
                // yes, do nothing - return
                return true;
            }

            // connect to client
            if (!this.client.connect()) {
                throw new IllegalStateException("Failed to connect to HTTP/S server via URL [" + this.client.getUrl());
            }

            if (logger.isLoggable(Level.FINE)) logger.fine("Sending [" + Requests.CONNECT + "] request...");

            Object[] reply = sendReceiveArray(HTTPUtils.toByteArray(Requests.CONNECT, this.coder, this.service, this.instance, (this.credentials != null ? this.credentials.getUserId() : ""), this.credentials != null ? this.credentials.getPassword() : ""));

            logger.info("Connection attempt successful, server said: " + reply[0]);

            // heartbeating interval value from the server in seconds
            this.hbInterval = (Integer) reply[1];
            // scheduleAtFixedRate rejects a period of zero or less, so a bad interval is caught
            // here with a clearer message.
            if (hbInterval <= 0) {
                throw new IllegalArgumentException("Heartbeat interval value must a positive number of seconds, received [" + hbInterval + "]!");
            }
            logger.info("Server requested heartbeating every [" + this.hbInterval + "] seconds");

            // count of missed heartbeat signals allowed from the client before client connection is closed
            logger.info("Server designated connection timeout at [" + reply[2] + "] missed heartbeats.");


            // clean up in case we have remnants there
            stopHeartbeating();

            // start up heartbeat thread now
            startHeartbeating();

            // do we have a connection now?

            return isConnected();
        } catch (Exception e) {
            // Exceptions stop here; callers learn of a failure only through the false result.
            logger.log(Level.SEVERE, "Exception while connecting!", e);
        }


        return false;
    }

    @Override
    public void close() throws Exception {

        // The client is closed first, which sends DISCONNECT while the heartbeat may still run.
        // Heartbeating is stopped afterwards even if the close fails.
        try {
            // terminate HTTP/s connection
            this.client.close();
        } catch (Exception ignore) {
        }

        // stop heartbeat thread if not already stopped
        stopHeartbeating();
    }

    /**
     * Decodes the reply as a single object; sendReceiveArray below decodes it as an array.
     */
    private Object sendReceive(byte[] request) throws Exception {
        return HTTPUtils.responseObjectFromByteArray(this.client.send(request), this.coder);
    }


    private Object[] sendReceiveArray(byte[] request) throws Exception {
        return HTTPUtils.responseArrayFromByteArray(this.client.send(request), this.coder);
    }

    private Object sendReceive(Requests type, Object... params) throws Exception {
        return sendReceive(HTTPUtils.toByteArray(type, this.coder, params));
    }

    /**
     * The reply is discarded.
     */
    private void send(Requests type, Object... params) throws Exception {
        this.client.send(HTTPUtils.toByteArray(type, this.coder, params));
    }

    /**
     * shutdownNow interrupts a heartbeat in progress. Clearing the field makes repeated calls
     * no-ops. This is also called from inside the heartbeat task itself.
     */
    private void stopHeartbeating() {
        try {
            if ((this.hbExecutor != null) && (!this.hbExecutor.isTerminated()) && (!this.hbExecutor.isShutdown())) {
                this.hbExecutor.shutdownNow();
                this.hbExecutor = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The heartbeat payload, tagged with the session ID, is encoded once and reused. The initial
     * delay of 0 sends the first heartbeat immediately, then one every hbInterval seconds.
     */
    private void startHeartbeating() {

        try {

            // prepare byte array with heartbeat signal to the server
            final byte[] heartbeat = HTTPUtils.toByteArray(Requests.HEARTBEAT, this.coder, "HB: session [" + this.client.getSessionID() + "]");

            // start heartbeat thread to send heartbeats every hb seconds as set by server
            this.hbExecutor = Executors.newSingleThreadScheduledExecutor();

            this.hbExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    try {

                        // is this thread in interrupted state?
                        if (Thread.currentThread().isInterrupted() || !HTTPConnection.this.isConnected()) {
                            logger.warning("HB thread interrupted or connection closed, shutting down HB thread.");
                            // The task ends its own executor once the connection is gone, so no
                            // heartbeats go to a closed connection.
                            stopHeartbeating();
                            return;
                        }

                        try {

                            if (logger.isLoggable(Level.FINE)) logger.fine("Sending heartbeat...");
                            // client.send is synchronized, so a heartbeat waits while another
                            // request or poll is in flight on the same client.
                            HTTPConnection.this.client.send(heartbeat);
                        } catch (Exception sendHeartbeatException) {

                            logger.warning("Failed to send heartbeat, stopping HB thread: [" + sendHeartbeatException.getMessage() + "]");
                            // A single failed heartbeat stops heartbeating until the next
                            // connect() starts it again.
                            stopHeartbeating();
                        }


                    } catch (Exception e) {

                        // An exception escaping run() would cancel all later runs of a fixed-rate
                        // task, so everything is caught here.
                        logger.log(Level.SEVERE, "Failed to send a heartbeat message, server may eventually drop connection!", e);
                    }
                }
            }, 0, this.hbInterval, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If the executor cannot be set up, connect() still returns, and no heartbeats are
            // sent.
            logger.log(Level.WARNING, "Failed to create heartbeat message, server may close connection!", e);
        }

    }
}
