/*
 * Runs as a standalone process that repeatedly checks whether listed services accept a connection
 * and run a query, and reports the results through heartbeats and a shared table. main reads the
 * command-line arguments and builds one ServiceDescriptor per properties file. It starts each
 * descriptor's Heartbeater and exposes a table of the descriptors as context entry "sd" of a
 * started Service. It then loops until the shutdown time, checking each descriptor that is due.
 * After each check it updates the Heartbeater's active flag when the result changes, and writes
 * last_checked and active into the table under the table's write lock. The static list sl and the
 * static loop interval are set during startup and read by the loop.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.client.ServiceFactory;
import com.renvetro.dna.comm.SimpleMessage;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.discovery.Heartbeater;
import com.renvetro.dna.server.Service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JDBCHeartBeater {
      
      public static Logger log = Logger.getLogger(JDBCHeartBeater.class.getName());      
      
      /**
       * Holds one checked service as read from its properties file: its identity and address, the
       * query to run, optional credentials, a per-service check interval, and the Heartbeater and
       * SimpleMessage that carry its properties; being an inner class, main creates it through an
       * instance.
       */
      class ServiceDescriptor {
            /**
             * Keys every properties file must contain; the constructor rejects a file lacking any
             * of them, while user, pwd and interval are optional.
             */
            private final String[] RequiredProps = {"Service", "Instance", "Type", "Host", "Port", "Query"};
            public String service;
            public String instance;
            public String type;
            public String host;
            public int port;
            /**
             * Gathers every property except user, pwd, Query and interval; main passes it to
             * ServiceFactory.getService when looking up the service to check.
             */
            public SimpleMessage msg = new SimpleMessage();
            public String query = "1 == 1";
            public Heartbeater hb;
            public String user;
            public String pwd;
            /**
             * Null until the first check, which makes the service due on the first loop pass; each
             * check sets it before connecting, so it marks when the check began.
             */
            public Timestamp lastChecked;
            /**
             * Milliseconds between checks, from the optional interval property; 0, the default,
             * means every loop pass, and a negative value means the service is checked only once,
             * since the elapsed test needs a positive interval.
             */
            public long interval;
            
            /**
             * The file is loaded and validated before anything else is built, so a missing key
             * throws RuntimeException before a Heartbeater exists; a non-numeric Port or interval
             * throws NumberFormatException, which main treats like any other startup failure.
             */
            public ServiceDescriptor(String file, String transport) throws Exception {
                  Properties p = JDBCHeartBeater.loadProperties(file);
                  if (!p.keySet().containsAll(Arrays.asList(RequiredProps))) {
                        throw new RuntimeException("Missing one of required props from file [" + file + "]\n" +
                                    "required props: [" + Arrays.toString(RequiredProps) + "]");
                  }
                  // main sets up transports through ConfigManager before building any descriptor,
                  // so the transport can be looked up here.
                  hb = new Heartbeater(TransportFactory.getInstance().getTransport(transport), DnaProperties.HEARTBEAT_INTERVAL_VALUE);
                  for (Map.Entry<Object, Object> pe : p.entrySet()) {
                        Object v = pe.getValue();
                        // Port is replaced in v by its Integer value, so msg and hb receive a
                        // number; every other value is passed on as the loaded string.
                        if ("Port".equals(pe.getKey())) {
                              v = port = Integer.parseInt((String)v);
                        }
                        // Credentials, the query and interval stay in fields only and are never
                        // added to msg or hb.
                        if ("user".equals(pe.getKey())) {
                              user = pe.getValue().toString();
                        } else if ("pwd".equals(pe.getKey())) {
                              pwd = pe.getValue().toString();
                        } else if ("Query".equals(pe.getKey())) {
                              query = pe.getValue().toString();
                        } else if ("interval".equals(pe.getKey())) {
                              interval = Long.parseLong((String)v);
                        } else {                              
                              if ("Service".equals(pe.getKey())) {
                                    service = pe.getValue().toString();
                              }
                              if ("Instance".equals(pe.getKey())) {
                                    instance = pe.getValue().toString();
                              }
                              if ("Type".equals(pe.getKey())) {
                                    type = pe.getValue().toString();
                              }
                              if ("Host".equals(pe.getKey())) {
                                    host = pe.getValue().toString();
                              }
                              // Every remaining key, required or extra, goes into both msg and hb,
                              // so extra keys in a file also become heartbeat properties.
                              msg.add(pe.getKey().toString(), v);
                              hb.addProperty(pe.getKey().toString(), v);
                        }
                  }
            }
      }
      
      /**
       * Filled by main at startup, one descriptor per properties file in the order given, then
       * read by the check loop.
       */
      private static ArrayList<ServiceDescriptor> sl;
      /**
       * Milliseconds the check loop sleeps between passes; the optional seventh argument replaces
       * it.
       */
      private static long interval = 60000;
      /**
       * Parses the shutdown-time argument: four-digit year, month and day, a literal T, then hour
       * and minute.
       */
      private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm");  
      
      /**
       * Arguments: service and instance name this process's own Service, env selects transports,
       * transport names the transport used for discovery, heartbeats and the Service, then come
       * the shutdown time, a comma-separated list of properties files and an optional loop
       * interval in milliseconds.
       */
      public static void main(String...args) {
            // Fewer than six arguments logs usage and exits with -1; arguments after the seventh
            // are ignored.
            if (args.length < 6) {
                  usage();
                  System.exit(-1);
            }
            String service = args[0];
            String instance = args[1];
            String env = args[2];
            String transport = args[3];
            Date shutdownTime = null;           
            DiscoveryClient disco = null;
            JDBCHeartBeater inst = new JDBCHeartBeater();
            try {
                  // An unparseable time throws ParseException, which the catch below turns into a
                  // logged failure and an exit.
                  shutdownTime = sdf.parse(args[4]);
                  log.info("shutdown time is [" + shutdownTime + "]");
                  if (args.length > 6) {
                        interval = Long.parseLong(args[6]);
                  }                           
                  log.info("check interval is [" + interval + "]");
                  ConfigManager cm = ConfigManager.getInstance();
                  cm.loadConfig();
                  cm.initTransports(env);
                  disco = new DiscoveryClient(transport);
                  String[] servicesToInit = args[5].split(",");
                  sl = new ArrayList<ServiceDescriptor>();
                  for (String sf : servicesToInit) {
                        // Names are trimmed, so spaces after the commas are allowed; each
                        // heartbeater starts as soon as its descriptor is built, and its initial
                        // active flag goes into the table below before any check has run.
                        ServiceDescriptor sd =  inst.new ServiceDescriptor(sf.trim(), transport);
                        sd.hb.start();
                        // Credentials are registered only when both user and pwd are present;
                        // either one alone is ignored.
                        if (sd.user != null && sd.pwd != null) {
                              disco.getAuthenticationManager().registerCredentials(sd.service, sd.instance, sd.user, sd.pwd);
                        }
                        sl.add(sd);
                  }
            } catch (Exception ex) {
                  // Any startup failure, including a single bad properties file, ends the whole
                  // process.
                  log.log(Level.SEVERE, "Failed to start up", ex);
                  usage();
                  System.exit(-1);
            }
            
            Service dnaService = new Service(service, instance, new String[]{transport});
            BaseIndexTable t = new BaseIndexTable();
            
            t.addColumn("service", new String[]{});
            t.addColumn("instance", new String[]{});
            t.addColumn("host", new String[]{});
            t.addColumn("port", new int[]{});
            t.addColumn("type", new String[]{});
            t.addColumn("query", new String[]{});
            t.addColumn("active", new boolean[]{});
            t.addColumn("last_checked", new Timestamp[]{});
            // Cells are filled with col++ in the order the columns were added above, so a column
            // added or moved there must be matched here.
            for (ServiceDescriptor sd : sl) {
                  int row = t.appendNewRow();
                  int col = 0;
                  t.set(col++, row, sd.service);
                  t.set(col++, row, sd.instance);
                  t.set(col++, row, sd.host);
                  t.set(col++, row, sd.port);
                  t.set(col++, row, sd.type);
                  t.set(col++, row, sd.query);
                  t.set(col++, row, sd.hb.getActive());
                  t.set(col++, row, sd.lastChecked);
            }
            t.commit();
            // findRow with a CompositeKey of service and instance in the loop relies on this
            // primary index to locate a descriptor's row.
            t.setPrimaryIndex("service", "instance");
            // From here the table is shared with the running Service, which is why later updates
            // take the table's write lock.
            dnaService.getContext().put("sd", t);
            dnaService.start();
            ServiceFactory sf = new ServiceFactory(disco);
            
            // Runs until the shutdown time passes; a time already past skips the loop, and main
            // returns right after starting the Service.
            while(shutdownTime.getTime() - System.currentTimeMillis() > 0) {
                  for (ServiceDescriptor sd : sl) {
                        // check when never checked, no per-service interval set, or the per-service interval has elapsed
                        if (sd.lastChecked == null || sd.interval == 0 || (sd.lastChecked != null && sd.interval > 0 && (sd.lastChecked.getTime() + sd.interval) <= System.currentTimeMillis())) {
                              // A client handle is requested on each check, looked up with the
                              // descriptor's msg properties.
                              com.renvetro.dna.client.Service s = sf.getService(sd.msg, sd.service, sd.instance, false);
                              s.setReconnectStrategy(com.renvetro.dna.client.Service.ReconnectStrategy.SameInstanceAlways);
                              // Stays false unless the connection opens and the query returns
                              // without throwing.
                              boolean active = false;
                              try {                                          
                                    sd.lastChecked = new Timestamp(System.currentTimeMillis());
                                    // The timeout is 3000 while connecting and is raised to 30000
                                    // only once connected, for the query.
                                    s.setTimeout(3000);
                                    s.connect();
                                    if (s.isConnected()) {
                                          s.setTimeout(30000);
                                          s.exec(sd.query);
                                          active = true;
                                    }
                              } catch (Exception ex) {
                                    if (log.isLoggable(Level.INFO)) {
                                          log.log(Level.INFO, "failed to check service " + s, ex);
                                    }
                              } finally {
                                    // The connection is closed whether the query succeeded or
                                    // threw; close errors are ignored so they cannot alter the
                                    // result.
                                    if (s != null && s.isConnected()) {
                                          try {s.getConnection().close();} catch (Exception ignored) {}
                                    }
                              }
                              // The heartbeater and the log are touched only when the result
                              // differs from the current flag.
                              if (sd.hb.getActive() != active) {
                                    log.info("service [" + sd.service + "] inst [" + sd.instance + "] changed active flag from [" + sd.hb.getActive() + "] to [" + active + "]");
                                    sd.hb.setActive(active);
                              }
                              // Cells are updated in place under the write lock because the
                              // running Service may read the table at the same time; a row of -1
                              // means no match, and the update is skipped.
                              t.getReadWriteLock().writeLock().lock();
                              try {
                                    int row = t.findRow(new CompositeKey(sd.service, sd.instance));
                                    if (row > -1) {
                                          t.set(t.getColumnIndex("last_checked"), row, sd.lastChecked);
                                          t.set(t.getColumnIndex("active"), row, sd.hb.getActive());
                                    }
                              } finally {
                                    t.getReadWriteLock().writeLock().unlock();
                              }
                        }
                  }
                  // An interrupt only cuts the sleep short; the loop then tests the shutdown time
                  // again.
                  try {
                        Thread.sleep(interval);
                  } catch (InterruptedException ignored){}
            }      
      }
      
      
      /**
       * Reads the file through DecryptionPropSubstInputStream, given 102400 and a flag that is
       * true when FINE logging is on, and loads the result as Properties; the stream is closed on
       * success and failure, and close errors are ignored.
       */
      private static Properties loadProperties(String file) throws Exception {
            InputStream is = null;
            try {
                  is = new DecryptionPropSubstInputStream(new FileInputStream(file), 102400, log.isLoggable(Level.FINE));
                  Properties p = new Properties();
                  p.load(is);
                  return p;
            } finally {
                  if (is != null) {
                        try {is.close();} catch (IOException e) {}
                  }
            }         
      }
      
      /**
       * Logged at INFO, so the text appears only when INFO is enabled for this logger.
       */
      public static void usage() {
            log.info("usage: java -Ddnatransports.cfg=transports_file "+JDBCHeartBeater.class.getName()+
                        " service instance env transport yyyyMMddTHH:mm[shutdown_time] \"svc1.properties,svc2.properties...\" [interval]");
      }

}
