/*
 * Publishes this process's heartbeat as one Message built on the transport, carrying service,
 * instance, host, port, active flag, type and interval, with the setters writing straight into it.
 * run loops on a daemon thread: it refreshes memory figures, lets the registered HeartbeatCallback
 * see the message, sends it to the environment's hb topic, then sleeps for the interval. start
 * launches that thread, and stop interrupts and joins it. main registers a transport from fixed
 * properties and heartbeats a service named on the command line.
 */
package com.renvetro.dna.discovery;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.util.DnaProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Heartbeater
  implements Runnable, DnaProperties
{
  private static Logger logger = Logger.getLogger("com.renvetro.dna.discovery.Heartbeater");
  protected Transport transport = null;
  protected Message heartbeat = null;
  protected String topic = null;

  protected Thread runner = null;

  public Heartbeater()
  {
    // Uses the DnaProperties default interval, in seconds.
    this(HEARTBEAT_INTERVAL_VALUE);
  }

  public Heartbeater(double interval) {
    this(TransportFactory.getInstance().getDefaultTransport(), interval);
  }

 

  /**
   * Gets the value for the HB property
   * @param name the name of the property to retrieve
   * @return value with the specified property
   */
  public Object getHBProperty(String name) {
    return this.heartbeat.get(name);
  }

  public Heartbeater(Transport transport, double interval) {
    this.transport = transport;

    // The topic is fixed here from the transport's ENV property; getTopicName throws
    // IllegalArgumentException if ENV is missing.
    String env = transport.getProperty("ENV", null);
    topic = DiscoveryClient.getTopicName(env, "hb");

    heartbeat = transport.newMessage();

    // Defaults are written at once so the casting getters find values before any setter is called.
    setService("UNDEFINED");
    setActive(false);
    setInterval(interval);
    try {
      setHost(InetAddress.getLocalHost().getCanonicalHostName());
    } catch (UnknownHostException ex) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "Could not get local hostname.  Setting to UNKNOWN.", ex);
      }
      setHost("UNKNOWN");
    }

    setPort(0);
    setType("JAVA");
  }

  public void addProperty(String name, Object value) {
    heartbeat.add(name, value);
  }

  public String getService() {
    return (String)heartbeat.get("Service");
  }

  public void setService(String service) {
    heartbeat.add("Service", service);
  }

  public String getInstance() {
    return (String)heartbeat.get("Instance"); }

  public void setInstance(String instance)
  { heartbeat.add("Instance", instance); }


  public String getHost()
  {
    return (String)heartbeat.get("Host"); }

  public void setHost(String host) {
    heartbeat.add("Host", host);
  }

  public int getPort() {
    // Port must be stored as an Integer or this cast throws ClassCastException; the same holds for
    // Active, Interval and the String getters.
    return ((Integer)heartbeat.get("Port")).intValue(); }

  public void setPort(int port) {
    heartbeat.add("Port", Integer.valueOf(port));
  }

  public boolean getActive() {
    return ((Boolean)this.heartbeat.get("Active")).booleanValue(); }

  public void setActive(boolean active) {
    heartbeat.add("Active", Boolean.valueOf(active));
  }

  public String getType() {
    return (String)heartbeat.get("Type"); }

  public void setType(String type) {
    heartbeat.add("Type", type);
  }

  public final double getInterval() {
    return ((Double)heartbeat.get("Interval")).doubleValue(); }

  public final void setInterval(double interval) {
    heartbeat.add("Interval", Double.valueOf(interval));
  }

  public void run() {

    HeartbeatCallback callback = null;

    Runtime runtime = Runtime.getRuntime();
    while (!Thread.currentThread().isInterrupted()) {
      long memory = runtime.totalMemory();
      // MemoryUsed is allocated minus free heap, in bytes, refreshed before every send.
      heartbeat.add("MemoryUsed", memory - runtime.freeMemory());
      heartbeat.add("MemoryTotal", memory);
      heartbeat.add("MemoryMax", runtime.maxMemory());
      heartbeat.add("Topic", this.topic);
      // The callback is fetched on each pass, so one set after start takes effect on the next
      // heartbeat. It receives the same message object that is then sent, so fields it adds are
      // published.
      callback = HBCallbackMgr.getInstance().getHeartbeatCallback();
      if (callback != null)
        synchronized (HBCallbackMgr.lock) 
        {
          callback.onHeartbeat(this.heartbeat);
        }
      	
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "Publishing heartbeat: " + heartbeat.toString());
      }
      // getInterval is read again on every pass, so setInterval changes the period of a running
      // heartbeater.
      transport.send(topic, heartbeat);
      try
      {
        // The interval is in seconds, fractions included: 2.7 sleeps 2700 ms.
        Thread.sleep((long)(1000 * getInterval()));
      }
      catch (InterruptedException ex)
      {
        // restore the flag so the loop condition sees the stop request
        Thread.currentThread().interrupt();
      }
    }
  }

  public void start()
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Started heartbeater.");
    }
    // Each call starts a fresh daemon thread, which does not keep the JVM alive.
    this.runner = new Thread(this, "DNA Heartbeat Runner");
    this.runner.setDaemon(true);
    this.runner.start();
  }

  public void stop() {
    if (runner == null) {
      return;
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Sopping heartbeater.");
    }
    // Interrupting wakes the sleep in run, which restores the flag so the loop exits; join waits
    // at most one second.
    runner.interrupt();
    try
    {
      runner.join(1000L);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    runner = null;
  }

  public static void main(String[] args)
  {
    String  prop, value, env;
    if (args.length < 3) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "Usage: java com.renvetro.dna.discovery.Hearbeater service instance [prop=value ...]");
      }
      System.exit(-1);
    }

    /**
     * ENV is mandatory.
     */
    String id="TIBRV";
    String className ="com.renvetro.dna.comm.rv.TibcoRVTransport";
    String daemon="tcp:7500";
    String network=";239.193.11.79";
    String service="1179";
    env="dev1";
    Properties props =new Properties();
    props.put("id",id);
    props.put("className",className);
    props.put("daemon",daemon);
    props.put("network",network);
    props.put("service",service);
    // The constructor derives its topic from ENV, so it must be among these properties.
    props.put("ENV",env);

    // The transport is registered before new Heartbeater(), whose constructor asks the factory for
    // its default transport.
    TransportFactory.getInstance().getTransport(props);

   
    Heartbeater hb = new Heartbeater();
    hb.setService(args[0]);
    hb.setInstance(args[1]);
    int i = 2;
    while (i < args.length) {
      String arg = args[i];
      // Each extra argument needs an '='; only the text between the first and a second '=' becomes
      // the value.
      String[] values = arg.split("=");
      prop = values[0];
      value = values[1];
      // Port and Interval are parsed to Integer and Double because getPort and getInterval cast to
      // those types.
      if ("Port".equals(prop))
        hb.addProperty(prop, Integer.valueOf(value));
      else if ("Interval".equals(prop))
        hb.addProperty(prop, Double.valueOf(value));
      else {
        hb.addProperty(prop, value);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Added " + prop + "=" + value);
      }
      i++;
    }
    hb.setActive(true);

    hb.start();
    try {
      Thread.sleep(11000L);
      hb.setActive(true);

      // The heartbeat thread is a daemon, so main sleeps to keep the process publishing.
      Thread.sleep(1000000000L);
    } catch (InterruptedException e) {
      if (logger.isLoggable(Level.WARNING))
        logger.log(Level.WARNING, "Interrupted main loop", e);
    }
  }

 
}
