/*
 * Hook handed each heartbeat message just before Heartbeater sends it.
 */
package com.renvetro.dna.discovery;

import com.renvetro.dna.comm.Message;

public interface HeartbeatCallback {

  public void onHeartbeat(Message hb);

}
