/*
 * Callback that receives a message along with the transport and topic it arrived on.
 */
package com.renvetro.dna.comm;

public interface MessageListener {
	
	public void onMessage(Transport transport, String topic, Message message);

}
