package com.renvetro.dna.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * kdb+ IPC: the message codec and a client socket.
 * <p>
 * A message is an 8 byte header (byte order 1=little 0=big, message type 0 async 1 sync 2 response,
 * compressed flag, reserved, int total length) and one object. Messages are written big-endian; both
 * byte orders are read. Type codes (atoms negative, vectors positive) and the Java values used:
 * 1 boolean, 4 byte, 5 short, 6 int, 7 long, 8 float, 9 double, 10 char (a char vector is a char[]
 * string), 11 symbol String, 12 Timestamp, 13 Month, 14 java.sql.Date, 15 java.util.Date (datetime),
 * 16 Timespan, 17 Minute, 18 Second, 19 Time; 0 Object[], 98 Flip, 99 Dict, -128 error.
 * Temporal values are wall-clock values in the default time zone, counted from 2000.01.01.
 */
public abstract class c {
	public Socket s;
	DataInputStream i;
	OutputStream o;
	/** message read (b at j) and message being written (B at J) */
	byte[] b, B;
	int j, J;
	/** the message read is little-endian */
	boolean a;
	/** the peer takes the types added in kdb+ 2.6 (timestamp, timespan) */
	boolean v6;
	/** encoding of symbols, strings and credentials */
	public static String e = "UTF-8";
	/** bytes of one item of each vector type; symbols (11) vary */
	static final int[] nt = { 0, 1, 16, 0, 1, 2, 4, 8, 4, 8, 1, 0, 8, 4, 4, 8, 8, 4, 4, 4 };
	/** Java class of the atoms and of the vector items, by type */
	private static final Class<?>[] A = { null, Boolean.class, null, null, Byte.class, Short.class, Integer.class,
			Long.class, Float.class, Double.class, Character.class, String.class, Timestamp.class, Month.class,
			Date.class, java.util.Date.class, Timespan.class, Minute.class, Second.class, Time.class };
	private static final Class<?>[] V = { null, boolean.class, null, null, byte.class, short.class, int.class,
			long.class, float.class, double.class, char.class, String.class, Timestamp.class, Month.class,
			Date.class, java.util.Date.class, Timespan.class, Minute.class, Second.class, Time.class };
	/** order to test types in: subclasses of java.util.Date before it */
	private static final int[] ORDER = { 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 19, 15, 16, 17, 18 };
	/** getTime() of the null Timestamp, Date, datetime and Time */
	static final long NM = Long.MIN_VALUE / 1000 * 1000;
	private static final LocalDateTime T0 = LocalDateTime.of(2000, 1, 1, 0, 0);
	private static final LocalDateTime T1970 = LocalDateTime.of(1970, 1, 1, 0, 0);
	private static final double DAY = 86400000.0;
	/** the null of each type, by type; NULL[0] stands for a missing item of a mixed list */
	public static Object[] NULL = { null, Boolean.FALSE, null, null, (byte) 0, Short.MIN_VALUE, Integer.MIN_VALUE,
			Long.MIN_VALUE, Float.NaN, Double.NaN, ' ', "", new Timestamp(NM), new Month(Integer.MIN_VALUE),
			new Date(NM), new java.util.Date(NM), new Timespan(Long.MIN_VALUE), new Minute(Integer.MIN_VALUE),
			new Second(Integer.MIN_VALUE), new Time(NM) };

	public c() {
	}

	/**
	 * Connects to h:p and signs in: sends u ("user:password"), the capability byte 1 and 0; the server
	 * answers one byte or closes the socket when it refuses the credentials.
	 *
	 * @param timeout
	 *            milliseconds for connecting and signing in, 0 waits for ever
	 */
	public c(final String h, final int p, final String u, final int timeout) throws KException, IOException {
		s = new Socket();
		try {
			s.connect(new InetSocketAddress(h, p), timeout);
			io(s);
			s.setSoTimeout(timeout);
			final byte[] x = (u == null ? "" : u).getBytes(e);
			B = new byte[x.length + 2];
			System.arraycopy(x, 0, B, 0, x.length);
			B[x.length] = 1;
			o.write(B);
			final int r = i.read();
			if (r < 0) {
				throw new KException("access");
			}
			v6 = r > 0;
			s.setSoTimeout(0);
		} catch (KException | IOException x) {
			s.close();
			throw x;
		}
	}

	/** Connects as the user running this JVM, without a password. */
	public c(final String h, final int p, final int timeout) throws KException, IOException {
		this(h, p, System.getProperty("user.name", ""), timeout);
	}

	void io(final Socket x) throws IOException {
		s = x;
		i = new DataInputStream(s.getInputStream());
		o = s.getOutputStream();
	}

	public void close() throws IOException {
		if (s != null) {
			s.close();
		}
	}

	static char[] cs(final String x) {
		return x.toCharArray();
	}

	/** The null of the type named by its letter in q, e.g. 'j' for long. */
	public static Object NULL(final char x) {
		return NULL[" bg xhijefcspmdznuvt".indexOf(x)];
	}

	/** Whether x is null or a kdb+ null (booleans have none). */
	public static boolean qn(final Object x) {
		if (x == null) {
			return true;
		}
		if (x instanceof Boolean) {
			return false;
		}
		for (int k = 4; k < NULL.length; k++) {
			if (x.equals(NULL[k])) {
				return true;
			}
		}
		return false;
	}

	/** The kdb+ type of x; null counts as an empty mixed list. */
	public static int t(final Object x) {
		if (x == null) {
			return 0;
		}
		if (x instanceof Dict) {
			return 99;
		}
		if (x instanceof Flip) {
			return 98;
		}
		final Class<?> k = x.getClass();
		final Class<?> v = k.getComponentType();
		for (final int t : ORDER) {
			if (v == null ? A[t].isAssignableFrom(k) : V[t].isAssignableFrom(v)) {
				return v == null ? -t : t;
			}
		}
		if (x instanceof Object[]) {
			return 0;
		}
		throw new IllegalArgumentException("no kdb+ type for " + k.getName());
	}

	/** Count of a list, of the keys of a Dict, of the rows of a Flip; the byte count of a char[]. */
	public static int n(final Object x) throws UnsupportedEncodingException {
		if (x instanceof Dict) {
			return n(((Dict) x).x);
		}
		if (x instanceof Flip) {
			return ((Flip) x).y.length == 0 ? 0 : n(((Flip) x).y[0]);
		}
		if (x instanceof char[]) {
			return new String((char[]) x).getBytes(e).length;
		}
		return x == null ? 0 : Array.getLength(x);
	}

	/** Bytes of a symbol without its closing 0; it ends at its first 0 byte. */
	static int ns(final String x) throws UnsupportedEncodingException {
		if (x == null) {
			return 0;
		}
		final byte[] y = x.getBytes(e);
		int k = 0;
		while (k < y.length && y[k] != 0) {
			k++;
		}
		return k;
	}

	/** Bytes x takes in a message. */
	public int nx(Object x) throws UnsupportedEncodingException {
		if (x == null) {
			x = new Object[0];
		}
		final int t = t(x);
		if (t == 99) {
			return 1 + nx(((Dict) x).x) + nx(((Dict) x).y);
		}
		if (t == 98) {
			return 3 + nx(((Flip) x).x) + nx(((Flip) x).y);
		}
		if (t < 0) {
			return t == -11 ? 2 + ns((String) x) : 1 + nt[-t];
		}
		int m = 6;
		if (t == 0) {
			for (final Object y : (Object[]) x) {
				m += nx(y);
			}
		} else if (t == 11) {
			for (final String y : (String[]) x) {
				m += 1 + ns(y);
			}
		} else {
			m += n(x) * nt[t];
		}
		return m;
	}

	/** Sends x as a message of type m: 0 async, 1 sync, 2 response. */
	public void w(final int m, final Object x) throws IOException {
		final int n = nx(x) + 8;
		synchronized (o) {
			B = new byte[n];
			B[1] = (byte) m;
			J = 4;
			w(n);
			w(x);
			if (J != n) {
				throw new IllegalStateException("message of " + J + " bytes, expected " + n);
			}
			o.write(B);
		}
	}

	/** Sends x and returns the response. */
	public synchronized Object k(final Object x) throws KException, IOException {
		w(1, x);
		return k();
	}

	public Object k(final String s) throws KException, IOException {
		return k(cs(s));
	}

	public Object k(final String s, final Object x) throws KException, IOException {
		return k(new Object[] { cs(s), x });
	}

	public Object k(final String s, final Object x, final Object y) throws KException, IOException {
		return k(new Object[] { cs(s), x, y });
	}

	public Object k(final String s, final Object x, final Object y, final Object z) throws KException, IOException {
		return k(new Object[] { cs(s), x, y, z });
	}

	public void ks(final String s) throws IOException {
		w(0, cs(s));
	}

	public void ks(final String s, final Object x) throws IOException {
		w(0, new Object[] { cs(s), x });
	}

	public void ks(final String s, final Object x, final Object y) throws IOException {
		w(0, new Object[] { cs(s), x, y });
	}

	public void ks(final String s, final Object x, final Object y, final Object z) throws IOException {
		w(0, new Object[] { cs(s), x, y, z });
	}

	/** Reads the next message; an error message throws its text as a KException (dnac reads them). */
	public abstract Object k() throws KException, IOException;

	/** Decompressing is not implemented: a compressed message fails the read. */
	void u() throws IOException {
		throw new IOException("compressed kdb+ messages are not supported");
	}

	short rh() {
		final int x = a ? (b[j] & 255) | (b[j + 1] << 8) : (b[j] << 8) | (b[j + 1] & 255);
		j += 2;
		return (short) x;
	}

	int ri() {
		final int x = a ? (b[j] & 255) | ((b[j + 1] & 255) << 8) | ((b[j + 2] & 255) << 16) | (b[j + 3] << 24)
				: (b[j] << 24) | ((b[j + 1] & 255) << 16) | ((b[j + 2] & 255) << 8) | (b[j + 3] & 255);
		j += 4;
		return x;
	}

	long rj() {
		final long x = ri() & 0xffffffffL, y = ri() & 0xffffffffL;
		return a ? (y << 32) | x : (x << 32) | y;
	}

	String rs() throws UnsupportedEncodingException {
		int k = j;
		while (b[k] != 0) {
			k++;
		}
		final String x = new String(b, j, k - j, e);
		j = k + 1;
		return x;
	}

	/** Reads an atom of type t (t > 0). */
	Object ra(final int t) throws UnsupportedEncodingException {
		switch (t) {
		case 1:
			return b[j++] != 0;
		case 4:
			return b[j++];
		case 5:
			return rh();
		case 6:
			return ri();
		case 7:
			return rj();
		case 8:
			return Float.intBitsToFloat(ri());
		case 9:
			return Double.longBitsToDouble(rj());
		case 10:
			return (char) (b[j++] & 255);
		case 11:
			return rs();
		case 12: {
			final long x = rj();
			return x == Long.MIN_VALUE ? new Timestamp(NM) : Timestamp.valueOf(T0.plusNanos(x));
		}
		case 13:
			return new Month(ri());
		case 14: {
			final int x = ri();
			return x == Integer.MIN_VALUE ? new Date(NM) : Date.valueOf(LocalDate.ofEpochDay(x + 10957L));
		}
		case 15: {
			final double x = Double.longBitsToDouble(rj());
			return new java.util.Date(Double.isNaN(x) ? NM : ms(T0.plus(Math.round(x * DAY), ChronoUnit.MILLIS)));
		}
		case 16:
			return new Timespan(rj());
		case 17:
			return new Minute(ri());
		case 18:
			return new Second(ri());
		case 19: {
			final int x = ri();
			return new Time(x == Integer.MIN_VALUE ? NM : ms(T1970.plus(x, ChronoUnit.MILLIS)));
		}
		default:
			throw new IllegalArgumentException("kdb+ type " + -t + " not supported");
		}
	}

	/** Reads the object at j. */
	Object r() throws UnsupportedEncodingException {
		final int t = b[j++];
		if (t < 0) {
			return ra(-t);
		}
		if (t == 99 || t == 127) {
			return new Dict(r(), r());
		}
		if (t > 99) { // functions have no Java value: skipped, read as null
			if (t == 100) {
				rs();
				r();
			} else if (t < 104) {
				j++;
			} else if (t < 106) {
				for (int n = ri(); n > 0; n--) {
					r();
				}
			} else if (t < 112) {
				r();
			} else {
				throw new IllegalArgumentException("kdb+ type " + t + " not supported");
			}
			return null;
		}
		j++; // attributes
		if (t == 98) {
			return new Flip((Dict) r());
		}
		if (t > 19 || V[t] == null && t != 0) {
			throw new IllegalArgumentException("kdb+ type " + t + " not supported");
		}
		final int n = ri();
		switch (t) {
		case 0: {
			final Object[] x = new Object[n];
			for (int k = 0; k < n; k++) {
				x[k] = r();
			}
			return x;
		}
		case 1: {
			final boolean[] x = new boolean[n];
			for (int k = 0; k < n; k++) {
				x[k] = b[j++] != 0;
			}
			return x;
		}
		case 4: {
			final byte[] x = new byte[n];
			System.arraycopy(b, j, x, 0, n);
			j += n;
			return x;
		}
		case 5: {
			final short[] x = new short[n];
			for (int k = 0; k < n; k++) {
				x[k] = rh();
			}
			return x;
		}
		case 6: {
			final int[] x = new int[n];
			for (int k = 0; k < n; k++) {
				x[k] = ri();
			}
			return x;
		}
		case 7: {
			final long[] x = new long[n];
			for (int k = 0; k < n; k++) {
				x[k] = rj();
			}
			return x;
		}
		case 8: {
			final float[] x = new float[n];
			for (int k = 0; k < n; k++) {
				x[k] = Float.intBitsToFloat(ri());
			}
			return x;
		}
		case 9: {
			final double[] x = new double[n];
			for (int k = 0; k < n; k++) {
				x[k] = Double.longBitsToDouble(rj());
			}
			return x;
		}
		case 10: {
			final String x = new String(b, j, n, e);
			j += n;
			return x.toCharArray();
		}
		default: {
			final Object[] x = (Object[]) Array.newInstance(V[t], n);
			for (int k = 0; k < n; k++) {
				x[k] = ra(t);
			}
			return x;
		}
		}
	}

	void w(final byte x) {
		B[J++] = x;
	}

	void w(final boolean x) {
		B[J++] = (byte) (x ? 1 : 0);
	}

	void w(final char x) {
		B[J++] = (byte) x;
	}

	void w(final short x) {
		B[J++] = (byte) (x >> 8);
		B[J++] = (byte) x;
	}

	void w(final int x) {
		for (int k = 24; k >= 0; k -= 8) {
			B[J++] = (byte) (x >> k);
		}
	}

	void w(final long x) {
		w((int) (x >> 32));
		w((int) x);
	}

	void w(final float x) {
		w(Float.floatToIntBits(x));
	}

	void w(final double x) {
		w(Double.doubleToLongBits(x));
	}

	/** a symbol */
	void w(final String x) throws UnsupportedEncodingException {
		if (x != null) {
			for (final byte y : x.getBytes(e)) {
				if (y == 0) {
					break;
				}
				B[J++] = y;
			}
		}
		B[J++] = 0;
	}

	void w(final Timestamp x) {
		w(x.getTime() == NM ? Long.MIN_VALUE : Duration.between(T0, x.toLocalDateTime()).toNanos());
	}

	void w(final Month x) {
		w(x.i);
	}

	void w(final Date x) {
		w(x.getTime() == NM ? Integer.MIN_VALUE : (int) (x.toLocalDate().toEpochDay() - 10957));
	}

	void w(final java.util.Date x) {
		w(x.getTime() == NM ? Double.NaN : Duration.between(T0, ld(x.getTime())).toMillis() / DAY);
	}

	void w(final Timespan x) {
		w(x.j);
	}

	void w(final Minute x) {
		w(x.i);
	}

	void w(final Second x) {
		w(x.i);
	}

	void w(final Time x) {
		w(x.getTime() == NM ? Integer.MIN_VALUE : (int) (ld(x.getTime()).toLocalTime().toNanoOfDay() / 1000000));
	}

	/** Writes x with its type. */
	protected void w(Object x) throws UnsupportedEncodingException {
		if (x == null) {
			x = new Object[0];
		}
		final int t = t(x);
		w((byte) t);
		if (t < 0) {
			wa(-t, x);
			return;
		}
		if (t == 99) {
			w(((Dict) x).x);
			w(((Dict) x).y);
			return;
		}
		B[J++] = 0; // attributes
		if (t == 98) {
			B[J++] = 99;
			w(((Flip) x).x);
			w(((Flip) x).y);
			return;
		}
		if (t == 10) {
			final byte[] y = new String((char[]) x).getBytes(e);
			w(y.length);
			System.arraycopy(y, 0, B, J, y.length);
			J += y.length;
			return;
		}
		w(n(x));
		switch (t) {
		case 0:
			for (final Object y : (Object[]) x) {
				w(y);
			}
			break;
		case 1:
			for (final boolean y : (boolean[]) x) {
				w(y);
			}
			break;
		case 4:
			for (final byte y : (byte[]) x) {
				w(y);
			}
			break;
		case 5:
			for (final short y : (short[]) x) {
				w(y);
			}
			break;
		case 6:
			for (final int y : (int[]) x) {
				w(y);
			}
			break;
		case 7:
			for (final long y : (long[]) x) {
				w(y);
			}
			break;
		case 8:
			for (final float y : (float[]) x) {
				w(y);
			}
			break;
		case 9:
			for (final double y : (double[]) x) {
				w(y);
			}
			break;
		default:
			for (final Object y : (Object[]) x) {
				wa(t, y == null ? NULL[t] : y);
			}
		}
	}

	/** Writes an atom of type t (t > 0) without its type. */
	void wa(final int t, final Object x) throws UnsupportedEncodingException {
		switch (t) {
		case 1:
			w(((Boolean) x).booleanValue());
			break;
		case 4:
			w(((Byte) x).byteValue());
			break;
		case 5:
			w(((Short) x).shortValue());
			break;
		case 6:
			w(((Integer) x).intValue());
			break;
		case 7:
			w(((Long) x).longValue());
			break;
		case 8:
			w(((Float) x).floatValue());
			break;
		case 9:
			w(((Double) x).doubleValue());
			break;
		case 10:
			w(((Character) x).charValue());
			break;
		case 11:
			w((String) x);
			break;
		case 12:
			w((Timestamp) x);
			break;
		case 13:
			w((Month) x);
			break;
		case 14:
			w((Date) x);
			break;
		case 15:
			w((java.util.Date) x);
			break;
		case 16:
			w((Timespan) x);
			break;
		case 17:
			w((Minute) x);
			break;
		case 18:
			w((Second) x);
			break;
		default:
			w((Time) x);
		}
	}

	private static LocalDateTime ld(final long x) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(x), ZoneId.systemDefault());
	}

	private static long ms(final LocalDateTime x) {
		return x.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static class KException extends Exception {
		public KException(final String s) {
			super(s);
		}
	}

	/** Keys x and values y. */
	public static class Dict {
		public Object x;
		public Object y;

		public Dict(final Object x, final Object y) {
			this.x = x;
			this.y = y;
		}
	}

	/** A table: column names x and columns y. */
	public static class Flip {
		public String[] x;
		public Object[] y;

		public Flip(final Dict d) {
			x = (String[]) d.x;
			y = (Object[]) d.y;
		}
	}

	/** Months since 2000.01. */
	public static class Month implements Comparable<Month> {
		public int i;

		public Month(final int x) {
			i = x;
		}

		@Override
		public String toString() {
			return i == Integer.MIN_VALUE ? "" : String.format("%04d-%02d", 2000 + Math.floorDiv(i, 12), Math.floorMod(i, 12) + 1);
		}

		@Override
		public boolean equals(final Object x) {
			return x instanceof Month && ((Month) x).i == i;
		}

		@Override
		public int hashCode() {
			return i;
		}

		@Override
		public int compareTo(final Month x) {
			return Integer.compare(i, x.i);
		}
	}

	/** Minutes since midnight. */
	public static class Minute implements Comparable<Minute> {
		public int i;

		public Minute(final int x) {
			i = x;
		}

		@Override
		public String toString() {
			final int x = Math.abs(i);
			return i == Integer.MIN_VALUE ? "" : String.format("%s%02d:%02d", i < 0 ? "-" : "", x / 60, x % 60);
		}

		@Override
		public boolean equals(final Object x) {
			return x instanceof Minute && ((Minute) x).i == i;
		}

		@Override
		public int hashCode() {
			return i;
		}

		@Override
		public int compareTo(final Minute x) {
			return Integer.compare(i, x.i);
		}
	}

	/** Seconds since midnight. */
	public static class Second implements Comparable<Second> {
		public int i;

		public Second(final int x) {
			i = x;
		}

		@Override
		public String toString() {
			final int x = Math.abs(i);
			return i == Integer.MIN_VALUE ? "" : String.format("%s%02d:%02d:%02d", i < 0 ? "-" : "", x / 3600, x / 60 % 60, x % 60);
		}

		@Override
		public boolean equals(final Object x) {
			return x instanceof Second && ((Second) x).i == i;
		}

		@Override
		public int hashCode() {
			return i;
		}

		@Override
		public int compareTo(final Second x) {
			return Integer.compare(i, x.i);
		}
	}

	/** Nanoseconds. */
	public static class Timespan implements Comparable<Timespan> {
		public long j;

		public Timespan(final long x) {
			j = x;
		}

		@Override
		public String toString() {
			final long x = Math.abs(j);
			return j == Long.MIN_VALUE ? "" : String.format("%s%dD%02d:%02d:%02d.%09d", j < 0 ? "-" : "", x / 86400000000000L,
					x / 3600000000000L % 24, x / 60000000000L % 60, x / 1000000000L % 60, x % 1000000000L);
		}

		@Override
		public boolean equals(final Object x) {
			return x instanceof Timespan && ((Timespan) x).j == j;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(j);
		}

		@Override
		public int compareTo(final Timespan x) {
			return Long.compare(j, x.j);
		}
	}
}
