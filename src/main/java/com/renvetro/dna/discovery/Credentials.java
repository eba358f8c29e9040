/*
 * Exposes the user id and password of one registered credential.
 */
package com.renvetro.dna.discovery;

public interface Credentials {

  public String getUserId();

  public String getPassword();

}
