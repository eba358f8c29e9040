/*
 * Helpers for the framed byte payloads exchanged over HTTP and for the HTTP messages that carry
 * them. A frame is an object array whose first element is a type name and whose other elements are
 * the payload; toByteArray prepends the type and encodes with a dnac coder, and fromByteArray
 * decodes and splits it off again. Other helpers convert a Message to parallel name and value rows
 * and back, resolve a URL's port, read a length-prefixed byte block and pull IDs from headers.
 */
package com.renvetro.dna.client.http;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.util.Utils;
import com.renvetro.dna.util.dnac;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpResponse;

public class HTTPUtils implements HTTPConstants {

    /**
     * Builds two parallel rows, names then values, so a message with fields a=1 and b=2 gives [[a,
     * b], [1, 2]]; fromArray reverses this.
     */
    public static Object[] toArray(Message m) {
        Object[][] result = new Object[2][];
        result[0] = new Object[m.getNumFields()];
        result[1] = new Object[m.getNumFields()];

        for (int x = 0; x < m.getNumFields(); x++) {
            result[0][x] = m.getName(x);
            result[1][x] = m.getValue(x);
        }

        return result;
    }

    /**
     * Adds the pairs to the given message and returns it; row 0 sets the count, so row 1 must be
     * at least as long.
     */
    public static Message fromArray(Object[] data, Message m) {
        for (int x = 0; x < ((Object[]) data[0]).length; x++) {
            String name = (String) ((Object[]) data[0])[x];
            Object value = ((Object[]) data[1])[x];
            m.add(name, value);
        }

        return m;
    }

    public static Object[] prependType(String type, Object[] data) {
        List<Object> l = new LinkedList<Object>(Arrays.asList(data));
        l.add(0, type);
        return l.toArray();
    }

    public static Object[] removeType(Object[] data) {
        List<Object> l = new LinkedList<Object>(Arrays.asList(data));
        // Throws IndexOutOfBoundsException on an empty array, since there is no type element to
        // drop.
        l.remove(0);
        return l.toArray();
    }

    public static byte[] toByteArray(Enum type, dnac coder, Object... data) throws Exception {
        // For example, type ERROR with payload "x" encodes the array ["ERROR", "x"].
        return coder.encode(prependType(type.name(), data));
    }

    public static String fromByteArray(byte[] bytes, dnac coder, AtomicReference<Object[]> result) throws Exception {
        Object[] r = (Object[]) coder.decode(bytes);
        String type = (String) r[0];
        r = HTTPUtils.removeType(r);
        result.set(r);
        return type;
    }

    public static Object[] responseArrayFromByteArray(byte[] bytes, dnac coder) throws Exception {
        AtomicReference<Object[]> ref = new AtomicReference<Object[]>();
        String t = fromByteArray(bytes, coder, ref);

        // valueOf throws IllegalArgumentException for a name that is not a Replies constant; an
        // ERROR frame carries its message as first payload element, as createErrorResponse writes
        // it.
        switch (Replies.valueOf(t)) {
        case ERROR:
            throw new IllegalStateException("Server returned error message: " + ref.get()[0]);

        case DATA:
            return ref.get();

        default:
            throw new IllegalArgumentException("Unsupported response type [" + t + "]!");
        }
    }

    public static Object responseObjectFromByteArray(byte[] bytes, dnac coder) throws Exception {
        // Only the first payload element is returned; an empty DATA payload throws
        // ArrayIndexOutOfBoundsException.
        return responseArrayFromByteArray(bytes, coder)[0];
    }

    public static int getPort(String url) {
        try {
            URL u = new URL(url);
            int port = u.getPort();

            if (port < 0) {
                if ("http".equals(u.getProtocol().toLowerCase()))
                    port = 80;
                else if ("https".equals(u.getProtocol().toLowerCase()))
                    port = 443;
                else
                    throw new IllegalArgumentException("Unsupported protocol [" + u.getProtocol() + "] in URL [" + url
                            + "]!");
            }

            return port;
        } catch (Exception e) {
            // A malformed URL and an unsupported scheme both surface as a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public static byte[] readByteArray(InputStream is, int bufferSize) {
        try {
            ByteArrayOutputStream bios = new ByteArrayOutputStream(bufferSize);
            DataInputStream d = new DataInputStream(is);
            byte[] buffer = new byte[bufferSize];

            // The length prefix is a single byte read with read(), so a block holds 1 to 255
            // bytes; end of stream gives -1 and, like 0, fails the check below.
            int baLength = d.read();

            if (baLength < 1)
                throw new IllegalStateException("Unexpected end of stream reached!");

            int r;
            // Each read takes up to bufferSize bytes, so the loop can collect more than baLength,
            // which the size check rejects just as it rejects a stream that ended early.
            while (bios.size() < baLength && ((r = d.read(buffer)) != -1))
                bios.write(buffer, 0, r);

            if (bios.size() != baLength)
                throw new IllegalStateException("Failed to read byte array in full: expected [" + baLength
                        + "], received [" + bios.size() + "]");

            return bios.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read from input stream!", e);
        }
    }

    public static String getRequestID(HttpMessage m) {
        return getHeaderValue(m, REQUEST_ID);
    }

    public static String getResponseID(HttpResponse m) {
        return getHeaderValue(m, RESPONSE_ID);
    }

    public static String getSessionID(HttpMessage m) {
        return getHeaderValue(m, SESSION_ID);
    }

    public static String getHeaderValue(HttpMessage m, String name) {
        // A null message or a missing header yields null; when the header repeats, only the first
        // value is used.
        if (m != null && m.containsHeader(name))
            return m.getFirstHeader(name).getValue();
        else
            return null;
    }

    public static HttpResponse createResponse(int code) {
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, code,
                EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.getDefault()));
    }

    public static HttpResponse createErrorResponse(String error, dnac coder) throws Exception {
        HttpResponse response = HTTPUtils.createResponse(HttpStatus.SC_BAD_REQUEST);
        // The body is an ERROR frame holding the text, which responseArrayFromByteArray on the
        // receiving side turns into an IllegalStateException.
        response.setEntity(new ByteArrayEntity(HTTPUtils.toByteArray(Replies.ERROR, coder, error)));
        return response;
    }

    public static HttpResponse createPayloadResponse(Replies type, dnac coder, Object... payload)
            throws Exception {
        HttpResponse response = HTTPUtils.createResponse(HttpStatus.SC_OK);
        response.setEntity(new ByteArrayEntity(HTTPUtils.toByteArray(type, coder, payload)));

        return response;
    }

    public static byte[] getResponsePayload(HttpResponse response) throws Exception {
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            // getContentLength is -1 when unknown, so Math.max keeps the initial capacity at 0 and
            // the buffer grows as writeTo fills it.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(0, Long.valueOf(entity.getContentLength()).intValue()));
            entity.writeTo(baos);
            entity.consumeContent();
            return baos.toByteArray();
        } else
            return null;
    }

    /** Read body of provided HttpRequest using its entity */
    public static byte[] getRequestPayload(HttpEntityEnclosingRequest request) throws Exception {
        HttpEntity entity = request.getEntity();

        if (entity != null) {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(Math.max(0, Long.valueOf(entity.getContentLength())
                    .intValue()));
            entity.writeTo(arrayOutputStream);
            entity.consumeContent();
            return arrayOutputStream.toByteArray();
        } else
            return null;
    }

    public static boolean isDNA(HttpRequest request) {
        // A request counts as one of these when it carries a non-empty request ID or session ID
        // header.
        return !Utils.isNullOrEmpty(getRequestID(request)) || !Utils.isNullOrEmpty(getSessionID(request));
    }
}
