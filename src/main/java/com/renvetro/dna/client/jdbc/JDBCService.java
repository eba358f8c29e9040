/*
 * Base for services reached over JDBC, whose connection URL is built from the inherited host and
 * port plus an optional DB entry of the heartbeat. Each subclass supplies the URL format through
 * getConnectionURL; processHeartbeat stores the result in server, which createConnection passes
 * with the service's credentials to a new JDBCConnection. Object listings query the sysobjects
 * catalogue and subscriptions are refused.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.BaseService;
import com.renvetro.dna.client.Connection;
import com.renvetro.dna.client.SubscriptionCallback;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.jdbc.JDBCDataManager;
import com.renvetro.dna.discovery.AuthenticationManager;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JDBCService extends BaseService {

    private static Logger logger = Logger.getLogger("com.renvetro.dna.client.jdbc.JDBCService");
    private String db;
    protected String server;

    public JDBCService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);
    }

    @Override
    protected boolean processHeartbeat(Message heartbeat) {
        // A heartbeat the superclass rejects leaves db and server as they were.
        if (!super.processHeartbeat(heartbeat))
            return false;

        // A heartbeat without DB gives null, which the subclasses shown here leave out of the URL.
        db = (String) heartbeat.get("DB");
        server = getConnectionURL(host, port, db);
        return true;
    }

    abstract protected String getConnectionURL(String host, int port, String db);

    @Override
    public Connection createConnection() {
        AuthenticationManager authenticationManager = discovery.getAuthenticationManager();
        // server is only assigned in processHeartbeat, so it is null until a heartbeat has been
        // accepted.
        return new JDBCConnection(server, authenticationManager.getCredentials(name, instance));
    }

    @Override
    public DataManager getDataManager() {
        return JDBCDataManager.getInstance();
    }

    private String[] getObjectNames(String objectType) {
        try {
            // The type code goes into the SQL text directly; getFunctions, getTables and getViews
            // pass only the fixed codes P, U and V.
            Object result = exec("select name from sysobjects where type = '" + objectType + "'");
            Table namesTable = getDataManager().toTable(result);
            // getColumn is the backing array, longer than the table when it has spare capacity
            return Arrays.copyOf((String[]) namesTable.getColumn(0), namesTable.getSize());
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Error retrieving stored proc names", e);
        }
        // Any failure, including a result the data manager cannot turn into a table, is logged and
        // yields an empty array.
        return new String[0];
    }

    @Override
    public String[] getFunctions() {
        return getObjectNames("P");
    }

    @Override
    public String[] getTables() {
        return getObjectNames("U");
    }

    @Override
    public String[] getViews() {
        return getObjectNames("V");
    }

    @Override
    public boolean hasFunctionSupport() {
        return true;
    }

    @Override
    public boolean hasQuerySupport() {
        return true;
    }

    @Override
    public boolean hasSubscriptionSupport() {
        return false;
    }

    @Override
    public SubscriptionRunner subscribe(SubscriptionCallback callback, String table) {
        throw new RuntimeException("Subscriptions not supported for this service type " + getServiceType());
    }

}
