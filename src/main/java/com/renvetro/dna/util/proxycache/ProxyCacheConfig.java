/*
 * Holds per-method cache settings for ProxyCache, keyed by method name: a refresh interval in ms
 * after loading and a retention interval in ms after the last access. add enforces a minimum
 * refresh interval and returns the configuration so calls can chain.
 */
package com.renvetro.dna.util.proxycache;

import java.util.Hashtable;

public class ProxyCacheConfig {

    /**
     * Inner, non-static class, so each instance is tied to its enclosing configuration. add sets
     * name.
     */
    public class FuncConfig {
        public String name;
        public long refreshInterval;
        public long retentionInterval;

        public FuncConfig(long refreshInterval, long retentionInterval) {
            this.refreshInterval = refreshInterval;
            this.retentionInterval = retentionInterval;
        }
    }

    /**
     * A 60-second floor, so add rejects any refresh interval below 60000 ms, including zero.
     */
    long minAllowedRefreshInterval = 60 * 1000;
    public Hashtable<String, FuncConfig> funcMap = new Hashtable<String, FuncConfig>();

    /**
     * Replaces any earlier entry with the same name. Retention is not checked, and a zero or
     * negative value means the entry is never evicted for lack of access.
     */
    public ProxyCacheConfig add(String name, long refreshInterval, long retentionInterval) throws Exception {
        if (refreshInterval < minAllowedRefreshInterval) {
            throw new Exception("refreshInterval min allowed value is " + minAllowedRefreshInterval + "ms");
        }
        FuncConfig f = new FuncConfig(refreshInterval, retentionInterval);
        f.name = name;
        funcMap.put(name, f);
        return this;
    }

    /**
     * used by the cache object
     *
     * @param name name of the function in the signature
     */

    public FuncConfig get(String name) throws Exception {
        // Returns null for names that were never added.
        return funcMap.get(name);
    }
}
