/*
 * Connects to Oracle through a thin-driver URL and, unlike the other JDBC services shown, builds
 * OracleConnection objects so procedure calls return their cursor output.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.Connection;
import com.renvetro.dna.client.ServiceType;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.discovery.AuthenticationManager;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.util.logging.Level;
import java.util.logging.Logger;

@ServiceType("ORACLE")
public class OracleService extends JDBCService {

    private static Logger logger = Logger.getLogger(OracleService.class.getName());

    static {
        try {
            // A missing driver is only logged; the class still initializes.
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (ClassNotFoundException cnfe) {
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "Driver not found...", cnfe);
        }
    }

    public OracleService(DiscoveryClient discovery, Message heartbeat) {
        super(discovery, heartbeat);
    }

    @Override
    protected String getConnectionURL(String host, int port, String db) {
        // Host h, port 1521 and db d give jdbc:oracle:thin:@//h:1521/d.
        return "jdbc:oracle:thin:@//" + host + ':' + port + (db == null ? "" : "/" + db);
    }

    @Override
    public Connection createConnection() {
        AuthenticationManager authenticationManager = discovery.getAuthenticationManager();
        // Uses the server URL that processHeartbeat built in JDBCService.
        return new OracleConnection(server, authenticationManager.getCredentials(name, instance));
    }
}
