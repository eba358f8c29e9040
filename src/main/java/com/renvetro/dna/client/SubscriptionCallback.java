package com.renvetro.dna.client;

import com.renvetro.dna.util.c;

/**
 * Receives connection, recovery, update, termination and error events for one subscriber, and also
 * supplies the recovery query and server-side filter used on each subscribe. getRecoveryQuery may
 * return a bare query or a two-element array of query and parameters. SubscriptionCallbackAdapter
 * implements every method and returns a null dict from getParamsAsDict when none was given. Its
 * logging calls service.getName(), so a service passed to it should be non-null. Any
 * implementation should return quickly, since update and recover are called once per message
 * delivered.
 */
public interface SubscriptionCallback {

    /**
     * Called every time connection with service is established.
     *
     * @param service Service instance this connection is for.
     */
    void connect(Service service);


    /**
     * Called every time connection with service is dies.
     *
     * @param service Service instance this connection is for.
     */
    void disconnect(Service service);
    
    /**
     * Returns query to be used in recovery for given service and table.
     * <p>
     * The objects returned must match two types specified for <code>.u.sub<code> function, in order:
     * <pre>
     * <code>
     * Object[] allQueries = (Object[]) getRecoveryQuery(service, table);
     * sub(tableName, allQueries[1]); // send query
     * </code>
     * </pre>
     * <p>
     * You can also return {@link c.Dict} instance, to which all the query parameters were appended
     * as appropriate - see {@link SubscriptionCallback#getParamsAsDict()}.
     * </p>
     *
     * @param service Service this is for
     * @param table   Table name.
     * @return Object required to perform recovery subscription call for given table.
     */
    Object getRecoveryQuery(Service service, String table);


    /**
     * Returns all types if server-side filters (if any) to be set on this subscription
     * <p>
     * It is up to Service object if such filter should be applied immediately or
     * just filed away for later usage.
     *
     * @param service Service this is for.
     * @param table   Table name.
     * @return Collection of all currently set server-side filters
     */
    Object getServerSideFilterParams(Service service, String table);


    /**
     * Returns all types if server-side filters (if any) to be set on this subscription
     * <p>
     * It is up to Service object if such filter should be applied immediately or
     * just filed away for later usage.
     *
     * @param service Service this is for.
     * @param table   Table name.
     * @return Collection of all currently set server-side filters
     */
    String getServerSideFilterQuery(Service service, String table);


    /**
     * Handle recovery with message that is about to be actually sent to Service.
     *
     * @param service      Service this belongs to.
     * @param table        Table this is for.
     * @param recoveryData recovery data to process.
     */
    void recover(Service service, String table, Object recoveryData);


    /**
     * Handle data update with message this belongs to.
     *
     * @param service Service object this belongs to.
     * @param func    Function KDB+ function to update.
     * @param table   Table that has data to update.
     * @param data    Data to be added to the table.
     */
    void update(Service service, String func, String table, Object data);


    /**
     * Called when subscription is terminated (killed), to be following reconnect.
     *
     * @param service Service this is being terminated from.
     * @param table   Table this is being terminated for.
     * @param runner  Subscription runner that provided that subscription (passed for information).
     */
    void terminated(Service service, String table, SubscriptionRunner runner);


    /**
     * Handle error from subscription, subscription is (should be) terminated before this method is called.
     *
     * @param service  Service object this is for.
     * @param table    Table associated with the error.
     * @param errorMsg Error message.
     */
    void error(Service service, String table, String errorMsg);


    /**
     * Get callback parameters as a dict.
     *
     * @return Callback parameters as a dict.
     */
    c.Dict getParamsAsDict();
}
