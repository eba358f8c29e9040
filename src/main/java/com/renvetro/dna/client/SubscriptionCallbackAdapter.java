package com.renvetro.dna.client;

import com.renvetro.dna.util.c;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapter class, implements all callback methods simply logging an operation,
 * all you need to do is to extend and implement what you need.
 * <p/>
 * This implementation also provides most common LambdaDNA usecase support, with all
 * constructor arguments allowed to be NULL:
 *
 * <ul>
 * <li>Supports subscript recovery (just provide queries in constructor)</li>
 * <li>Supports server-side update aggregation/filtering (just provide parameters in constructor)</li>
 * <li>Supports using subscription parameters (just create Dict with parameters and method will handle the rest)</li>
 * </ul>
 * <p/>
 * This implementation of in-server filter always returns same filter.
 */
public class SubscriptionCallbackAdapter implements SubscriptionCallback {


    private static Logger logger = Logger.getLogger(SubscriptionCallbackAdapter.class.getName());
    /**
     * The strings and arrays are never null after construction. The dict may be null.
     */
    private final String recoveryQuery, filterQuery;
    private final Object[] filterParams, recoveryParams;
    private final c.Dict dict;


    /**
     * Create an adapter with NULL arguments, see javadoc for the class.
     */
    public SubscriptionCallbackAdapter() {
        // Goes through the four-argument form, which passes a null dict.
        this(null, null, null, null);
    }


    /**
     * Create an adapter using provided c.Dict payload,
     * and NULL arguments, see javadoc for the class.
     */
    public SubscriptionCallbackAdapter(c.Dict dict) {
        // Only the dict is set. The queries become empty strings and the parameter arrays become
        // empty arrays.
        this(null, null, null, null, dict);
    }


    /**
     * Create an adapter from given arguments,
     * see javadoc for the class.
     */
    public SubscriptionCallbackAdapter(String recoveryQuery, Object[] recoveryParams, String filterQuery, Object[] filterParams) {
        this(recoveryQuery, recoveryParams, filterQuery, filterParams, null);
    }


    /**
     * Create an adapter from given arguments,
     * see javadoc for the class.
     */
    public SubscriptionCallbackAdapter(String recoveryQuery, Object[] recoveryParams, String filterQuery, Object[] filterParams, c.Dict dict) {

        // Nulls become empty arrays and empty strings, so getters and getRecoveryQuery never need
        // null checks. The dict is kept as given and may stay null.
        this.recoveryParams = recoveryParams == null ? new Object[]{} : recoveryParams;
        this.recoveryQuery = recoveryQuery == null ? "" : recoveryQuery;
        this.filterQuery = filterQuery == null ? "" : filterQuery;
        this.filterParams = filterParams == null ? new Object[]{} : filterParams;
        this.dict = dict;
    }


    /**
     * @return Recovery parameters.
     */
    protected Object[] getRecoveryParams() {
        // Returns the array stored at construction, not a copy. Changing its elements changes
        // later recovery queries.
        return recoveryParams;
    }


    /**
     * @return Recovery query, if any.
     */
    protected String getRecoveryQuery() {
        return recoveryQuery;
    }


    /**
     * @return Filter/aggregation query, when provided.
     */
    protected String getFilterQuery() {
        return filterQuery;
    }


    /**
     * @return Filter/aggregation query parameters, when provided.
     */
    protected Object[] getFilterParams() {
        return filterParams;
    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#connect(com.renvetro.dna.client.Service)
     */
    @Override
    public void connect(Service service) {
        // The guard skips building the message, and calling service.getName(), when FINE is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "connected to " + service.getName());
        }

    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#disconnect(com.renvetro.dna.client.Service)
     */
    @Override
    public void disconnect(Service service) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "disconnected from " + service.getName());
        }

    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#recover(com.renvetro.dna.client.Service, java.lang.String, java.lang.Object)
     */
    @Override
    public void recover(Service service, String table, Object recoveryData) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Recovery callback for service " + service.getName() + " table " + table);
        }

    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#update(com.renvetro.dna.client.Service, java.lang.String, java.lang.String, java.lang.Object)
     */
    @Override
    public void update(Service service, String func, String table, Object data) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Update callback for service " + service.getName() + " function " + func + " and table " + table);
        }

    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#terminated(com.renvetro.dna.client.Service, java.lang.String, com.renvetro.dna.client.SubscriptionRunner)
     */
    @Override
    public void terminated(Service service, String table, SubscriptionRunner subscription) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Terminated subscription to service " + service.getName() + " table " + table);
        }

    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#error(com.renvetro.dna.client.Service, java.lang.String, java.lang.String)
     */
    @Override
    public void error(Service service, String table, String error) {
        // Errors log at WARNING, unlike the FINE level used by the other callbacks.
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "Error in subscription in service " + service.getName() + " table " + table + ": " + error);
        }
    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#getRecoveryQuery(com.renvetro.dna.client.Service, java.lang.String)
     */
    @Override
    public Object getRecoveryQuery(Service service, String table) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Recovery query request for service " + service.getName() + " table " + table);
        }

        // The query is sent as a char array, not a String. With no params, query "q" gives ['q'].
        // With params {1, 2} it gives {['q'], {1, 2}}. An empty query still yields an empty char
        // array, never null.
        return recoveryParams.length <= 0 ? recoveryQuery.toCharArray() : new Object[]{recoveryQuery.toCharArray(), recoveryParams};
    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#getServerSideFilterParams(com.renvetro.dna.client.Service, java.lang.String)
     */
    @Override
    public Object getServerSideFilterParams(Service service, String table) {
        // Returns the stored array itself, never null; it is empty when no filter params were
        // given.
        return filterParams;
    }


    /* (non-Javadoc)
     * @see com.renvetro.dna.client.SubscriptionCallback#getServerSideFilterQuery(com.renvetro.dna.client.Service, java.lang.String)
     */
    @Override
    public String getServerSideFilterQuery(Service service, String table) {
        return filterQuery;
    }


    @Override
    public c.Dict getParamsAsDict() {
        // Null unless a dict was passed to the constructor.
        return dict;
    }


}
