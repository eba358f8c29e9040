/*
 * Maintains a local copy of a service table, fed either by a live subscription's recovery and
 * update callbacks or, for non-live instances, by refresh, which the constructor calls once. Rows
 * land in cacheTable. When a live instance has a throttle, flush moves those rows into a separate
 * dataTable; the throttle schedules flush, and appendTable also tries it after each batch.
 * getTable returns the table readers should use, and changes to the tables are made while holding
 * the write lock of getReadWriteLock. Depending on clearCondition, both tables are emptied on
 * disconnect or on the next recovery.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.UniqueIndex;

import java.lang.reflect.Array;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableSubscription1 extends SubscriptionCallbackAdapter {
    private static Logger logger = Logger.getLogger("com.renvetro.dna.gui.TableSubscription");
    private final Service service;
    private final String table;
    private SubscriptionRunner subscription;
    private final Throttle1 throttle;
    boolean firstTime = true;
    private BaseIndexTable dataTable;

    private int updateCount = 0;
    private long updateRecordCount = 0;
    private BaseIndexTable cacheTable;
    /**
     * True once rows must go through dataTable; the live constructor path sets it when a throttle
     * exists, so the first appendTable already builds dataTable.
     */
    private boolean isThrottlingStarted = false;
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private boolean isLive = true;

    /**
     * By default the tables are cleared on disconnect.
     */
    private ClearCondition clearCondition = ClearCondition.OnDisconnect;

    public enum ClearCondition {
        OnDisconnect,
        OnReconnect
    }

    public TableSubscription1(Service service, String table,
                              String recQuery, Object[] recParams,
                              String updateQuery, Object[] updateQueryParams) throws Exception {
        this(service, table, recQuery, recParams, updateQuery, updateQueryParams, true);
    }

    public TableSubscription1(Service service, String table, String recQuery, Object[] recParams, String updateQuery, boolean isLive) throws Exception {
        this(service, table, recQuery, recParams, updateQuery, null, null, isLive);
    }


    public TableSubscription1(Service service, String table,
                              String recQuery, Object[] recParams,
                              String updateQuery, Object[] updateQueryParams, boolean isLive) throws Exception {
        this(service, table, recQuery, recParams, updateQuery, updateQueryParams, null, isLive);
    }

    public TableSubscription1(Service service, String table, String recQuery, String updateQuery, Throttle1 throttle, boolean isLive) throws Exception {
        this(service, table, recQuery, null, updateQuery, null, throttle, isLive);
    }

    public TableSubscription1(Service service, String table,
                              String recQuery, Object[] recParams,
                              String updateQuery, Object[] updateQueryParams, Throttle1 throttle, boolean isLive) throws Exception {
        super(recQuery, recParams, updateQuery, updateQueryParams);
        this.service = service;
        this.table = table;
        this.throttle = throttle;
        this.isLive = isLive;
        logParams();

        // The throttle flag is set before subscribing because recover's first appendTable checks
        // it.
        if (this.isLive) {
            this.isThrottlingStarted = this.throttle != null;
            subscription = service.subscribe(this, this.table);
        } else {
            // Just do a refresh for non live subscriptions
            refresh();
        }
    }

    private void logParams() {
        if (logger.isLoggable(Level.INFO)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Creating subscription for table: [").append(table).append("]\n")
                    .append("\tservice: [").append(service).append("]\n")
                    .append("\trecQuery: [").append(getRecoveryQuery()).append("]\n")
                    .append("\tRecoveryQuery Params: [");
            Utils.writeObjectArrayToString(buf, getRecoveryParams());
            buf.append("]\n")
                    .append("\tupdateQuery: [").append(getFilterQuery()).append("]\n")
                    .append("\tupdateQuery Params: [");
            Utils.writeObjectArrayToString(buf, getFilterParams());
            buf.append("]\n")
                    .append("\tisLive: [").append(isLive).append("]\n");

            logger.info(buf.toString());
        }
    }

    private void startThrottling() {
        if (throttle == null) return;
        isThrottlingStarted = true;

        // The scheduled task only calls flush; how often it runs is up to Throttle1.
        throttle.schedule(new Runnable() {
            public void run() {
                flush();
            }
        });
    }

    protected void flush() {

        // Returns early when throttling is off, the cache is empty, or the throttle's
        // registerAttempt reports true.
        if (!isThrottlingStarted) {
            return;
        }
        if (cacheTable.getSize() <= 0) {
            return;
        }
        if (throttle.registerAttempt()) return;
        // appendTable holds this same cacheTable monitor while appending, so a flush cannot run in
        // the middle of a throttled append; the write lock is taken while rows move.
        synchronized (cacheTable) {
            readWriteLock.writeLock().lock();
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Flushing " + cacheTable.getSize() + " rows");
                }
                // On failure the error is logged and not rethrown, and the cache is not emptied.
                dataTable.append(cacheTable);
                cacheTable.removeAll();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Failed to flush updates", ex);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
    }


    public Table refresh() throws Exception {
        if (isLive) {
            throw new RuntimeException("Can't refresh a live subscription");
        }
        Table table = null;
        // A null cacheTable marks the first refresh, which later decides whether recoveryComplete
        // is called.
        boolean firstTime = cacheTable == null;
        Object data = null;
        try {
            // Parameters are passed only when there are some.
            if (getRecoveryParams().length > 0) {
                data = service.exec(getRecoveryQuery(), getRecoveryParams());
            } else {
                data = service.exec(getRecoveryQuery());
            }
            table = service.getDataManager().toIndexTable(data);
        } catch (Exception e) {
            String error = "Failed to refresh data for table [" + this.table + "]";
            logger.log(Level.SEVERE, error, e);
            // Query or conversion failures are logged and rethrown, wrapped with the table name.
            throw new RuntimeException(error, e);
        }
        readWriteLock.writeLock().lock();
        try {
            // On later refreshes the old rows are dropped, so the result replaces the data rather
            // than extending it.
            if (!firstTime) {
                cacheTable.removeAll();
            }
            if (dataTable != null) {
                dataTable.removeAll();
            }
            appendTable(table);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to refresh data for table [" + this.table + "]", ex);
            throw ex;
        } finally {
            readWriteLock.writeLock().unlock();
        }
        // recoveryComplete runs only after the first refresh that set cacheTable.
        if (firstTime && cacheTable != null)
            recoveryComplete();


        return table;
    }

    /**
     * Start time for the FINER timing log; it is only set when that level is on.
     */
    private long start = 0;

    protected void appendTable(Table table) {
        if (logger.isLoggable(Level.FINER)) {
            start = System.currentTimeMillis();
        }
        if (cacheTable == null) {
            // The first table is adopted as the cache itself, so it must be a BaseIndexTable, and
            // its rows are not copied.
            cacheTable = (BaseIndexTable) table;
            if (isThrottlingStarted && dataTable == null) {
                // dataTable starts with the same column names and element types but no rows; for
                // example, an int[] column becomes a new int[0].
                dataTable = new BaseIndexTable();

                for (String col : cacheTable.getColumnNames()) {
                    Object oCol = cacheTable.getColumn(cacheTable.getColumnIndex(col));
                    dataTable.addColumn(col, Array.newInstance(oCol.getClass().getComponentType(), 0));
                }


                Index index = cacheTable.getPrimaryIndex();
                // Only a unique primary index is carried over, by its keys.
                if (index != null && index instanceof UniqueIndex) {
                    UniqueIndex uIndex = (UniqueIndex) index;
                    dataTable.setPrimaryIndex(uIndex.getKeys());
                }

            }
            // The first batch is not appended anywhere else; with throttling it reaches dataTable
            // on a later flush.
            return;
        }
        // Throttled appends hold the cacheTable monitor and then try a flush; unthrottled appends
        // take the write lock and log failures rather than throw them.
        if (isThrottlingStarted) {
            synchronized (cacheTable) {
                cacheTable.append(table);
                flush();
            }
        } else {
            readWriteLock.writeLock().lock();
            try {
                cacheTable.append(table);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while appending data!", ex);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            long duration = System.currentTimeMillis() - start;
            logger.finer("Processed table [" + this.table + "]update of " + table.getSize() + " in " + duration + " ms");
        }
    }

    public boolean isLive() {
        return isLive;
    }

    public ClearCondition getClearCondition() {
        return clearCondition;
    }

    public void setClearCondition(ClearCondition clearCondition) {
        this.clearCondition = clearCondition;
    }

    public Table getTable() {
        // With throttling readers see dataTable; otherwise they see the cache directly.
        if (isThrottlingStarted) return dataTable;
        return cacheTable;
    }

    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    public void stopSubscription() {
        // Non-live instances never subscribed, so there is nothing to stop.
        if (isLive) {
            subscription.stop();
        }
    }

    @Override
    public void recover(Service service, String table, Object recoveryData) {
        // OnReconnect empties both tables before the recovered rows arrive.
        if (clearCondition == ClearCondition.OnReconnect) {
            clear();
        }
        Table recTable = service.getDataManager().toIndexTable(recoveryData);
        int size = recTable.getSize();
        if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "Recovered " + size + " rows for table " + table);
        // On the first recovery appendTable adopts the table, even an empty one, then throttling
        // starts and the recoveryComplete hook runs; later recoveries append only non-empty
        // tables.
        if (firstTime) {
            appendTable(recTable);
            startThrottling();
            recoveryComplete();
        }
        if (!firstTime && size > 0) appendTable(recTable);

        firstTime = false;
    }

    @Override
    public void disconnect(Service service) {
        // With the default OnDisconnect, the tables are emptied as soon as the connection drops.
        super.disconnect(service);
        if (clearCondition == ClearCondition.OnDisconnect) {
            clear();
        }
    }


    protected void clear() {
        // Both tables are emptied under the write lock; the table objects are kept for later
        // appends.
        readWriteLock.writeLock().lock();
        try {
            if (cacheTable != null) {
                cacheTable.removeAll();
            }
            if (dataTable != null) {
                dataTable.removeAll();
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public void recoveryComplete() {
    }

    @Override
    public void update(Service service, String func, String table, Object updateData) {
        updateCount++;
        // Updates are converted with toTable, while recoveries use toIndexTable.
        Table recTable = service.getDataManager().toTable(updateData);
        int size = recTable.getSize();
        updateRecordCount += size;
        if (size > 0) appendTable(recTable);
        // Logs every 1000 calls at FINE, together with the running record total.
        if (updateCount % 1000 == 0 && logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "Handled " + updateCount + " updates | with " + updateRecordCount + " records");
    }
}
