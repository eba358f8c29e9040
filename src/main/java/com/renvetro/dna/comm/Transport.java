package com.renvetro.dna.comm;

import java.util.Properties;

/**
 * Abstract basis for target transports, such as Rendezvous, EMS, and TCP
 * 
 */
public interface Transport {

	/**
	 * ID is the properties key for the transport's id, which TransportFactory caches under.
	 * CLASSNAME is the key for the class it instantiates.
	 */
	final static String ID = "id";
	public final static String CLASSNAME = "className";

	/**
	 * TransportFactory calls this right after construction, before caching the transport.
	 */
	public void initialize(Properties props) throws Exception;

	public Message newMessage();

	/**
	 * Sends the given message to the given topic
	 * 
	 * @param topic
	 *          The topic to send to
	 * @param msg
	 *          The message
	 */
	public boolean send(String topic, Message msg);

	/**
	 * Sends a message and waits for a reply
	 * 
	 * @param topic
	 *          The topic to send to
	 * @param msg
	 *          The message
	 * @param timeout
	 *          Timeout
	 */
	public Message sendRequest(String topic, Message msg, float timeout);

	/**
	 * Sends a reply to the given message. If the transport does not know how to
	 * send the reponse, it will return false.
	 * 
	 * @param response
	 *          The response to send
	 * @param request
	 *          The request to reply to
	 * @return True if the response has been sent, false otherwise
	 */
	public boolean sendReply(Message response, Message request);

	public void addListener(String subject, MessageListener listener);

	/**
	 * Returns defaultValue when no source defines the key.
	 */
	public String getProperty(String key, String defaultValue);

}
