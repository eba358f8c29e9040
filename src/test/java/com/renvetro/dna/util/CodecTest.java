/*
 * Opens a loopback server socket and accepts one dnac there on a background future, while a client
 * dnac connects with a user and password. An echo thread reads each message with k and writes it
 * back as a response, except that a char array is answered as an error carrying its text. The
 * tests send values through client.k and compare each reply with what was sent using same, which
 * checks classes at every level.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A dnac client against the service side dnac on loopback; the server echoes requests, and answers a string with an error. */
class CodecTest {
    static ServerSocket ss;
    static dnac server;
    static dnac client;

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 takes any free port, and the socket is bound to the loopback address only.
        ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The accepting side runs in a future so that the client can be constructed on this thread
        // meanwhile; get below waits at most 5 seconds for it.
        CompletableFuture<dnac> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                dnac d = new dnac(ss);
                d.acceptLogin();
                return d;
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        });
        // The login string splits at its first colon, so the password keeps its own colon, as the
        // credentials test checks.
        client = new dnac(ss.getInetAddress().getHostAddress(), ss.getLocalPort(), "alice:s3:cret", 5000);
        server = accepted.get(5, TimeUnit.SECONDS);
        Thread echo = new Thread(() -> {
            try {
                for (;;) {
                    Object x = server.k();
                    // Message type 2 marks a response; a char array goes back through werr
                    // instead.
                    if (x instanceof char[]) server.werr(new String((char[]) x));
                    else server.w(2, x);
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread does not keep the JVM running after the tests finish.
        echo.setDaemon(true);
        echo.start();
    }

    @AfterAll
    static void close() throws Exception {
        client.close();
        server.close();
        ss.close();
    }

    static void same(Object x, Object y) {
        // Classes must match at each level. same recurses into dictionary keys and values, table
        // columns and data, and list items, and compares leaves with deepEquals, so primitive
        // arrays are compared by content.
        assertEquals(x.getClass(), y.getClass());
        if (x instanceof c.Dict) {
            same(((c.Dict) x).x, ((c.Dict) y).x);
            same(((c.Dict) x).y, ((c.Dict) y).y);
        } else if (x instanceof c.Flip) {
            same(((c.Flip) x).x, ((c.Flip) y).x);
            same(((c.Flip) x).y, ((c.Flip) y).y);
        } else if (x instanceof Object[]) {
            assertEquals(((Object[]) x).length, ((Object[]) y).length);
            for (int k = 0; k < ((Object[]) x).length; k++) same(((Object[]) x)[k], ((Object[]) y)[k]);
        } else {
            assertTrue(Objects.deepEquals(x, y), Arrays.deepToString(new Object[] {x, y}));
        }
    }

    @Test
    void credentialsArriveWithoutTheCapabilityByte() {
        assertEquals("alice", server.getUser());
        assertEquals("s3:cret", server.getPassword());
    }

    @Test
    void atomsAndNullsRoundTrip() throws Exception {
        // Includes out-of-range values such as a negative month, 61 minutes and a negative second,
        // a timestamp with nanoseconds, and a typed null for each type char listed.
        Object[] x = {true, (byte) 7, (short) -3, 42, 1L << 40, 1.5f, -2.25, 'q', "sym",
                Timestamp.valueOf("2021-03-04 05:06:07.123456789"), new c.Month(-13), Date.valueOf("1999-12-31"),
                new java.util.Date(1234567890123L), new c.Minute(61), new c.Second(-3599), new c.Timespan(3723000000004L),
                new Time(Time.valueOf("13:14:15").getTime() + 678),
                c.NULL('h'), c.NULL('i'), c.NULL('j'), c.NULL('e'), c.NULL('f'), c.NULL('s'),
                c.NULL('p'), c.NULL('m'), c.NULL('d'), c.NULL('z'), c.NULL('u'), c.NULL('v'), c.NULL('t')};
        same(x, client.k(x));
    }

    @Test
    void vectorsRoundTrip() throws Exception {
        Object[] x = {new boolean[] {true, false}, new byte[] {1, -1}, new short[] {5}, new int[] {1, Integer.MIN_VALUE},
                new long[] {-1}, new float[] {2.5f}, new double[] {Double.NaN, 1e300}, "héllo €".toCharArray(),
                new String[] {"a", "", "ü"}, new Timestamp[] {Timestamp.valueOf("1970-01-01 00:00:00.000000001")},
                new c.Month[] {new c.Month(300)}, new Date[] {Date.valueOf("2024-02-29")},
                new java.util.Date[] {new java.util.Date(0)}, new c.Timespan[] {new c.Timespan(-86400000000001L), null},
                new c.Minute[] {new c.Minute(0)}, new c.Second[] {new c.Second(59)}, new Time[] {Time.valueOf("00:00:01")},
                new Object[] {1, "x", new int[0]}};
        Object[] y = (Object[]) client.k(x);
        // A null inside a Timespan array comes back as the typed null c.NULL('n'), so item 13 of
        // the expected list is replaced after the call.
        x[13] = new c.Timespan[] {new c.Timespan(-86400000000001L), (c.Timespan) c.NULL('n')};
        same(x, y);
    }

    @Test
    void dictsAndTablesRoundTrip() throws Exception {
        c.Flip t = new c.Flip(new c.Dict(new String[] {"id", "px"}, new Object[] {new int[] {1, 2}, new double[] {1.5, 2.5}}));
        c.Flip k = new c.Flip(new c.Dict(new String[] {"k"}, new Object[] {new String[] {"a", "b"}}));
        // The middle item is a keyed table: a dictionary from a one-column key table to the value
        // table.
        Object[] x = {t, new c.Dict(k, t), new c.Dict(new String[] {"a", "b"}, new Object[] {7L, "v".toCharArray()})};
        same(x, client.k(x));
    }

    @Test
    void errorReplyThrowsItsText() {
        // A Java String travels as a char vector and returns as a char array, which the echo
        // thread answers as an error with the same text.
        assertEquals("no such func", assertThrows(c.KException.class, () -> client.k("no such func")).getMessage());
    }
}
