/*
 * Keeps credentials in a map keyed by service name or by service:instance, and wraps a plain user
 * id and password in BasicCredentials. Lookups that name an instance fall back to the bare service
 * entry when no instance-specific one exists.
 */
package com.renvetro.dna.discovery;

import java.util.HashMap;
import java.util.Map;

class BaseAuthenticationManager implements AuthenticationManager {
  /**
   * Registering the same key again replaces the earlier credentials.
   */
  Map<String, Credentials> credentialsCache = new HashMap<String, Credentials>();

  protected BaseAuthenticationManager() {
  }

  @Override
  public void registerCredentials(String service, Credentials cred) {
    credentialsCache.put(service, cred);
  }

  @Override
  public void registerCredentials(String service, String userid, String password) {
    credentialsCache.put(service, new BasicCredentials(userid, password));
  }

  @Override
  public void registerCredentials(String service, String instance, Credentials cred) {
    registerCredentials(generateServiceId(service, instance), cred);
  }

  @Override
  public void registerCredentials(String service, String instance, String userid, String password) {
    registerCredentials(generateServiceId(service, instance), new BasicCredentials(userid, password));
  }

  @Override
  public Credentials getCredentials(String service) {
    return credentialsCache.get(service);
  }

  @Override
  public Credentials getCredentials(String service, String instance) {
    // Example: with only "db" registered, getCredentials("db", "east") misses "db:east" and
    // returns the "db" credentials; null means neither key is present.
    Credentials cred = getCredentials(generateServiceId(service, instance));
    if (null == cred) {
      cred = getCredentials(service);
    }
    return cred;
  }

  private String generateServiceId(String service, String instance) {
    // A null or empty instance gives the bare service name, the same key form
    // DiscoveryClient.createKey builds for its caches.
    return (null == instance) || (0 == instance.length()) ? service : service + ":" + instance;
  }

  protected class BasicCredentials implements Credentials {
    protected String userId;
    protected String password;

    protected BasicCredentials(String userid, String password) {
      this.userId = userid;
      this.password = password;
    }

    public final String getUserId() {
      return userId;
    }

    public final String getPassword() {
      return password;
    }
  }
}
