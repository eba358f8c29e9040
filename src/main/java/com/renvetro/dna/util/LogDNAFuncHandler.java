/*
 * Keeps the latest log records in a bounded in-memory queue and serves them as a table through a
 * service function named getLog. As a logging Handler, publish stores each loggable record and
 * drops the oldest when the queue is full. As a FunctionHandler, function snapshots the queue and
 * returns the newest records with level, time and formatted text. registerWithService finds an
 * installed instance among logger handlers and registers it with a Service.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.server.FunctionHandler;
import com.renvetro.dna.server.Service;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogDNAFuncHandler extends Handler implements FunctionHandler {
      
      private ArrayBlockingQueue<LogRecord> records;
      
      /**
       * Settings come from LogManager properties named after the class: .max gives the queue
       * capacity (default 1000), .level the level (default ALL) and .formatter a class name; a
       * missing or unloadable formatter falls back to DnaLogFormatter.
       */
      public LogDNAFuncHandler() {            
            String cname = getClass().getName();
            LogManager manager = LogManager.getLogManager();
            
            String maxString = manager.getProperty(cname+".max");            
            int num = Integer.parseInt(maxString==null?"1000":maxString);
            records = new ArrayBlockingQueue<LogRecord>(num);
            
            String levelString = manager.getProperty(cname+".level");
            setLevel(Level.parse(levelString==null?"ALL":levelString));
            
            String formatClass = manager.getProperty(cname+".formatter");
            try {
                  @SuppressWarnings("unchecked")
                  Class<Formatter> formatClazz = (Class<Formatter>)getClass().getClassLoader().loadClass(formatClass);
                  setFormatter(formatClazz.newInstance());
            } catch (Exception ex) {
                  setFormatter(new DnaLogFormatter());
            }
      }
      
      @Override
      public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                  return;
            }
            try {
                  // Making room and adding are two steps; if another thread fills the queue in
                  // between, add throws and the catch drops this record rather than failing the
                  // logging call.
                  if (records.remainingCapacity() <= 0) {
                        records.remove();
                  }
                  records.add(record);
            } catch (Exception ex) {
                  /*just swallow :)*/;
            }            
      }

      @Override
      public void flush() {}
      
      @Override
      public void close() throws SecurityException {}

      @Override
      public Object function(Service service, String function, Object[] args, boolean resultExpected) throws Exception {
            // One snapshot gives both the records and their count, as publish may run meanwhile.
            LogRecord[] recs = records.toArray(new LogRecord[0]);
            int total = recs.length;
            int num = total;
            // An Integer first argument caps the count; zero or a negative value skips the loop
            // and yields an empty table, and any other argument type is ignored.
            if (args.length > 0 && (args[0] instanceof Integer)) {
                  num = Math.min(num, ((Integer)args[0]).intValue());
            }
            BaseTable t = new BaseTable();
            t.addColumn("level", new String[]{});
            t.addColumn("time", new Date[]{});
            t.addColumn("msg", new Object[]{});
            for (int i = 0; i < num; ++i) {
                  // The newest records sit at the end of the snapshot; with total 10 and num 3
                  // this reads indexes 7, 8 and 9, oldest first.
                  LogRecord r = recs[total - num + i];
                  int row = t.appendNewRow();
                  t.set(0, row, r.getLevel().getName());
                  t.set(1, row, new Date(r.getMillis()));
                  t.set(2, row, getFormatter().format(r).toCharArray());
            }
            t.commit();
            return t;
      }

      @Override
      public String getName() {
            return "getLog";
      }

      @Override
      public String getDescription() {
            return "returns last log statements";
      }

      @Override
      public String getSignature() {
            return "getLog[num_msgs];//num_msgs is optional";
      }
      
      /**
       * Starts from an anonymous logger, whose parent is the root logger, so a handler installed
       * on the root logger is found.
       */
      public static boolean registerWithService(Service s) {
            return registerWithService(s, Logger.getAnonymousLogger());
      }
      
      /**
       * Registers the first FunctionHandler among this logger's handlers and returns true;
       * otherwise tries each ancestor in turn, returning false when none has one.
       */
      private static boolean registerWithService(Service s, Logger log) {
            for (Handler h : log.getHandlers()) {
                  if (h instanceof FunctionHandler) {
                        s.registerFunction((FunctionHandler)h);
                        return true;
                  }
            }
            if (log.getParent() != null) {
                  if (registerWithService(s, log.getParent())) {
                        return true;
                  }
            }
            return false;
      }
}
