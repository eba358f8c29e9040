package com.renvetro.dna.server.http;

import com.renvetro.dna.client.http.HTTPConstants;

/**
 * Exactly the same as @link com.renvetro.dna.client.http.HTTPConstants
 */
public interface IConnectionHandler extends HTTPConstants {
}
