package com.renvetro.dna.client.http;

/**
 * HTTP request/response type
 */
public interface HTTPConstants {

    /**
     * Request ID header
     */
    String REQUEST_ID = "X-Citi-DNA-RequestID";

    /**
     * Header sent with response, matches REQUEST_ID on other side
     */
    String RESPONSE_ID = "X-Citi-DNA-ResponseID";

    /**
     * Session ID header, matched on all requests and responses
     */
    String SESSION_ID = "X-Citi-DNA-SessionID";

    /**
     * Internal DnaClientAPI field used in context tracking
     */
    String FIELD_URL = "URL";

    /**
     * Approx number of missed heartbeats after which connection is considered dead and closed
     */
    int HB_MISS_DEVIATION = 5;

    /**
     * Transport ID property name
     */
    String PROP_DNA_TRANSPORT_ID = "com.renvetro.dna.server.http.transport.id";

    /**
     * Enumerates client request types
     */
    enum Requests {
        /**
         * HTTPConnection and HTTPClient send CONNECT, HEARTBEAT, EXEC, EXEC_ASYNCH, SUBSCRIBE,
         * GET_SUBSCRIPTION_UPDATES and DISCONNECT, each encoded with HTTPUtils.toByteArray.
         */
        CONNECT,
        HEARTBEAT,
        SERVICE_HEARTBEAT,
        DISCOVER,
        EXEC,
        EXEC_ASYNCH,
        SUBSCRIBE,
        GET_SUBSCRIPTION_UPDATES,
        DISCONNECT
    }

    /**
     * Enumerates reply codes from server
     */
    enum Replies {
        ERROR,
        DATA
    }
}
