package com.renvetro.dna.comm.http;

import com.renvetro.dna.client.http.HTTPClient;
import com.renvetro.dna.client.http.HTTPConstants;
import com.renvetro.dna.client.http.HTTPUtils;
import com.renvetro.dna.comm.BaseTransport;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.MessageListener;
import com.renvetro.dna.comm.SimpleMessage;
import com.renvetro.dna.util.dnac;

import java.net.URL;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends request/response traffic to the HTTP endpoint named by the "provider" property. Listeners
 * and replies are not supported.
 */
public class HTTPTransport extends BaseTransport implements HTTPConstants
{
    private HTTPClient client;
    private final dnac coder = new dnac();
    
    protected static final Logger logger = Logger.getLogger(HTTPTransport.class.getName());
    
    @Override
    public Message newMessage()
    {
        return new SimpleMessage();
    }
    
    @Override
    public boolean send(String destination, Message message)
    {
        
        // Counts as sent whenever sendRequest returns a message; an error or undecodable reply
        // gives null. The timeout argument is not read by sendRequest here.
        return null != sendRequest(destination, message, 0.0F);
    }
    
    @Override
    public Message sendRequest(String destination, Message message, float timeout)
    {
        // The catch block returns null, so any failure, before or after the reply is received,
        // yields null.
        Message m = null, result;
        
        //Make a HTTP request and:
        //1. if response is DATA - put the result data in a SimpleMessage and return it;
        //2. if response is ERROR or of an unknown type - log it and return null;
        
        try
        {
            // A connection is opened per call. The finally block closes it on every path,
            // including the early throw for an unsupported destination.
            client.connect();
            
            Requests rqt;
            
            // The destination suffix picks the request type. Any other suffix throws, which the
            // catch below turns into a null result.
            if (destination.endsWith(".gs"))
            {
                rqt = Requests.DISCOVER;
            }
            else if (destination.endsWith(".hb"))
            {
                rqt = Requests.SERVICE_HEARTBEAT;
            }
            else
            {
                throw new IllegalArgumentException(
                    "Destination [" + destination + "] unsupported by HTTP transport, must end with [.gs] or [.hb]");
            }
            
            if (logger.isLoggable(Level.FINE))
                logger.fine("Sending [" + rqt.name() + "] with message: [" + message + "]");
            
            byte[] ba = HTTPUtils.toByteArray(rqt, coder, destination, HTTPUtils.toArray(message));
            
            ba = client.send(ba);
            
            m = new SimpleMessage();
            
            //the decoded reply data is handed back through an atomic reference to an array
            AtomicReference<Object[]> ref = new AtomicReference<Object[]>(null);
            
            // Returns the reply type name and stores the decoded payload array in ref.
            String type = HTTPUtils.fromByteArray(ba, coder, ref);
            
            // valueOf throws for an unknown name, which also ends in the catch block with a null
            // result.
            Replies rt = Replies.valueOf(type);
            
            switch (rt)
            {
                case DATA:
                    HTTPUtils.fromArray(ref.get(), m);
                    result = m;
                    break;
                case ERROR:
                    // The first payload element carries the server's text. Throwing routes it to
                    // the warning log and returns null.
                    throw new IllegalStateException("Server returned an error [" + ref.get()[0]);
                default:
                    throw new IllegalStateException(
                        "Unsupported result type [" + type + "], expected [" + Replies.DATA.name() + "] or ["
                            + Replies.ERROR.name() + "]");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while sending/receiving HTTP traffic!", e);
            return null;
        }
        finally
        {
            try
            {
                // Close errors are swallowed so they cannot replace the result or the logged
                // exception.
                client.close();
            }
            catch (Exception ignore)
            {
            }
        }
        
        return result;
    }
    
    @Override
    public boolean sendReply(Message reply, Message request)
    {
        throw new UnsupportedOperationException("Not supported");
    }
    
    @Override
    public void addListener(String topic, MessageListener listener)
    {
        throw new UnsupportedOperationException("Not supported");
    }
    
    @Override
    public void initialize(Properties props) throws Exception
    {
        // The provider is parsed as a URL first, so an invalid value fails initialization before a
        // client exists.
        super.initialize(props);
        
        //use provider to tell where the HTTP api stand;
        this.client = new HTTPClient(new URL(props.getProperty("provider")).toString());
    }
    
}
