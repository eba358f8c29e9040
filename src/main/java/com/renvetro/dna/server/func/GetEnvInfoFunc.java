/*
 * Builds a one-row table describing the running host and JVM: a version label, time zone, host
 * name and address, OS name, version and architecture, CPU count and JVM memory figures.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.server.Service;

import java.net.Inet4Address;

public class GetEnvInfoFunc extends BaseFunctionHandler {

    public GetEnvInfoFunc() {
        super("getEnvInfo", "Returns environment information of the application", "getEnvInfo[]");
    }

    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected)
            throws Exception {
        // Every column is a one-element array, so all columns have the same length and the table
        // has exactly one row.
        BaseTable table = new BaseTable();
        table.addColumn("dnaVersion", new String[] {"3.2_C0"});
        // A missing system property becomes an empty string; the OS values are also lower-cased.
        table.addColumn("userTZ", new String[] {System.getProperty("user.timezone", "")});
        // getLocalHost may throw UnknownHostException, which propagates out of the function.
        table.addColumn("hostname", new String[] {Inet4Address.getLocalHost().getCanonicalHostName()});
        table.addColumn("ipaddress", new String[] {Inet4Address.getLocalHost().getHostAddress()});
        table.addColumn("os", new String[] {System.getProperty("os.name", "").toLowerCase()});
        table.addColumn("osVersion", new String[] {System.getProperty("os.version", "").toLowerCase()});
        table.addColumn("osArch", new String[] {System.getProperty("os.arch", "").toLowerCase()});
        table.addColumn("numCPUs", new int[] {Runtime.getRuntime().availableProcessors()});
        table.addColumn("vmVersion", new String[] {System.getProperty("java.version", "")});
        // Memory figures are in bytes, as Runtime reports them at the moment of the call.
        table.addColumn("vmMemTotal", new long[] {Runtime.getRuntime().totalMemory()});
        table.addColumn("vmMemMax", new long[] {Runtime.getRuntime().maxMemory()});
        table.addColumn("vmMemFree", new long[] {Runtime.getRuntime().freeMemory()});
        return table;
    }


}
