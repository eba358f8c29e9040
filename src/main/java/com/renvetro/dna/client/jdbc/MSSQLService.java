/*
 * Connects to SQL Server: the static block loads the driver class when this class initializes,
 * only logging if it is absent, and getConnectionURL sets the database as a URL property.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.ServiceType;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.logging.Level;
import java.util.logging.Logger;

@ServiceType("MSSQL")
public class MSSQLService extends JDBCService {

    private static Logger logger = Logger.getLogger("com.renvetro.dna.client.jdbc.MSSQLService");

    static {
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException cnfe) {
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "Driver not found...", cnfe);
        }
    }

    public MSSQLService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);

    }

    @Override
    protected String getConnectionURL(String host, int port, String db) {
        return "jdbc:sqlserver://" + host + ':' + port + (db == null ? "" : ";databaseName=" + db);
    }

}
