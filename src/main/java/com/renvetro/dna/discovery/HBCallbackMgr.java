/*
 * Holds one process-wide heartbeat callback in a lazily created singleton; Heartbeater reads it
 * before each send and invokes it while holding the shared lock object.
 */
package com.renvetro.dna.discovery;

public class HBCallbackMgr {

  private static HBCallbackMgr instance = null;

  public static Object lock = new Object(); 

  public static synchronized HBCallbackMgr getInstance() {
    if (instance == null) {
      instance = new HBCallbackMgr();
    }
    return instance;
  }

  private HeartbeatCallback heartbeatCallback;

  private HBCallbackMgr(){
  }


  public void setHeartbeatCallback(HeartbeatCallback heartbeatCallback){

    this.heartbeatCallback = heartbeatCallback;

  }

  public HeartbeatCallback getHeartbeatCallback() {

    return this.heartbeatCallback;

  }
}
