/*
 * Connects to Netezza: the driver class is loaded once at class initialization, with only a log
 * entry if it is missing, and the database goes in the URL path.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.ServiceType;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.logging.Level;
import java.util.logging.Logger;

@ServiceType("NETEZZA")
public class NZSQLService extends JDBCService {

    private static Logger logger = Logger.getLogger(NZSQLService.class.getName());

    static {
        try {
            Class.forName("org.netezza.Driver");
        } catch (ClassNotFoundException cnfe) {
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "Driver not found...", cnfe);
        }
    }

    public NZSQLService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);
    }

    @Override
    protected String getConnectionURL(String host, int port, String db) {
        return "jdbc:netezza://" + host + ':' + port + (db == null ? "" : "/" + db);
    }

}
