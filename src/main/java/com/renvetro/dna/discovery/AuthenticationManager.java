/*
 * Stores and looks up credentials per service, optionally narrowed to one instance, accepting
 * either a Credentials object or a user id and password pair.
 */
package com.renvetro.dna.discovery;

public interface AuthenticationManager {

  public void registerCredentials(String service, Credentials cred);

  public void registerCredentials(String service, String userid, String password);

  public void registerCredentials(String service, String instance, Credentials cred);

  public void registerCredentials(String service, String instance, String userid, String password);

  public Credentials getCredentials(String service);

  public Credentials getCredentials(String service, String instance);
}
