/*
 * Wraps one JDBC connection opened through DriverManager from a connection URL and optional
 * credentials. connect must succeed before exec runs, since both exec forms dereference the
 * connection field, and close clears that field so isConnected reports false afterwards. Plain
 * queries and stored-procedure calls hand back the open statement when it produced a result set,
 * leaving the caller to read and close it. Timeouts arrive in milliseconds but are held in whole
 * seconds for setQueryTimeout; subscriptions are refused with an exception.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.client.Connection;
import com.renvetro.dna.discovery.Credentials;
import com.renvetro.dna.util.c;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC connection.
 */
public class JDBCConnection implements Connection {

    private static Logger logger = Logger.getLogger("com.renvetro.dna.client.jdbc.JDBCConnection");

    java.sql.Connection connection;
    String server;
    private Credentials credentials;
    /**
     * Query timeout in whole seconds; 0, the starting value, means no limit to setQueryTimeout.
     */
    private int timeout = 0;

    public JDBCConnection(String server, Credentials credentials) {
        this.server = server;
        this.credentials = credentials;
    }

    @Override
    public boolean connect() throws Exception {
        // Without credentials, userId and password stay null and are passed as such to
        // getConnection.
        String userId = null;
        String password = null;
        try {
            if (null != credentials) {
                userId = credentials.getUserId();
                password = credentials.getPassword();
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Connecting to " + this.server + "  UserID: " + userId + "  Password: hidden");
            }

            connection = DriverManager.getConnection(this.server, userId, password);
            checkForWarning(connection.getWarnings());
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Connection established to " + this.server);
            }
            return true;
        } catch (SQLException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error getting a connection: ", e);
            }
            // connection is non-null here when getConnection succeeded but fetching its warnings
            // threw, so that connection is closed before the failure is rethrown as an
            // IOException.
            if (connection != null) {
                close();
            }
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // Nulling the field after closing is what isConnected checks for.
        connection.close();
        connection = null;
    }

    @Override
    public Object exec(String query) throws Exception {
        Statement stmt = connection.createStatement();
        boolean resultSet = false;
        try {
            // Each query reads the current timeout, so a setTimeout call applies from the next
            // exec on.
            stmt.setQueryTimeout(timeout);
            // Returns the open Statement when the first result is a result set, and null for an
            // update count; the statement is closed then, and when execute throws.
            resultSet = stmt.execute(query);
            return (resultSet ? stmt : null);
        } finally {
            if (!resultSet) stmt.close();
        }
    }

    @Override
    public Object exec(String func, Object x) throws Exception {
        return null;
    }

    @Override
    public Object exec(String func, Object x, Object y) throws Exception {
        return null;
    }

    @Override
    public Object exec(String func, Object x, Object y, Object z) throws Exception {
        return null;
    }

    @Override
    public Object exec(String func, Object[] params) throws Exception {
        CallableStatement call = connection.prepareCall(func);
        boolean success = false;

        try {
            // JDBC parameters are 1-based, so params[0] binds to index 1.
            for (int i = 0; i < params.length; i++)
                call.setObject(i + 1, params[i]);

            success = call.execute();
        } finally {
            // Only a call that returns a result set is handed on open.
            if (!success) call.close();
        }

        // execute returns false for an update count or no result, which is reported as a failure
        // after the statement has been closed.
        if (!success) {
            throw new SQLException("DB Function call failed for " + func);
        }
        return call;
    }

    @Override
    public void execAsync(String func, Object x) throws Exception {}

    @Override
    public void execAsync(String func, Object x, Object y) throws Exception {}

    @Override
    public void execAsync(String func, Object x, Object y, Object z) throws Exception {}

    @Override
    public void execAsync(String func, Object[] params) throws Exception {}

    @Override
    public int getTimeout() {
        // Converts the stored seconds back to milliseconds, so setTimeout(1500) stores 2 and this
        // returns 2000.
        return timeout * 1000;
    }

    @Override
    public boolean isConnected() {
        try {
            // A null field means never connected or closed through close; isClosed covers a
            // connection closed some other way, and an SQLException from it counts as not
            // connected.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error in connection.isClosed", e);
            }
            return false;
        }
    }

    /**
     * Rounds up, so any positive value below one second still sets a 1-second limit rather than 0,
     * which would mean no limit; 1500 ms becomes 2 seconds.
     */
    @Override
    public void setTimeout(int timeout) throws IOException {
        //Divides input timeout (in ms) by a 1000 to get it in seconds
        this.timeout = (int) Math.ceil(timeout / 1000.0);

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Timeout set to " + this.timeout + " seconds (" + timeout + " ms)");
        }
    }

    @Override
    public Object subscribe(String table, c.Dict recoveryParams) throws Exception {
        // Refused, matching hasSubscriptionSupport returning false in JDBCService.
        throw new Exception("Subscriptions not supported by this service type");
    }

    @Override
    public Object waitForUpdate() throws Exception {
        throw new Exception("Subscriptions not supported by this service type");
    }

    @Override
    public Object waitForUpdate(long timeout) throws Exception {
        throw new Exception("Subscriptions not supported by this service type");
    }

    /**
     * Logs every warning in the chain and returns true when there was at least one; warnings are
     * only reported, never thrown.
     */
    public boolean checkForWarning(SQLWarning warn) throws SQLException {
        boolean rc = false;

        if (warn != null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "\n *** Warning ***\n");
            }
            rc = true;

            while (warn != null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "SQLState: " + warn.getSQLState() + "\n");
                    logger.log(Level.WARNING, " Message:  " + warn.getMessage() + "\n");
                    logger.log(Level.WARNING, "  Vendor:   " + warn.getErrorCode() + "\n");
                }
                warn = warn.getNextWarning();
            }
        }
        return rc;
    }

    @Override
    public boolean getKeepAlive() {
        return false;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws IOException {}

}
