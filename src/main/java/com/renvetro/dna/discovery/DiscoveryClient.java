/*
 * Finds services by sending a discovery request over a transport and turning the reply heartbeat
 * into a Service handle through ServiceFactory. getService keys every lookup as "service" or
 * "service:instance". It checks the Service cache or, in heartbeat-cache mode, the cached
 * heartbeat, and discovers only on a miss. In rediscover mode a daemon thread periodically re-runs
 * discovery for each cached heartbeat and replaces it, so later getService calls build handles
 * from fresh heartbeats. dispose stops that thread and empties both caches.
 */
package com.renvetro.dna.discovery;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.ServiceFactory;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.util.DnaProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryClient
{
  private static Logger logger = Logger
      .getLogger(DiscoveryClient.class.getName());
  /**
   * Null until a constructor picks one by id or discoverService falls back to the factory's
   * default.
   */
  protected Transport transport = null;
  protected final ServiceFactory serviceFactory;
  /**
   * Both caches use keys from createKey.
   */
  protected final Map<String, Service> serviceCache = new ConcurrentHashMap<String, Service>();
  /**
   * Entries are added only by getService when useHBCache is on, and are replaced by the refresh
   * thread.
   */
  protected final Map<String, Message> hbCache = new ConcurrentHashMap<String, Message>();
  
  protected AuthenticationManager authenticationManager = new BaseAuthenticationManager();

  protected String hostname;
  
  /**
   * When true, getService never reads serviceCache, so each call builds a new Service from the
   * cached heartbeat and so picks up refreshed ones.
   */
  protected boolean useHBCache = false;
  protected boolean rediscover = false;

  /**
   * Created only by the three-argument constructor when rediscover is true.
   */
  protected ScheduledExecutorService executor = null;
  protected boolean disposed = false;
  
 
  public DiscoveryClient() {
    this.serviceFactory = new ServiceFactory(this);
    try {
      // The local host name is sent as the Host field of every discovery request.
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException ex) {
      logger.log(Level.WARNING, "Exception while getting local host, host set to UNKNOWN", ex);
      hostname = "UNKNOWN";
    }

  }

  public DiscoveryClient(String transportID)  {
    this();
    this.transport = TransportFactory.getInstance().getTransport(transportID);
  }

  public DiscoveryClient(String transportID, boolean useHBCache, boolean rediscover) {
    this(transportID);
    this.useHBCache = useHBCache;
    this.rediscover = rediscover;
    if(useHBCache) {
       logger.info("Discovery client " + this + " will be using heartbeat cache for discovery messages.");
    }
    if(rediscover) {
       logger.info("Discovery client " + this + " will be rediscovering cached HB entries.");
       // A daemon thread, so the refresh task does not keep the JVM alive.
       executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
       });
       
       // The first pass runs one interval after construction, and each later pass runs one
       // interval after the previous pass ends, so a slow pass delays the next one instead of
       // overlapping it.
       executor.scheduleWithFixedDelay(
          new Runnable() {
            public void run() {
              try {
                for(Map.Entry<String, Message> entry: hbCache.entrySet()) {
                  String key = entry.getKey(); 
                  Message   hb = entry.getValue();
                  if(hb != null) {
                    // The key is split back into service and instance for a fresh discovery
                    // request.
                    String name     = getServiceFromKey(key);
                    String instance = getInstanceFromKey(key);
                    long start = System.currentTimeMillis();
                    Message    newHB = discoverService(name, instance);
                    long elapsed = System.currentTimeMillis() - start;
                    if(newHB != null) {
                      // Only the heartbeat is replaced; serviceCache is not touched here.
                      hbCache.put(key, newHB);
                      if(logger.isLoggable(Level.FINE)) {
                         logger.fine("Refreshed HB cache entry for key [" + key + "] in " + elapsed + "ms");
                      }
                    } else {
                      if(logger.isLoggable(Level.WARNING)) {
                        logger.warning("Received a null heartbeat while trying to discover service [" + name + "]");
                      }
                    }
                    //This will stop iteration when the time to discover the next service surpasses the value set in the configuration
                    if(elapsed > DnaProperties.DNA_HB_CACHE_REFRESH_DISCO_MAXTIME_VALUE * 1000L) {
                      if(logger.isLoggable(Level.WARNING)) {
                        logger.warning("Time to discover service [" + name + "] took [" + elapsed + 
                                       "ms], which is over the threshold, skipping the rest until next iteration.");
                      }
                      // The entry that ran long was still refreshed; the remaining ones wait for
                      // the next scheduled pass.
                      break;
                    }
                    //This will sleep for the time set in the configuration between two consecutive service refreshes
                    //IMPORTANT: This delay, times the number of iterations of the loop, should be less than the delay set for the 
                    //           rediscover thread time interval.
                    Thread.sleep(DnaProperties.DNA_HB_CACHE_REFRESH_INTRA_DELAY_VALUE * 1000L);
                  }
                }
              } catch (Exception e) {
                // shutdownNow from dispose interrupts the sleep above, which lands here and ends
                // the pass.
                logger.log(Level.WARNING,"Exception while refreshing the heartbeat cache, will wait for next iteration!", e);
              }
            } 
          },
          DnaProperties.DNA_HB_CACHE_REFRESH_INTERVAL_VALUE,
          DnaProperties.DNA_HB_CACHE_REFRESH_INTERVAL_VALUE,
          TimeUnit.SECONDS
        );
    }
       

  }


  
  public AuthenticationManager getAuthenticationManager() {
    return this.authenticationManager;
  }

  public Service getService(String service) throws Exception {
    return getService(service, null);
  }

  public Service getService(String service, boolean deferredServiceProxy) throws Exception {
    return getService(service, null, deferredServiceProxy);
  }

  public Service getService(String service, String instance) throws Exception {
    return getService(service, instance, false);
  }

  /**
   * Looks in the chosen cache first and discovers only on a miss. A handle is cached only when
   * createService returns one, so a failed lookup is retried on the next call.
   */
  public Service getService(String service, String instance, boolean deferredServiceProxy)
      throws Exception
  {
    final String key = createKey(service, instance);
    Service svc = null;
    if(!useHBCache) {
      svc = this.serviceCache.get(key);
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("Acquired service handle from service cache for key [" + key + "], service " + svc);
      }
    }
    if (null == svc) {
      Message hb = null;
      if(useHBCache) {
        hb = hbCache.get(key);
        if (hb != null) {
          if(logger.isLoggable(Level.FINE))
          {
            logger.fine("Using hb message from hb cache for key [" + key + "], message: " + hb);
          }
        } else {
          if(logger.isLoggable(Level.FINE))
          {
            logger.fine("HB message for key [" + key + "] not found in hb cache, service will be discovered.");
          }
        }
      }  
        if(hb == null) {
        // discoverService returns null when nothing matching answers, and that null is still
        // passed to createService.
        hb = discoverService(service, instance);
        }

      svc = createService(hb, service, instance, deferredServiceProxy);
      // do not cache invalid references
      if (null != svc)
      {
        this.serviceCache.put(key, svc);
        if(useHBCache) {
          // Caching the heartbeat lets later calls skip discovery and lets the refresh thread find
          // this key.
          hbCache.put(key, hb);
        }
      }
    }

    return svc;
  }

  public Service getServiceWithWait(String service, long timeout, long retryInterval)
      throws Exception
  {
    return getServiceWithWait(service, null, timeout, retryInterval);
  }

  /**
   * Retries getService until it returns a handle or the deadline passes, and returns null on
   * timeout. Example: timeout 5000 and retryInterval 2000 try at about 0, 2000 and 4000 ms, sleep
   * the remaining 1000 ms, then try once more.
   */
  public Service getServiceWithWait(String service, String instance, long timeout,
                                    long retryInterval) throws Exception
  {
    Service result = null;
    long now = System.currentTimeMillis();
    long deadline = timeout + now;
    while (true)
    {
      result = getService(service, instance, false);
      now = System.currentTimeMillis();
      if ((null != result) || (now > deadline))
        break;
      // The time left is never negative here, because the loop has already broken once now passes
      // the deadline; retryInterval must not be negative, as Thread.sleep rejects that.
      long sleepFor = Math.min(retryInterval, (deadline - now));
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "Sleeping for " + sleepFor + "ms");
      Thread.sleep(sleepFor);
    }
    return result;
  }

  private String createKey(String service, String instance) {
    // Null and empty instances both map to the bare service; ("pricer", "a") gives "pricer:a".
    return (null == instance) || (0 == instance.length()) ? service : service + ":"
        + instance;
  }
  
  private String getServiceFromKey(String key) {
    return key.split(":")[0];
  }

  private String getInstanceFromKey(String key) {
    String[] arr = key.split(":");
    // Example: "pricer:a" gives "a", "pricer" gives null, and a key with more than one colon also
    // gives null.
    return (arr.length == 2) ? arr[1] : null;
  }

  /**
   * A service with no instance may reconnect to any instance after retrying the same one, while a
   * named instance is pinned to it.
   */
  public Service createService(Message hb, String service, String instance, boolean deferredServiceProxy)
  {
    Service svc = serviceFactory.getService(hb, service, instance, deferredServiceProxy);
    if (null != svc)
    {
      if ((instance == null) || (instance.length() == 0))
        svc.setReconnectStrategy(Service.ReconnectStrategy.SameInstanceThenAnyInstance);
      else
        svc.setReconnectStrategy(Service.ReconnectStrategy.SameInstanceAlways);
    } 

    if (logger.isLoggable(Level.INFO)) {
      logger.info("Created service: " + svc);
    }

    return svc;
  }

  public Message discoverService(Service svc) {
    return discoverService(svc.getName(), svc.getInstance());
  }

  public Message discoverService(String service, String instance)
  {
    // The default transport is fetched lazily and kept for later calls.
    if (null == transport) {
      transport = TransportFactory.getInstance().getDefaultTransport();
    }

    if (null == transport) {
      throw new RuntimeException("No transport is available for Discovery!");
    }
    Message message = transport.newMessage();

    message.add("Service", service); //service

    if ((null != instance) && (instance.length() > 0))
      message.add("Instance", instance);

    message.add("Host", this.hostname);

    message.add("User", System.getProperty("user.name"));

    // The gs topic is built from the transport's ENV property; getTopicName throws
    // IllegalArgumentException when ENV is unset.
    String env = transport.getProperty("ENV", null);
    String gsTopic = getTopicName(env, "gs");
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "Discovery message: " + message);
    }
    Message heartbeat = transport.sendRequest(gsTopic, message, DnaProperties.DISCOVERY_TIMEOUT_VALUE);

    // A reply is accepted only if its Service field equals the requested name; the Instance field
    // is not compared.
    if ((null == heartbeat) || (!service.equals(heartbeat.get("Service"))))
    {
      heartbeat = null;
      if (logger.isLoggable(Level.WARNING))
        logger.log(Level.WARNING, "Could not discover service " + service);
    }
    else
    {
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "Discovered service " + heartbeat);    
    }

    return heartbeat;
  }

  /**
   * Joins env and type into a dotted topic ending in ".<env>.discovery.<type>"; Heartbeater
   * publishes on type hb, and discovery requests go to type gs.
   */
  public static String getTopicName(String env, String type)
  {
    if ((null == env) || (null == type)) {
      throw new IllegalArgumentException("Cannot create a topic for null environment or type!");
    }
    return "citi.dna." + 
            env + 
            ".discovery." + 
            type;
  }

  public void clearHBCache() {
    // Clearing also leaves the refresh thread nothing to rediscover until getService fills it
    // again.
    this.hbCache.clear();
  }

  public void clearServiceCache() {
    this.serviceCache.clear();
  }
  
  public void dispose() {
    if(disposed) return;
    disposed = true;
    
    try {
      if(this.executor != null) {
        // shutdownNow interrupts a refresh pass in progress, which its catch block logs.
        this.executor.shutdownNow();
        this.executor = null;
      }
      
      this.hbCache.clear();
      this.serviceCache.clear();
    } catch(Exception e) {
      
    }
  }
}
