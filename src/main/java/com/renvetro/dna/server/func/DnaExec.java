/*
 * Forwards a query to another service found through a new DiscoveryClient, registering credentials
 * first when they are given, and returns the reply. The reply is converted to a table for every
 * service type other than Q, JAVA and C#. The connection is closed after the call whether it
 * succeeds or fails.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;

public class DnaExec extends BaseFunctionHandler{

    public DnaExec() {
        super(".dna.exec", "remote call for another dna service", ".dna.exec[(`service;`instance;`u;`p);`query;args]");
    }


    @Override
    public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
        DiscoveryClient dc = new DiscoveryClient();
        if(args.length < 2)
            throw new Exception("args length...."+getSignature());
        // The first argument lists the service name, the instance, then an optional user and
        // password; credentials are registered only when all four are given.
        String[] sids = Utils.toSymList(args[0]);
        if(sids.length < 2)
            throw new Exception("service ids length..."+getSignature());
        String sn = Utils.toSym(sids[0]);
        String si = Utils.toSym(sids[1]);
        if(sids.length >= 4)
            dc.getAuthenticationManager().registerCredentials(sn, sids[2], sids[3]);

        String q = Utils.toSym(args[1]);
        com.renvetro.dna.client.Service s = dc.getService(sn, si, false);
        if(s == null)
            throw new Exception("Service: [" + sn + "] instance [" + si + "] is not found");

        try {
            Object res = null;
            // A third argument must be an Object[] holding the query arguments.
            if(args.length > 2)
                res = s.exec(q, (Object[])args[2]);
            else
                res = s.exec(q);
            String type = s.getServiceType();
            if("Q".equals(type) || "JAVA".equals(type) || "C#".equals(type))
                return res;

            return s.getDataManager().toTable(res);
        }finally{
            if(s != null && s.isConnected())
                try{s.getConnection().close();}catch(Exception e){};
        }

    }

}
