/*
 * Calls stored procedures whose first parameter is a cursor output, handing that cursor back
 * instead of the statement.
 */
package com.renvetro.dna.client.jdbc;

import com.renvetro.dna.discovery.Credentials;

import java.sql.CallableStatement;
import java.util.logging.Logger;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.OracleCallableStatement;

public class OracleConnection extends JDBCConnection {

    private static Logger logger = Logger.getLogger(OracleConnection.class.getName());

    public OracleConnection(String server, Credentials credentials) {
        super(server, credentials);
    }

    @Override
    public Object exec(String func, Object[] params) throws Exception {
        CallableStatement call = connection.prepareCall(func);
        try {
            // Index 1 is the cursor output, so params shift by one: params[0] binds to index 2.
            call.registerOutParameter(1, OracleTypes.CURSOR);

            for (int i = 1; i <= params.length; i++) {
                call.setObject(i + 1, params[i - 1]);
            }

            call.execute();

            return ((OracleCallableStatement) call).getCursor(1);
        } catch (Exception e) {
            // On success the statement stays open behind the cursor; any failure closes it and
            // rethrows.
            call.close();
            throw e;
        }
    }
}
