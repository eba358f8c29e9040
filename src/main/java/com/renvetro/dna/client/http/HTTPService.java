/*
 * Exposes a service reached over HTTP, whose address comes from the URL entry of its discovery
 * heartbeat. Connections are HTTPConnection objects built from that address plus the credentials
 * the authentication manager holds for the service's name and instance. Subscriptions go through
 * QSubscriptionRunner and results are converted by the instance QDataManager.getInstance returns.
 * The function, table and view listings are queries sent through exec that fall back to an empty
 * array on any error.
 */
package com.renvetro.dna.client.http;

import com.renvetro.dna.client.BaseService;
import com.renvetro.dna.client.Connection;
import com.renvetro.dna.client.SubscriptionCallback;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.client.q.QSubscriptionRunner;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.DataManager;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.discovery.AuthenticationManager;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HTTPService extends BaseService {

    private static final Logger logger = Logger.getLogger(HTTPService.class.getName());
    /**
     * Field initializers run after the superclass constructor returns, so this reads the heartbeat
     * after super(discovery, heartbeat) and before the check in the constructor body.
     */
    public final String URL = (String) heartbeat.get("URL");

    public HTTPService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);

        // A null or empty URL fails construction, so every built service holds a non-empty address
        // string.
        if (Utils.isNullOrEmpty(URL))
            throw new IllegalArgumentException("Missing URL field in heartbeat message, expected under key [URL]!");
    }

    @Override
    protected Connection createConnection() {
        AuthenticationManager authenticationManager = discovery.getAuthenticationManager();
        return new HTTPConnection(URL, name, instance, authenticationManager.getCredentials(name, instance));
    }

    @Override
    public SubscriptionRunner subscribe(SubscriptionCallback callback, String table) {
        return new QSubscriptionRunner(this, callback, table);
    }

    @Override
    public DataManager getDataManager() {
        return QDataManager.getInstance();
    }

    @Override
    public String[] getFunctions() {
        try {
            // A failed query and a result that is not a String[] both land in the catch, since
            // ClassCastException is an Exception.
            return (String[]) exec("\\f");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Could not obtain a view list", e);
            return new String[0];
        }
    }

    @Override
    public String[] getTables() {
        try {
            return (String[]) exec("tables`.");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Could not obtain a view list", e);
            return new String[0];
        }
    }

    @Override
    public String[] getViews() {
        try {
            return (String[]) exec("views`.");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Could not obtain a view list", e);
            return new String[0];
        }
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
        return true;
    }
}
