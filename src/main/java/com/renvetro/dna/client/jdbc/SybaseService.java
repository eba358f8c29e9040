/*
 * Connects to Sybase, loading whichever listed driver version is found first when the class
 * initializes.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.ServiceType;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

@ServiceType("SYBASE")
public class SybaseService extends JDBCService {

    private static Logger logger = Logger.getLogger("com.renvetro.dna.client.jdbc.SybaseService");

    static {
        // driver stays null only if every name in drivers failed to load, which the check after
        // the loop reports at SEVERE.
        Class<?> driver = null;

        String[] drivers = new String[] {
            "com.sybase.jdbc2.jdbc.SybDriver",
            "com.sybase.jdbc3.jdbc.SybDriver",
            "com.sybase.jdbc4.jdbc.SybDriver",
        };

        // Use the first driver version found on the classpath
        for (String it : drivers) {
            try {
                driver = Class.forName(it);
                // Leaving here skips the later names, so jdbc2 is preferred over jdbc3 and jdbc4
                // when several are present.
                break;
            } catch (ClassNotFoundException cnfe) {
                // Each missing name is logged only at FINE, since a later one may still load.
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE, "Driver not found...", it);
            }
        }

        if (driver == null)
            logger.log(Level.SEVERE, "Driver not found...", Arrays.toString(drivers));
    }

    public SybaseService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);
    }

    @Override
    protected String getConnectionURL(String host, int port, String db) {
        // For example, host h, port 5000 and db d give jdbc:sybase:Tds:h:5000/d, or no /d when db is
        // null.
        return "jdbc:sybase:Tds:" + host + ':' + port + (db == null ? "" : "/" + db);
    }
}
