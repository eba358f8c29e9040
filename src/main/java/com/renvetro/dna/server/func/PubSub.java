/*
 * Keeps a per-service subscription table under the context key .service.pubClients and uses it to
 * route published data to subscribed client handles. Subscribing checks each topic's parameter
 * row, stages the new rows in a table built from the subscription table's schema, runs any
 * recovery function, and then appends the whole batch. Publishing looks up the rows for a topic,
 * optionally filters the payload for each subscriber and sends it asynchronously to that client's
 * callback. Reads and writes of the table go through its read-write lock, while the table itself
 * is created on first use under the service lock.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.server.ClientHandler;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.c;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PubSub {

    private static Logger log = Logger.getLogger(PubSub.class.getName());


    /**
     * params has one row per topic, in the same order as topics; a row needs filter, param and
     * recover values, while the insertcb and connName columns are optional. The subscription
     * table's write lock is held for the whole call, recovery functions included, so publishes
     * wait until it ends.
     */
    public static Object dna_subscribe(Service s, String[] topics, Table params){
        Table pst = ensureSubscriptionTable(s);
        try{
            pst.getReadWriteLock().writeLock().lock();
            BaseTable ut;
            // The staging table shares the subscription table's columns, so its rows can be
            // appended in one step once every topic has passed the checks.
            try {
                ut = Utils.fromTableSchema(pst);
            } catch (Exception ex) {
                RuntimeException e = new RuntimeException("Failed to create an update table and cannot process new subscription", ex);
                log.log(Level.SEVERE, e.getMessage(), e);
                throw e;
            }

            ClientHandler ch = s.getThreadLocalCH();
            // Holds one recovery result per topic; a slot stays null when no recovery function is
            // given or the call fails.
            final Object[] ret = new Object[params.getSize()];

            for(int row = 0; row < params.getSize(); row++){
                   // / ensure recover parameters and filter are provided where required
                Object rec = params.get("recover", row);
                String recFunc = "";
                Object recParam = new Object[0];
                // recover is either a function name as a char string, called with no arguments, or
                // a list of name and parameter.
                if(rec instanceof char[]) {
                    recFunc = new String((char[])rec);
                } else {
                    Object[] d = (Object[])rec;
                    recFunc = new String((char[])d[0]);
                    recParam = d[1];
                }

                String filterFunc = new String((char[]) params.get("filter", row));
                Object filterParam =  params.get("param", row);

                // The callback through which the client receives updates; it defaults to upd when
                // params has no insertcb column.
                String updCB = params.getColumnIndex("insertcb") > -1?  new String((char[]) params.get("insertcb", row)) : "upd";

                String connName = "not defined";
                if(params.getColumnIndex("connName") > -1)
                    connName = params.getString("connName", row);

                String topic = topics[row];

                // Naming a function the service does not know aborts the whole call before
                // anything is appended, although the recovery functions of earlier rows have
                // already run.
                if((!Utils.isNullOrEmpty(recFunc) && s.getFunction(recFunc) == null) || (!Utils.isNullOrEmpty(filterFunc) &&  s.getFunction(filterFunc) == null) )
                    throw new IllegalStateException("either recoveryFunc [" + recFunc + "] or filterFunc [" + filterFunc + "] don't exist");

                // Values are set by column position, and the positions follow the column order
                // fixed in ensureSubscriptionTable.
                int r = ut.appendNewRow();
                ut.set(CI_HANDLE, r, ch.getHandle());
                ut.set(CI_TABLE, r, topic);
                ut.set(CI_TIME, r, new Date());
                ut.set(CI_HOST, r, ch.getHostPort());
                ut.set(CI_CB, r, updCB);
                ut.set(CI_FILTER_FUNC, r, filterFunc);
                ut.set(CI_FILTER_PARAM, r, filterParam);
                ut.set(CI_CONN_NAME, r, connName);
                // A failing recovery function is logged, and the subscription row is kept.
                if(recFunc != null && recFunc.length() > 0)
                    try{
                        ret[row] = ch.execLocalFunction(recFunc, (Object[])recParam);
                    }catch(Exception e){
                        log.log(Level.SEVERE, "Failed to run recovery func ["+recFunc+"]", e);
                    }
            }
            // Staged rows reach the subscription table only here, after every row has passed the
            // checks.
            ut.commit();
            pst.append(ut);
            pst.commit();
            // Single results are unwrapped: subscribing to the one topic trade gives (trade;
            // recovery result), while several topics give (topics; list of results).
            return new Object[]{topics.length == 1 ? topics[0]:topics, ret.length == 1? ret[0]: ret};
        }finally{
            pst.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Returns the user of the client handler bound to the current thread.
     */
    public static String z_u(Service s){
        return s.getThreadLocalCH().getUser(); //TODO - do we need return array of groups .z.u for now it is a sym
    }

    /**
     * Removes every subscription of a handle, across all topics, found through the handle index;
     * errors are logged and not thrown.
     */
    public static void dna_unsubscribe(Service s, int handle){
        IndexTable t = ensureSubscriptionTable(s);
        try{
            t.getReadWriteLock().writeLock().lock();
            int[] rows = t.findRows(HANDLE_INDEX, new Object[]{handle});
            // Rows are removed from the highest number down, so removing one cannot shift the
            // position of a row still to be removed; rows 2 and 5, for example, are removed as 5
            // then 2.
            Arrays.sort(rows);
            for(int i = rows.length-1; i > -1; i--){
                t.remove(rows[i]);
            }
        }catch(Exception ex){
            log.log(Level.SEVERE, "Faled to unsubscribe handle[" + handle + "]", ex);
        }finally{
            t.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Removes one handle's subscription to one topic. The key is given as topic then handle, the
     * column order of the primary index. Unlike the handle-only form, errors propagate to the
     * caller.
     */
    public static void dna_unsubscribe(Service s, String topic, int handle){
        IndexTable t = ensureSubscriptionTable(s);
        try{
            t.getReadWriteLock().writeLock().lock();
            int[] rows = t.findRows(new Object[]{topic, handle});
            Arrays.sort(rows);
            for(int i = rows.length-1; i > -1; i--)
                t.remove(rows[i]);

        }finally{
            t.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Sends payload to every subscriber of topic under the read lock, so subscribe and unsubscribe
     * wait while updates go out. Each subscriber has its own try block, so a failing client is
     * logged and the others still receive the update.
     */
    public static void dna_publish(Service s, String topic, Object payload){
        IndexTable t = ensureSubscriptionTable(s);
        try{
            t.getReadWriteLock().readLock().lock();
            int[] rows = t.findRows(TABLE_INDEX, new Object[]{topic});
            for(int i = 0; i < rows.length; i++){
                int row = rows[i];
                int handle = t.getInt(CI_HANDLE, row);
                String cb = t.getString(CI_CB, row);
                String filterFunc = t.getString(CI_FILTER_FUNC, row);
                Object filterParams = t.get(CI_FILTER_PARAM, row);

                try{
                    ClientHandler ch = s.getClientHandler(handle);
                    Object o = payload;
                    // With a filter, the function gets (filterParam; payload) and its result is
                    // sent; if the function throws, the error is logged and o keeps the unfiltered
                    // payload.
                    if(!Utils.isNullOrEmpty(filterFunc)){
                        try{
                            o = ch.execLocalFunction(filterFunc, new Object[]{filterParams, o});
                        }catch(Exception e){
                            log.log(Level.SEVERE, "Failed to filter data during update; filterFunc ["+filterFunc+"]", e);
                        }
                    }
                    // Calls the subscriber's callback asynchronously with the topic and the data,
                    // so publishing does not wait for the client.
                    ch.execAsync(cb, topic, o);

                }catch(Exception e){
                    log.log(Level.SEVERE, "Failed to publish update to handle [" + handle + "]", e);
                }
            }
        }finally{
            t.getReadWriteLock().readLock().unlock();
        }
    }
    /**
     * The context key under which the subscription table is stored; the two index names are the
     * lookup keys used by publish and by the handle-only unsubscribe.
     */
    public static String SERVICE_PUB_CLIENTS =".service.pubClients";
    public static String TABLE_INDEX = "table_handle_index";
    public static String HANDLE_INDEX = "handle_index";
    /**
     * Column positions in the subscription table: Handle 0, Table 1, time 2, host 3, filter 4, cb
     * 5, filterFunc 6, filterParam 7, connName 8.
     */
    private static int CI_HANDLE = 0;
    private static int CI_TABLE = 1;
    private static int CI_TIME = 2;
    private static int CI_HOST = 3;
    private static int CI_FILTER = 4;
    private static int CI_CB = 5;
    private static int CI_FILTER_FUNC = 6;
    private static int CI_FILTER_PARAM = 7;
    private static int CI_CONN_NAME = 8;


    /**
     * Returns the shared subscription table and creates it on first use. The key is checked under
     * the read lock and again under the write lock, because another thread may create the table
     * between releasing one lock and taking the other. Without the second check, a new table could
     * replace the existing one and lose its subscriptions.
     */
    protected static IndexTable ensureSubscriptionTable(Service s){
        try{
            s.getLock().readLock().lock();
            if(s.getContext().containsKey(SERVICE_PUB_CLIENTS)){
                return (IndexTable)s.getContext().get(SERVICE_PUB_CLIENTS);
            }
        }finally{
            s.getLock().readLock().unlock();
        }
        try{
            s.getLock().writeLock().lock();
            if(s.getContext().containsKey(SERVICE_PUB_CLIENTS)){
                return (IndexTable)s.getContext().get(SERVICE_PUB_CLIENTS);
            }
            BaseIndexTable t = new BaseIndexTable();
            t.addColumn("Handle", new int[0]);
            t.addColumn("Table", new String[0]);
            t.addColumn("time", new Date[0]);
            t.addColumn("host", new String[0]);
            t.addColumn("filter", new String[0]);
            t.addColumn("cb", new String[0]);
            t.addColumn("filterFunc", new String[0]);
            t.addColumn("filterParam", new Object[0]);
            t.addColumn("connName", new String[0]);
            // The primary key is (Table, Handle); the two multi-value indexes let publish find all
            // rows for a topic and unsubscribe find all rows for a handle.
            t.setPrimaryIndex("Table", "Handle");
            t.addMultiValueIndex(TABLE_INDEX, "Table");
            t.addMultiValueIndex(HANDLE_INDEX, "Handle");
            s.getContext().put(SERVICE_PUB_CLIENTS, t);
            return t;

        }finally{
            s.getLock().writeLock().unlock();
        }
    }

    /**
     * Registers subscribe, unsubscribe and publish as callable service functions.
     */
    public static void registerWithService(Service service){
        service.registerFunction(new BaseFunctionHandler(".dna.subscribe", "subscription function", ".dna.subscribe[topics;param_table]"){
            @Override
            public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
                // A single topic may arrive as one string; it is wrapped so that dna_subscribe
                // always receives an array.
                String[] topics = (args[0] instanceof String[])? (String[])args[0]: new String[]{(String)args[0]};
                // Several topics need a multi-row params table, while a single topic may also pass
                // a dictionary, which toTable turns into a one-row table.
                Table t = (topics.length > 1)? QDataManager.getInstance().toIndexTable(args[1]): toTable(args[1]);
                return PubSub.dna_subscribe(service,topics, t);
            }
            private Table toTable(Object object) {
                if(object instanceof c.Dict){
                    c.Dict d = (c.Dict)object;
                    BaseTable t = new BaseTable();
                    String[] cols = (String[])d.x;
                    Object[] data = (Object[])d.y;
                    for(int i = 0; i < cols.length; i++){
                        // Each dictionary value becomes a one-element array of its own class, so a
                        // char[] filter string becomes a char[][] whose row 0 is that string.
                        Object arr = Array.newInstance(data[i].getClass(), 1);
                        Array.set(arr, 0, data[i]);
                        t.addColumn(cols[i], arr);
                    }
                    return t;
                }
                return QDataManager.getInstance().toIndexTable(object);
            }
        });
        service.registerFunction(new BaseFunctionHandler(".service.unsubscribe", "unsubscription function", ".service.unsubscribe[topics]"){
            @Override
            public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
                // Unsubscribes only the caller's own handle, taken from the thread-local client
                // handler, from the given topic.
                PubSub.dna_unsubscribe(service, (String)args[0], service.getThreadLocalCH().getHandle());
                return null;
            }
        });

        service.registerFunction(new BaseFunctionHandler(".dna.publish", "publish data via dna", ".dna.publish[topic;payload]"){
            @Override
            public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
                PubSub.dna_publish(service, (String)args[0], args[1]);
                return null;
            }
        });
    }
}
