/*
 * Connects the program's transport interface to a Tibco EMS topic server found through JNDI.
 * initialize reads the connection settings, looks up and tunes the connection factory, calls
 * connect, then starts a daemon thread that runs run() to read replies from a temporary topic.
 * connect rebuilds the connection, both sessions, the reply topic, its consumer and the shared
 * producer, then re-subscribes every recorded listener; it acts only while shouldConnect is set,
 * which onException and failed connects set again. sendRequest and run share rrWaitLock,
 * replyMsgId and replyMessage: the requester records the sent message id and waits, and the reply
 * thread hands over the reply whose correlation id matches. initialize must run before any other
 * method, because factory, sessions and producer stay null until then.
 */
package com.renvetro.dna.comm.ems;

import com.renvetro.dna.comm.BaseTransport;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The connection reports its failures to this object as an ExceptionListener, and run() is the
 * body of the reply consumer thread.
 */
public class TibcoEMSTransport extends BaseTransport implements ExceptionListener, Runnable {

    private static Logger logger = Logger.getLogger(TibcoEMSTransport.class.getName());
    /**
     * Tibco EMS Topic connection
     */
    protected TopicConnectionFactory factory = null;
    protected TopicConnection connection = null;
    protected TopicSession session = null;
    /**
     * Created on rrSession with no default destination, so each send names its own topic; it is
     * rebuilt on every reconnect.
     */
    protected MessageProducer producer = null; // used for all sends
    /**
     * Request/Reply extras
     */
    protected TopicSession rrSession = null;
    protected TemporaryTopic rrTopic = null;
    protected MessageConsumer rrConsumer = null;
    protected Thread rrConsumerThread = null;
    /**
     * Written by run() while holding rrWaitLock, then read and cleared by sendRequest after its
     * wait ends.
     */
    protected MapMessage replyMessage; // the reply message - received in run()
    protected MapMessage oldReplyMessage = null;
    protected Object rrWaitLock = new Object(); // lock on which to wait for a reply
    // message
    protected String replyMsgId = null;
    /**
     * Misc
     */
    protected HashMap<String, Topic> topicMap = new HashMap<String, Topic>();
    /**
     * Used once to look up the connection factory and again by getDestination for each topic name
     * that is not cached yet.
     */
    protected InitialContext jndiContext;
    // True if the connection should be (re)established on the next operation
    private volatile boolean shouldConnect = true;
    private String username;
    private String password;
    private String protocol;
    /**
     * Integer.MIN_VALUE in these six fields means the property was absent, and the matching
     * factory setter is skipped.
     */
    private int reconnAttemptCount;
    private int reconnAttemptDelay;
    private int reconnAttemptTimeout;
    private int connAttemptCount;
    private int connAttemptDelay;
    private int connAttemptTimeout;
    /**
     * Each entry is a pair of {topic name, MessageListener}. connect replays the entries so
     * subscriptions survive a reconnect.
     */
    private ArrayList<Object[]> listenerList = new ArrayList<Object[]>();

    public TibcoEMSTransport() {
        TibcoEMSInitializer.init();
    }

    /**
     * Order matters: settings, JNDI context, factory tuning, connect, reply topic check, and only
     * then the reply thread, which needs rrConsumer to exist.
     */
    @Override
    public void initialize(Properties props) throws Exception {
        super.initialize(props);
        String provider = (String) props.get("provider");
        String connectionFactory = (String) props.get("connectionFactory");
        username = (String) props.get("username");
        password = (String) props.get("password");
        protocol = (String) props.get("protocol");
        // A value that is present but not a number throws NumberFormatException out of initialize.
        // An explicit value of Integer.MIN_VALUE cannot be told apart from an absent one.
        reconnAttemptCount = props.getProperty("reconnAttemptCount") != null ? Integer.parseInt((String) props
                .get("reconnAttemptCount")) : Integer.MIN_VALUE;
        reconnAttemptDelay = props.getProperty("reconnAttemptDelay") != null ? Integer.parseInt((String) props
                .get("reconnAttemptDelay")) : Integer.MIN_VALUE;
        reconnAttemptTimeout = props.getProperty("reconnAttemptTimeout") != null ? Integer.parseInt((String) props
                .get("reconnAttemptTimeout")) : Integer.MIN_VALUE;
        connAttemptCount = props.getProperty("connAttemptCount") != null ? Integer.parseInt((String) props
                .get("connAttemptCount")) : Integer.MIN_VALUE;
        connAttemptDelay = props.getProperty("connAttemptDelay") != null ? Integer.parseInt((String) props
                .get("connAttemptDelay")) : Integer.MIN_VALUE;
        connAttemptTimeout = props.getProperty("connAttemptTimeout") != null ? Integer.parseInt((String) props
                .get("connAttemptTimeout")) : Integer.MIN_VALUE;
        /**
         * Setup the jndi context and the context factory.
         */
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
        env.put(Context.PROVIDER_URL, provider);
        env.put(Context.SECURITY_PRINCIPAL, username);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.URL_PKG_PREFIXES, "com.tibco.tibjms.naming");
        // The comparison is case-sensitive, so "SSL" leaves the naming connection on its default
        // protocol.
        if (protocol != null && protocol.equals("ssl")) {
            env.put("com.tibco.tibjms.naming.security_protocol", "ssl");
        }
        jndiContext = new InitialContext(env);
        /**
         * Lookup and initialize the connection factory.
         */
        factory = (TopicConnectionFactory) jndiContext.lookup(connectionFactory);
        // The tuning values are applied only when at least one is set and the looked-up factory is
        // a TibjmsConnectionFactory; for any other factory they are ignored without a warning.
        if ((reconnAttemptCount != Integer.MIN_VALUE || reconnAttemptDelay != Integer.MIN_VALUE
                || reconnAttemptTimeout != Integer.MIN_VALUE || connAttemptCount != Integer.MIN_VALUE
                || connAttemptDelay != Integer.MIN_VALUE || connAttemptTimeout != Integer.MIN_VALUE)
                && factory instanceof TibjmsConnectionFactory) {
            TibjmsConnectionFactory jmsFactory = (TibjmsConnectionFactory) factory;
            if (reconnAttemptCount != Integer.MIN_VALUE) {
                jmsFactory.setReconnAttemptCount(reconnAttemptCount);
            }
            if (reconnAttemptDelay != Integer.MIN_VALUE) {
                jmsFactory.setReconnAttemptDelay(reconnAttemptDelay);
            }
            if (reconnAttemptTimeout != Integer.MIN_VALUE) {
                jmsFactory.setReconnAttemptTimeout(reconnAttemptTimeout);
            }
            if (connAttemptCount != Integer.MIN_VALUE) {
                jmsFactory.setConnAttemptCount(connAttemptCount);
            }
            if (connAttemptDelay != Integer.MIN_VALUE) {
                jmsFactory.setConnAttemptDelay(connAttemptDelay);
            }
            if (connAttemptTimeout != Integer.MIN_VALUE) {
                jmsFactory.setConnAttemptTimeout(connAttemptTimeout);
            }
        }
        // shouldConnect starts as true, so this first call always tries to build the connection.
        connect();
        // connect() logs and drops its error; without a reply topic the transport cannot work.
        if (null == rrTopic) {
            throw new JMSException("Could not connect to " + provider);
        }
        // Marked as a daemon thread, so its endless loop does not keep the JVM running on its own.
        rrConsumerThread = new Thread(this, "Reply Consumer Listener for " + rrTopic.getTopicName());
        rrConsumerThread.setDaemon(true);
        rrConsumerThread.start();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Created a new TibcoEMS transport with id " + props.getProperty("id"));
        }
    }

    // If an exception occurs on the connection, flag it for reconnection.
    // The reconnect happens on the next operation that calls connect().
    public void onException(JMSException exception) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING,
                    "Tibco EMS Exception handler invoked with error code [" + exception.getErrorCode() + "]", exception);
        }
        // The flag is volatile because this callback runs on a provider thread without this
        // object's lock, and the write must be seen by the next connect.
        shouldConnect = true;
    }

    /**
     * Attempt to connect to the Tibco EMS server. Only actually connect if
     * shouldConnect is set.
     */
    protected synchronized void connect() throws JMSException {
        if (shouldConnect) {
            try {
                // Cleared before the rebuild so that an onException fired during the rebuild sets
                // it again, and the following operation reconnects once more.
                shouldConnect = false;
                try {
                    // Close errors on the old objects are swallowed so that a broken connection
                    // cannot stop a new one from being made.
                    if (session != null) {
                        session.close();
                    }
                } catch (Exception ignore) {

                }
                try {
                    if (rrSession != null) {
                        rrSession.close();
                    }
                } catch (Exception ignore) {

                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ignore) {

                }
                connection = factory.createTopicConnection(username, password);
                connection.setExceptionListener(this);
                // These calls are static on Tibjms, so they set library behaviour rather than a
                // property of this connection.
                Tibjms.setExceptionOnFTSwitch(true);
                Tibjms.setAllowCloseInCallback(true);
                /**
                 * Create two sessions. Session = normal sends and subscriptions rrSession =
                 * reply-to-request
                 */
                session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                rrSession = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                // A new temporary topic is made on each connect, so a reply sent to the old topic
                // never reaches the new rrConsumer, and a request pending across a reconnect times
                // out.
                rrTopic = rrSession.createTemporaryTopic();
                rrConsumer = rrSession.createConsumer(rrTopic);
                producer = rrSession.createProducer(null);
                producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Created reply consumer with topic: " + rrTopic.getTopicName());
                }
                // reset all handlers
                ArrayList<Object[]> tempList = new ArrayList<Object[]>(listenerList);
                listenerList.clear();
                for (Iterator<Object[]> it = tempList.iterator(); it.hasNext(); ) {
                    Object[] subscription = it.next();
                    int count = listenerList.size();
                    addListener((String) subscription[0], (MessageListener) subscription[1]);
                    // One that cannot be re-created stays listed, so the next reconnect tries again.
                    if (listenerList.size() == count) {
                        listenerList.add(subscription);
                    }
                }
                // Delivery starts only after all subscriptions are re-attached.
                connection.start();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Tibco EMS Connection started.");
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Exception reconnecting the session", e);
                }
                // keep the flag set so the next call retries
                shouldConnect = true;
            }
        }
    }

    /**
     * Retrieve a Destination object for the given topic. Lookup the Destination
     * using JNDI if necessary.
     */
    protected Topic getDestination(String topic) {
        // Cached topics are kept for the life of the transport, including across reconnects. A
        // failed lookup returns null without caching, so the next call looks it up again.
        Topic dest = topicMap.get(topic);
        if (null == dest) {
            // Assume that if we don't have it now, it will be on the
            // TibcoEMS server.
            try {
                dest = (Topic) jndiContext.lookup(topic);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Error during destination lookup", e);
                }
                return null;
            }
            topicMap.put(topic, dest);
        }
        return dest;
    }

    @Override
    public Message newMessage() {
        try {
            connect();
            return new TibcoEMSMessage(session.createMapMessage());
        } catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Error creating a new EMS message", e);
            }
            return null;
        }
    }

    /**
     * Only this type wraps a MapMessage directly; other messages are copied field by field in
     * deepCopy.
     */
    public boolean isCompatible(Message message) {
        return message instanceof TibcoEMSMessage;
    }

    @Override
    public synchronized boolean send(String dest, Message message) {
        try {
            connect();
            message.prepareForSending();
            MapMessage msg = toEMSMsg(message);
            producer.send(getDestination(dest), msg);
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "");
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "TibcoEMS send is called on topic: " + dest);
            }
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Error sending message", e);
            }
            return false;
        }
    }

    @Override
    public synchronized Message sendRequest(String dest, Message message, float timeout) {
        try {
            connect();
            message.prepareForSending();
            MapMessage msg = toEMSMsg(message);
            // The reply-to must be set before sending so the responder's sendReply knows where to
            // publish.
            msg.setJMSReplyTo(rrTopic);
            long start = System.currentTimeMillis();
            // The send happens while holding rrWaitLock, so run() cannot test replyMsgId before it
            // is set; even a very fast reply waits until wait() releases the lock.
            synchronized (rrWaitLock) {
                // send the request
                producer.send(getDestination(dest), msg);
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "TibcoEMS sendRequest is called on topic: " + dest);
                }
                // The message id is assigned by the send, so it is read afterwards; sendReply
                // copies it into the reply's correlation id.
                replyMsgId = msg.getJMSMessageID();
                // wait for the reply - with a timeout in seconds - this wakes
                // inside run()
                rrWaitLock.wait((long) (timeout * 1000));
                // No longer pending, so a late reply is dropped and not taken by the next request.
                replyMsgId = null;
            }
            long end = System.currentTimeMillis();
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Timeout in " + (end - start) + "ms");
            }
            // A null here means the wait ended by timeout or a spurious wakeup with no matching
            // reply.
            if (null == replyMessage) {
                return null;
            }
            TibcoEMSMessage tibMsg = new TibcoEMSMessage(replyMessage);
            // Cleared so that a later request cannot return this reply.
            replyMessage = null;
            return tibMsg;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Exception during sendRequest - returning null", e);
            }
        }
        return null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // rrConsumer is read again on each pass, so after a reconnect the loop receives
                // from the replacement consumer.
                MapMessage msg = (MapMessage) rrConsumer.receive();
                if (null != msg) {
                    String id = msg.getJMSCorrelationID();
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Received message with replyId (" + id + "): " + msg);
                    }
                    synchronized (rrWaitLock) {
                        if (null != replyMsgId && replyMsgId.equals(id)) {
                            replyMessage = msg;
                            rrWaitLock.notify();
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Received a NULL message! Error!");
                    }
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Error in Request/Reply thread!", e);
                }
                try {
                    // The one-second pause keeps a dead consumer from spinning. connect rebuilds
                    // only if shouldConnect was set by the exception listener or by an earlier
                    // failure.
                    Thread.sleep(1000);
                    connect();
                } catch (Exception e1) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Error in Request/Reply thread reconnect attempt!", e1);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void addListener(String topic, MessageListener listener) {
        try {
            TopicSubscriber subscriber = session.createSubscriber(getDestination(topic));
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Created an EMS subscriber for topic: " + topic);
            }
            TibcoEMSMessageListener emsListener = new TibcoEMSMessageListener(this, topic, listener);
            subscriber.setMessageListener(emsListener);
            listenerList.add(new Object[]{topic, listener});
        } catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Error adding listener", e);
            }
        }
    }

    @Override
    public synchronized boolean sendReply(Message reply, Message request) {
        if (request.isReplyExpected()) {
            try {
                connect();
                reply.prepareForSending();
                MapMessage rq = toEMSMsg(request);
                MapMessage rp = toEMSMsg(reply);
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "Responding to: " + rq.toString());
                }
                rp.setJMSCorrelationID(rq.getJMSMessageID());
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "         with: " + rp.toString());
                }
                producer.send(rq.getJMSReplyTo(), rp);
                return true;
            } catch (JMSException e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Error sending reply", e);
                }
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Can't reply since the request message is not expecting a response!");
            }
        }
        return false;
    }

    /**
     * Prepare the message for delivery to another application over EMS.
     * If the message is a EMS message (which should be true), then just return the
     * enclosed EMS message. Otherwise, try to create a EMS message by deep-copying
     * the non-EMS message.
     *
     * @param message The Message to be sent over EMS.
     * @return the EMS message
     * @throws JMSException
     */
    protected MapMessage toEMSMsg(Message message) throws JMSException {
        MapMessage msg = null;
        if (message instanceof TibcoEMSMessage) {
            msg = ((TibcoEMSMessage) message).getMessage();
        } else {
            msg = deepCopy(message);
        }
        return msg;
    }

    /**
     * Attempt to deep-copy the given message into a EMS message.
     *
     * @param message The Message to be sent over EMS that will be deep-copied.
     * @return the new EMS Message
     */
    protected MapMessage deepCopy(Message message) throws JMSException {
        MapMessage msg = session.createMapMessage();
        int N = message.getNumFields();
        for (int i = 0; i < N; i++) {
            String name = message.getName(i);
            msg.setObject(name, message.get(name));
        }
        return msg;
    }
}
