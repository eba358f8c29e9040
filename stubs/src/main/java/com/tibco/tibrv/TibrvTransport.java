// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvTransport: sending, request/reply through inboxes and
// listening, all on one connection to an Apache ActiveMQ broker, where a subject is a topic of the same name
// (RV wildcards '*' and '>' mean the same in ActiveMQ topic names).
package com.tibco.tibrv;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.thread.TaskRunnerFactory;

public abstract class TibrvTransport {
	private static final Logger logger = Logger.getLogger(TibrvTransport.class.getName());
	/** JMS type that marks messages written by this stand-in; other messages on a topic are ignored. */
	private static final String JMS_TYPE = "TibrvMsg";

	private final Connection connection;
	private final Session sendSession;
	private final MessageProducer producer;
	private final String inboxPrefix = "_INBOX." + UUID.randomUUID().toString().replace("-", "") + ".";
	private final AtomicLong inboxCount = new AtomicLong();

	TibrvTransport(String brokerUrl) throws TibrvException {
		Tibrv.checkOpen();
		Connection c = null;
		try {
			// daemon threads, so a program ends when its own threads do, as with the native library
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl + "?daemon=true");
			factory.setSessionTaskRunner(new TaskRunnerFactory("ActiveMQ Session Task", Thread.NORM_PRIORITY, true, 1000, false));
			c = factory.createConnection();
			c.setExceptionListener(e -> logger.log(Level.WARNING, "Connection to " + brokerUrl + " failed", e));
			sendSession = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			producer = sendSession.createProducer(null);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			c.start();
			connection = c;
		} catch (JMSException e) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (JMSException ignore) {
			}
			throw new TibrvException("Cannot reach the daemon at " + brokerUrl, e);
		}
	}

	public void send(TibrvMsg msg) throws TibrvException {
		send(msg, msg.sendSubject, msg.replySubject);
	}

	private void send(TibrvMsg msg, String subject, String replySubject) throws TibrvException {
		if (subject == null) {
			throw new TibrvException("Message has no send subject");
		}
		try {
			synchronized (sendSession) {
				producer.send(sendSession.createTopic(subject), toJms(sendSession, msg, replySubject));
			}
		} catch (JMSException e) {
			throw new TibrvException("Send to " + subject + " failed", e);
		}
	}

	/**
	 * Sends msg with a fresh inbox as its reply subject and waits up to timeout seconds (negative: forever)
	 * for the first message on that inbox.
	 * @return the reply, or null when none arrived in time
	 */
	public TibrvMsg sendRequest(TibrvMsg msg, double timeout) throws TibrvException {
		String inbox = createInbox();
		Session session = null;
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// subscribe before sending so a fast reply is not missed
			MessageConsumer consumer = session.createConsumer(session.createTopic(inbox));
			send(msg, msg.sendSubject, inbox);
			long deadline = System.currentTimeMillis() + (long) (timeout * 1000);
			while (true) {
				long left = deadline - System.currentTimeMillis();
				Message reply = timeout < 0 ? consumer.receive() : left > 0 ? consumer.receive(left) : null;
				if (reply == null) {
					return null;
				}
				TibrvMsg result = fromJms(reply);
				if (result != null) {
					return result;
				}
			}
		} catch (JMSException e) {
			throw new TibrvException("Request to " + msg.sendSubject + " failed", e);
		} finally {
			closeQuietly(session);
		}
	}

	/** Sends reply to the reply subject (inbox) of request. */
	public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
		if (request.replySubject == null) {
			throw new TibrvException("Request has no reply subject");
		}
		send(reply, request.replySubject, null);
	}

	/** @return a subject unique to this transport, for point-to-point replies */
	private String createInbox() {
		return inboxPrefix + inboxCount.incrementAndGet();
	}

	Session subscribe(String subject, TibrvListener listener, TibrvQueue queue) throws TibrvException {
		Session session = null;
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createConsumer(session.createTopic(subject)).setMessageListener(m -> {
				try {
					TibrvMsg msg = fromJms(m);
					if (msg != null) {
						queue.post(listener, msg);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Dropped an undecodable message on " + subject, e);
				}
			});
			return session;
		} catch (JMSException e) {
			closeQuietly(session);
			throw new TibrvException("Cannot listen on " + subject, e);
		}
	}

	private static Message toJms(Session session, TibrvMsg msg, String replySubject) throws JMSException, TibrvException {
		BytesMessage m = session.createBytesMessage();
		m.setJMSType(JMS_TYPE);
		m.writeBytes(msg.toBytes());
		if (replySubject != null) {
			m.setJMSReplyTo(session.createTopic(replySubject));
		}
		return m;
	}

	/** @return the decoded message, or null for a message not written by this stand-in */
	private static TibrvMsg fromJms(Message m) throws JMSException, TibrvException {
		if (!(m instanceof BytesMessage) || !JMS_TYPE.equals(m.getJMSType())) {
			return null;
		}
		BytesMessage bytes = (BytesMessage) m;
		byte[] data = new byte[(int) bytes.getBodyLength()];
		bytes.readBytes(data);
		TibrvMsg msg = TibrvMsg.fromBytes(data);
		msg.sendSubject = ((Topic) m.getJMSDestination()).getTopicName();
		if (m.getJMSReplyTo() instanceof Topic) {
			msg.replySubject = ((Topic) m.getJMSReplyTo()).getTopicName();
		}
		return msg;
	}

	/**
	 * RV subjects are dot-separated non-empty elements; '*' (one element) and '>' (the rest, last only) are
	 * wildcards, allowed only when listening.
	 */
	static void checkSubject(String subject, boolean wildcards) throws TibrvException {
		if (subject == null || subject.isEmpty()) {
			throw new TibrvException("Empty subject");
		}
		String[] elements = subject.split("\\.", -1);
		for (int i = 0; i < elements.length; i++) {
			String e = elements[i];
			boolean wild = e.equals("*") || (e.equals(">") && i == elements.length - 1);
			if (e.isEmpty() || (wild && !wildcards) || (!wild && (e.contains("*") || e.contains(">")))) {
				throw new TibrvException("Invalid subject: " + subject);
			}
		}
	}

	static void closeQuietly(Session session) {
		try {
			if (session != null) {
				session.close();
			}
		} catch (JMSException e) {
			logger.log(Level.FINE, "Error closing session", e);
		}
	}
}
