/*
 * Caches the return values of selected methods of a wrapped object behind a dynamic proxy, storing
 * them in an indexed table keyed by method name plus the deep string form of the arguments.
 * Methods not in the configuration go straight to the wrapped object. Configured methods are
 * looked up under the table's read lock, loaded on a miss, and stored under the write lock. A
 * timer started in the constructor runs invalidate, which reloads values past their refresh
 * interval and drops entries not used within their retention interval. Every instance joins a
 * static list read by the .cache.list_caches service function until dispose removes it and stops
 * the timer.
 */
package com.renvetro.dna.util.proxycache;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.TableView;
import com.renvetro.dna.server.FunctionHandler;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyCache implements InvocationHandler {


    private static Logger logger = Logger.getLogger(ProxyCache.class.getName());

    /**
     * One row per distinct call key, guarded by the table's own read/write lock; the same object
     * stays in place when invalidate rebuilds its contents.
     */
    private BaseIndexTable ct;

    private Hashtable<String, Long> refreshIntervalMap = new Hashtable<String, Long>();

    private final String name;

    /**
     * Target that receives the real calls on a miss, on a refresh, and for every method not listed
     * in the configuration.
     */
    private final Object wrapped;

    private ProxyCacheConfig cfg;

    /**
     * Stays null when no configured function has a nonzero refresh or a positive retention
     * interval.
     */
    private Timer timer;

    //********* list of caches  ***********
    private static LinkedList<ProxyCache> pcList = new LinkedList<ProxyCache>();

    //*********************************
    private static int NAME_COL = 0;
    /**
     * Column indices follow the order in which createCacheTable adds the columns.
     */
    private static int PARAMS_COL = 1;
    private static int VALUE_COL = 2;
    private static int TIME_COL = 3;
    private static int METHOD_COL = 4;
    private static int PROXY_COL = 5;
    private static int KEY_COL = 6;
    private static int ACCESS_TIME_COL = 7;
    //*********************************

    /**
     * create proxy object for a parent class
     * @param cacheName name used to register cache table with the given service
     */

    public static <T> T createProxy(Class<T> expectedType, T wrapped, String cacheName, Service service, ProxyCacheConfig cfg) {
        InvocationHandler handler = new ProxyCache(wrapped, cacheName, service, cfg);
        // The proxy implements only expectedType, so every call on that interface is routed to
        // invoke.
        return (T) Proxy.newProxyInstance(expectedType.getClassLoader(),
                new Class[] {expectedType}, handler);
    }

    private static void addProxyCache(ProxyCache pc) {
        synchronized(pcList) {
            pcList.add(pc);
        }
    }

    private static void removeProxyCache(ProxyCache pc) {
        synchronized(pcList) {
            pcList.remove(pc);
        }
    }


    /**
     * When a service is given, the table is published in its context under the cache name, so the
     * name should be unique per service.
     */
    public ProxyCache(Object wrapped, String name, Service service, ProxyCacheConfig cfg) {
        this.wrapped = wrapped;
        this.name = name;
        this.cfg = cfg;

        ct = createCacheTable();

        if (service != null)
            service.getContext().put(name, ct);
        addProxyCache(this);

        //calculate refresh interval
        long refreshInterval = Long.MAX_VALUE;
        // The timer period is the smallest nonzero refresh or positive retention interval of any
        // function; for example, refresh 60000 and retention 30000 give a 30000 ms period.
        for (String key : cfg.funcMap.keySet()) {
            ProxyCacheConfig.FuncConfig c = cfg.funcMap.get(key);
            if (c.refreshInterval != 0) {
                refreshInterval = Math.min(refreshInterval, c.refreshInterval);
            }
            if (c.retentionInterval > 0) {
                refreshInterval = Math.min(refreshInterval, c.retentionInterval);
            }
        }

        logger.log(Level.INFO, "Creating cache" + name + " refresh interval: " + refreshInterval);
        // nothing to refresh or evict: no timer
        if (refreshInterval == Long.MAX_VALUE)
            return;
        timer = new Timer();
        // The first run comes after one period. Throwable is caught because an exception escaping
        // a TimerTask would cancel the Timer and end all later runs.
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    ProxyCache.this.invalidate();
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, ex.toString());
                }
            }
        }, refreshInterval, refreshInterval);
    }

    private BaseIndexTable createCacheTable() {
        BaseIndexTable ct = new BaseIndexTable();
        ct.addColumn("name", new String[0]);
        ct.addColumn("params", new Object[0]);
        ct.addColumn("value", new Object[0]);
        ct.addColumn("time", new Date[0]);
        ct.addColumn("method", new Object[0]);
        ct.addColumn("proxy", new Object[0]);
        ct.addColumn("key", new String[0]);
        ct.addColumn("accesstime", new Date[0]);
        // With key as the primary index, findRow(new Object[] {key}) finds the single row for a
        // call.
        ct.setPrimaryIndex("key");
        return ct;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        logger.log(Level.FINE, "Invoke cache " + name);
        String methodName = method.getName();
        // For example, get("a", 1) gives "get|[a, 1]", and a call with no arguments, where args is
        // null, gives "get|null". Arguments with the same string form share one entry.
        String key = methodName + "|" + Arrays.deepToString(args);
        if (!cfg.funcMap.containsKey(methodName)) {
            //no cache, go directly
            try {
                return method.invoke(wrapped, args);
            } catch (InvocationTargetException ex) {
                // The wrapper exception is unwrapped so the caller sees what the wrapped method
                // threw.
                throw ex.getCause();
            }
        }
        ct.getReadWriteLock().readLock().lock();
        int row = -1;
        try {
            row = ct.findRow(new Object[] {key});
        } finally {
            ct.getReadWriteLock().readLock().unlock();
        }

        if (row < 0) {
            try {
                // The wrapped method runs outside any lock, so concurrent misses on one key may
                // each call it. The lookup is repeated under the write lock so the key still gets
                // only one row, and the last writer's value wins.
                Object value = method.invoke(wrapped, args);

                try {
                    ct.getReadWriteLock().writeLock().lock();
                    row = ct.findRow(new Object[] {key});
                    if (row < 0) {
                        row = ct.appendNewRow();
                    }
                    ct.set(NAME_COL, row, method.getName());
                    ct.set(PARAMS_COL, row, args);
                    ct.set(VALUE_COL, row, value);
                    ct.set(TIME_COL, row, new Date());
                    ct.set(METHOD_COL, row, method);
                    ct.set(PROXY_COL, row, proxy);
                    ct.set(KEY_COL, row, key);
                    ct.set(ACCESS_TIME_COL, row, new Date());
                    ct.commit();
                } finally {
                    ct.getReadWriteLock().writeLock().unlock();
                }
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        }

        if (row >= 0) {
            logger.log(Level.FINE, "found  key in cache");
            // A write lock is taken even on a hit because the access time, which drives retention,
            // is updated.
            ct.getReadWriteLock().writeLock().lock();
            try {
                // the timer may have rebuilt the table since the lookup
                row = ct.findRow(new Object[] {key});
                if (row >= 0) {
                    ct.set(ACCESS_TIME_COL, row, new Date());
                    return ct.get(VALUE_COL, row);
                }

            } finally {
                ct.getReadWriteLock().writeLock().unlock();
            }
        }

        // the entry was evicted since the lookup: load it again
        return invoke(proxy, method, args);
    }

    /**
     * Sentinel compared by identity, so it stays distinct from any real value, including null.
     */
    private static Object NA = "__NOT SET__";

    /**
     * Works in two phases: first a scan that calls the wrapped object for stale rows without
     * holding the lock, then an apply step that takes the write lock only when something changed.
     */
    protected void invalidate() throws Throwable {
        logger.log(Level.FINE, "invalidate: " + name);
        ArrayList<Integer> keepList = new ArrayList<Integer>();

        boolean valupdate = false;
        boolean delete = false;
        Date updTime = new Date();


        try {
            //new values per row; rows left at NA are not updated
            Object values[] = new Object[ct.getSize()];
            Arrays.fill(values, NA);

            for (int row = 0; row < values.length; row++) {
                String name = ct.getString(NAME_COL, row);
                ProxyCacheConfig.FuncConfig fCfg = cfg.get(name);
                // Each row starts in keepList; remove(Integer.valueOf(row)) removes by value, not
                // by index.
                keepList.add(row);
                // Retention is checked first and counts from the last access. With a retention of
                // 300000 and a last access 400000 ms ago, the row is dropped even if it was also
                // due for a refresh.
                if (fCfg.retentionInterval > 0 && ct.getDateTime(ACCESS_TIME_COL, row).getTime() + fCfg.retentionInterval < updTime.getTime()) {
                    delete = true;
                    keepList.remove(Integer.valueOf(row));//delete this one
                } else if (fCfg.refreshInterval > 0 && ct.getDateTime(TIME_COL, row).getTime() + fCfg.refreshInterval < updTime.getTime()) {
                    try {
                        Method m = (Method) ct.get(METHOD_COL, row);
                        Object args = ct.get(PARAMS_COL, row);
                        values[row] = m.invoke(wrapped, (Object[])args);
                        valupdate = true;
                    } catch (Exception ex) {
                        // After a failure the value stays NA, so the old value and its time are
                        // kept and the row is due again on the next run.
                        logger.log(Level.SEVERE, "failed to get a value for method row ["+row+"] in table\n"+ct, ex);
                    }
                }
            }

            if (valupdate || delete) {
                //now apply update
                ct.getReadWriteLock().writeLock().lock();
                try {

                    BaseIndexTable ctnew = createCacheTable();

                    for (int row = 0; row < values.length; row++) {
                        if (values[row] != NA) {
                            // New values go back into the row positions recorded during the scan,
                            // and their load time is reset to the scan time.
                            ct.set(VALUE_COL, row, values[row]);
                            ct.set(TIME_COL, row, updTime);
                        }
                    }
                    ct.commit();
                    // rows appended since the scan are kept too
                    for (int row = values.length; row < ct.getSize(); row++) {
                        keepList.add(row);
                    }
                    int rows[] = new int[keepList.size()];
                    Iterator<Integer> iterator = keepList.iterator();
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = iterator.next();
                    }
                    //kept rows go into a new table through a table view
                    TableView v = new TableView(ct, rows);
                    ctnew.append(v);
                    ctnew.commit();
                    ct.removeAll();
                    ct.append(ctnew);
                    ct.commit();
                    ct.commit();

                } finally {
                    ct.getReadWriteLock().writeLock().unlock();
                }


            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "failed in invalidate call", ex);
        }

    }


    /**
     * Removes this cache from the list shown by .cache.list_caches and stops its timer.
     */
    public void dispose() {
        removeProxyCache(this);
        if (timer != null)
            timer.cancel();
    }

    /***
     * usefull service function
     * registers a function that lists installed caches
     */

    public static void registerServiceFunctions(Service service) {
        // Arguments are the function name, its description and its usage form.
        FunctionHandler fh = new BaseFunctionHandler(".cache.list_caches", "lists all registered caches", ".cache.list_caches[]") {
            @Override
            public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {

                BaseTable t = new BaseTable();
                t.addColumn("id", new String[0]);
                t.addColumn("name", new String[0]);
                t.addColumn("method", new String[0]);
                t.addColumn("upd_time", new Date[0]);

                // One row per cached entry: the cache name, the function, its method and load time.
                for (ProxyCache pc : pcList) {
                    for (int row = 0; row < pc.ct.getSize(); row++) {
                        // The method is stored as text through its Method string form. upd_time is
                        // the last load or refresh time, not the last access.
                        t.append(new Object[] {pc.name, pc.ct.get(NAME_COL, row), String.valueOf(pc.ct.get(METHOD_COL, row)), pc.ct.get(TIME_COL, row)});
                    }
                }
                return t;
            }
        };
        service.registerFunction(fh);
    }

    /**
     * @return new configuration
     */
    public static ProxyCacheConfig newConfig() {
        // The configuration starts empty. Each cached method must be added with add, or its calls
        // pass through uncached.
        return new ProxyCacheConfig();
    }
}
