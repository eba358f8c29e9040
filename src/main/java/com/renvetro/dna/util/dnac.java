/*
 * Extends c with table encoding and server-side connection handling. t gives tables code 999,
 * which routes them to the table forms of nx and w. Those forms write either the 98/99 codes used
 * for a Flip followed by column names, or, when the table-encoding property is "data", only the
 * list of columns. encode sizes B with nx before writing with w, so both must take the same steps
 * for every type. k and decode read messages back, and the ServerSocket constructor accepts a
 * client and reads its user:password credentials, which acceptLogin then answers.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.data.ColumnType;
import com.renvetro.dna.data.Table;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Client Inter-Process Communicator
 */
public class dnac extends c {
	private String user = "";
	/**
	 * Stays empty when the credentials contain no colon.
	 */
	private String pwd = "";
	/**
	 * Selects host name or numeric address in getHostPort; the host name needs a reverse DNS
	 * lookup.
	 */
	private boolean reverseLookupClient = DnaProperties.REVERSE_LOOKUP_CLIENT_VALUE;
	boolean synch;

	public boolean isSynch() {
		return synch;
	}

	/**
	 * Constructor of c using host and port parameters of the Server.
	 * 
	 * @param h
	 *            hostname of the server
	 * @param p
	 *            port on which the server is listening
	 * @param u
	 *            user credentials
	 * @param timeout
	 *            connection timeout in milliseconds
	 * @throws IOException
	 * @throws KException
	 */
	public dnac(final String h, final int p, final String u, final int timeout) throws KException, IOException {
		super(h, p, u, timeout);
		init();
	}

	/**
	 * Constructor of c using host and port of the server.
	 * 
	 * @param h
	 *            hostname of the server
	 * @param p
	 *            port on which the server is listening
	 * @param timeout
	 *            connection timeout in milliseconds
	 * @throws IOException
	 * @throws KException
	 */
	public dnac(final String h, final int p, final int timeout) throws KException, IOException {
		super(h, p, timeout);
	}

	/**
	 * Constructor of dnac using a ServerSocket held by a running dserver. The
	 * connection need not be iniated by the client - connection request goes
	 * from server->client. Once accept() has returned the credentials are read;
	 * the connection is ready to use after acceptLogin().
	 */
	public dnac(final ServerSocket s) throws IOException {
		super();
		v6 = true;
		io(s.accept());
		// Reads up to 99 bytes into b so getCredentials can parse the sign-in from them, then init
		// runs so null list elements encode as empty lists.
		i.read(b = new byte[99]);
		getCredentials();
		init();
	}

	/** Answers the client's sign-in; a refused client is closed without this answer. */
	public void acceptLogin() throws IOException {
		// A fresh one-byte buffer makes the answer exactly one byte: 1 when v6 is set, as the
		// ServerSocket constructor does, otherwise 0.
		B = new byte[1];
		J = 0;
		w((byte) (v6 ? 1 : 0));
		o.write(B, 0, 1);
	}

	/**
	 * Empty Constructor for derived objects, etc.
	 */
	public dnac() {
		super();
	}

	protected void init() {
		// Null elements of a general list (type 0) are written as NULL[0], so this makes them go
		// out as an empty list.
		NULL[0] = new Object[0];
	}

	void getCredentials() throws UnsupportedEncodingException {
		String credentials = rs();
		// A trailing char with code 1 is dropped before splitting. Example: "u:p:q" followed by
		// that char gives user "u" and password "p:q", because split stops after the first colon.
		// With no colon, the whole string becomes the user.
		if (credentials.length() > 0 && credentials.charAt(credentials.length() - 1) == 1) {
			credentials = credentials.substring(0, credentials.length() - 1);
		}
		final String[] creds = credentials.split(":", 2);
		if (creds.length > 0) {
			user = creds[0];
		}
		if (creds.length > 1) {
			pwd = creds[1];
		}
	}

	public String getHostPort() {
		// Returns an empty string when no socket is set.
		if (s == null) {
			return "";
		}
		return (reverseLookupClient ? s.getInetAddress().getHostName() : s.getInetAddress().getHostAddress()) + ":"
				+ s.getPort();
	}

	public static int t(final Object x) {
		// Tables are checked first and get 999; every other value keeps the code from c.t.
		return x instanceof Table ? 999 : c.t(x);
	}

	public static int n(final Object x) throws UnsupportedEncodingException {
		// null counts as length 0 instead of being passed on.
		return x == null ? 0 : c.n(x);
	}

	public int nx(final Table tx) throws UnsupportedEncodingException {
		// Must count the same steps as w(Table, boolean): 3 plus the column names for the name
		// header that the data format omits, 6 for the list header, and 6 per column before its
		// values. Example: data format with two int columns of r rows gives 6 + 2 * (6 + r *
		// nt[6]).
		int col = 0, j = 0;
		// Reads the same system property as w(Object), so changing it between sizing and writing
		// leaves B the wrong size.
		boolean formatTableAsData = "data".equals(System.getProperty(DnaProperties.TABLE_ENCODING_FORMAT_PROPERTY));
		if (!formatTableAsData) {
			j += 3;
			j += nx(tx.getColumnNames());
		}
		j += 6;
		final int nCols = tx.getNumColumns();
		final ColumnType[] columnTypes = tx.getColumnTypes();
		final int nRows = tx.getSize();
		while (col < nCols) {
			j += 6;
			final int t = columnTypes[col].getType();
			// General (0) and string (11) columns vary per cell and are sized cell by cell; other
			// types have fixed width from nt.
			if (t == 0 || t == 11) {
				for (int row = 0; row < nRows; row++) {
					j += t == 0 ? nx(tx.get(col, row)) : 1 + ns(tx.getString(col, row));
				}
			} else {
				j += nRows * nt[t];
			}
			col++;
		}
		return j;
	}

	@Override
	public int nx(final Object x) throws UnsupportedEncodingException {
		int i = 0;
		final int t = t(x);
		if (t == 999) {
			return nx((Table) x);
		}
		// A Dict adds 1 for its type byte, and a Flip adds 3 for the type byte, zero byte and 99
		// code that w writes before its parts.
		if (t == 99) {
			return 1 + nx(((Dict) x).x) + nx(((Dict) x).y);
		} else if (t == 98) {
			return 3 + nx(((Flip) x).x) + nx(((Flip) x).y);
		} else if (t < 0) {
			// A string atom costs 2 plus ns; any other atom costs 1 plus its fixed width from nt.
			return t == -11 ? 2 + ns((String) x) : 1 + nt[-t];
		} else {
			// Vectors start at 6 for their header, then add per element, as columns do in
			// nx(Table).
			int j = 6;
			final int n = n(x);
			if (t == 0 || t == 11) {
				while (i < n) {
					j += t == 0 ? nx(((Object[]) x)[i]) : 1 + ns(((String[]) x)[i]);
					i++;
				}
			} else {
				j += n * nt[t];
			}
			return j;
		}
	}

	void w(Table tx, boolean formatTableAsData) throws UnsupportedEncodingException {
		int col = 0;
		int rows = tx.getSize();
		int cols = tx.getNumColumns();
		if (!formatTableAsData) {
			String[] colNames = tx.getColumnNames();
			w((byte) 98);
			B[J++] = 0;
			w((byte) 99);
			w(colNames);
		}
		// The columns are written as a general list (0) holding one typed vector per column.
		w((byte) 0);
		B[J++] = 0;
		w(cols);
		ColumnType[] columnTypes = tx.getColumnTypes();
		while (col < cols) {
			int t = columnTypes[col].getType();
			w((byte) t);
			B[J++] = 0;
			w(rows);
			for (int row = 0; row < rows; ++row) {
				switch (t) {
				case 0:
					// Null cells are written as NULL[t] for their type, so every row still yields
					// a value.
					w(tx.get(col, row) == null ? NULL[t] : tx.get(col, row));
					break;
				case 1:
					w(tx.getBoolean(col, row));
					break;
				case 4:
					w(tx.getByte(col, row));
					break;
				case 5:
					w(tx.getShort(col, row));
					break;
				case 6:
					w(tx.getInt(col, row));
					break;
				case 7:
					w(tx.getLong(col, row));
					break;
				case 8:
					w(tx.getFloat(col, row));
					break;
				case 9:
					w(tx.getDouble(col, row));
					break;
				case 10:
					w(tx.getChar(col, row));
					break;
				case 11:
					w(tx.getString(col, row) == null ? (String) NULL[t] : tx.getString(col, row));
					break;
				case 12:
					w(tx.getTimestamp(col, row) == null ? (Timestamp) NULL[t] : tx.getTimestamp(col, row));
					break;
				case 13:
					w(tx.getMonth(col, row) == null ? (Month) NULL[t] : tx.getMonth(col, row));
					break;
				case 14:
					w(tx.getDate(col, row) == null ? (Date) NULL[t] : tx.getDate(col, row));
					break;
				case 15:
					w(tx.getDateTime(col, row) == null ? (java.util.Date) NULL[t] : tx.getDateTime(col, row));
					break;
				case 16:
					w(tx.getTimespan(col, row) == null ? (Timespan) NULL[t] : tx.getTimespan(col, row));
					break;
				case 17:
					w(tx.getMinute(col, row) == null ? (Minute) NULL[t] : tx.getMinute(col, row));
					break;
				case 18:
					w(tx.getSecond(col, row) == null ? (Second) NULL[t] : tx.getSecond(col, row));
					break;
				case 19:
					w(tx.getTime(col, row) == null ? (Time) NULL[t] : tx.getTime(col, row));
					break;
				}
			}
			col++;
		}
	}

	@Override
	protected void w(final Object x) throws UnsupportedEncodingException {
		int i = 0;
		final int t = t(x);
		if (t == 999) {
			boolean formatTableAsData = "data".equals(System.getProperty(DnaProperties.TABLE_ENCODING_FORMAT_PROPERTY));
			w((Table) x, formatTableAsData);
			return;
		}
		// The type byte comes first; atoms (negative codes) then write only their value and
		// return.
		w((byte) t);
		if (t < 0) {
			switch (t) {
			case -19:
				w((Time) x);
				return;
			case -18:
				w((Second) x);
				return;
			case -17:
				w((Minute) x);
				return;
			case -16:
				w((Timespan) x);
				return;
			case -15:
				w((java.util.Date) x);
				return;
			case -14:
				w((Date) x);
				return;
			case -13:
				w((Month) x);
				return;
			case -12:
				w((Timestamp) x);
				return;
			case -11:
				w((String) x);
				return;
			case -10:
				w(((Character) x).charValue());
				return;
			case -9:
				w(((Double) x).doubleValue());
				return;
			case -8:
				w(((Float) x).floatValue());
				return;
			case -7:
				w(((Long) x).longValue());
				return;
			case -6:
				w(((Integer) x).intValue());
				return;
			case -5:
				w(((Short) x).shortValue());
				return;
			case -4:
				w(((Byte) x).byteValue());
				return;
			case -1:
				w(((Boolean) x).booleanValue());
				return;
			}
		}

		if (t == 99) {
			final Dict dict = (Dict) x;
			w(dict.x);
			w(dict.y);
			return;
		}
		// Dicts get no extra byte. Flips and vectors get a zero byte, and a Flip then writes the
		// Dict code 99 directly instead of calling w on a Dict.
		B[J++] = 0;
		if (t == 98) {
			final Flip flip = (Flip) x;
			B[J++] = 99; // t(flip.x)
			w(flip.x);
			w(flip.y);
			return;
		}

		int n;
		w(n = n(x));
		if (t == 10) {
			// Char vectors are written as the bytes of their text in encoding e.
			byte[] bytes = new String((char[]) x).getBytes(e);
			while (i < bytes.length) {
				w(bytes[i++]);
			}
		} else {
			while (i < n) {
				if (t == 0) {
					// Null elements are replaced by NULL[t]; type 19 falls to the final branch.
					w(((Object[]) x)[i] == null ? NULL[t] : ((Object[]) x)[i]);
				} else if (t == 1) {
					w(((boolean[]) x)[i]);
				} else if (t == 4) {
					w(((byte[]) x)[i]);
				} else if (t == 5) {
					w(((short[]) x)[i]);
				} else if (t == 6) {
					w(((int[]) x)[i]);
				} else if (t == 7) {
					w(((long[]) x)[i]);
				} else if (t == 8) {
					w(((float[]) x)[i]);
				} else if (t == 9) {
					w(((double[]) x)[i]);
				} else if (t == 11) {
					w(((String[]) x)[i] == null ? (String) NULL[t] : ((String[]) x)[i]);
				} else if (t == 12) {
					w(((Timestamp[]) x)[i] == null ? (Timestamp) NULL[t] : ((Timestamp[]) x)[i]);
				} else if (t == 13) {
					w(((Month[]) x)[i] == null ? (Month) NULL[t] : ((Month[]) x)[i]);
				} else if (t == 14) {
					w(((Date[]) x)[i] == null ? (Date) NULL[t] : ((Date[]) x)[i]);
				} else if (t == 15) {
					w(((java.util.Date[]) x)[i] == null ? (java.util.Date) NULL[t] : ((java.util.Date[]) x)[i]);
				} else if (t == 16) {
					w(((Timespan[]) x)[i] == null ? (Timespan) NULL[t] : ((Timespan[]) x)[i]);
				} else if (t == 17) {
					w(((Minute[]) x)[i] == null ? (Minute) NULL[t] : ((Minute[]) x)[i]);
				} else if (t == 18) {
					w(((Second[]) x)[i] == null ? (Second) NULL[t] : ((Second[]) x)[i]);
				} else {
					w(((Time[]) x)[i] == null ? (Time) NULL[t] : ((Time[]) x)[i]);
				}
				i++;
			}
		}
	}

	public void werr(final String ex) throws IOException {
		// Byte 1 is 2 and offset 4 holds the length; the payload at 8 starts with 0x80, the marker
		// k() turns into a KException, followed by the text.
		final int n = 8 + nx(ex);
		// Locked on o so the whole message is built in B and written without interleaving with
		// other writes on o.
		synchronized (o) {
			B = new byte[n];
			B[0] = 0;
			B[1] = 0x02;
			J = 4;
			w(n);
			B[8] = (byte) 0x80;
			J = 9;
			w(ex);
			o.write(B);
		}
	}

	@Override
	public Object k() throws KException, IOException, UnsupportedEncodingException {
		synchronized (i) {
			// Byte 0 goes to a, byte 1 to synch, and byte 2 marks compression. Offset 4 holds the
			// whole length including these 8 bytes, so lengths below 8 are rejected.
			i.readFully(b = new byte[8]);
			a = b[0] == 1;
			synch = b[1] == 1;
			final boolean compressed = b[2] == 1;
			j = 4;
			final int msgLength = ri();
			if (msgLength < 8) {
				throw new IOException("Invalid message length: " + msgLength);
			}
			i.readFully(b = new byte[msgLength - 8]);
			if (compressed) {
				u();
			} else {
				j = 0;
			}
			// -128 (0x80) is the error marker werr writes, and the text after it becomes the
			// KException message.
			if (b[0] == -128) {
				j = 1;
				throw new KException(rs());
			}
			try {
				return r();
			} finally {
				// b is cleared even when r() throws, so the body buffer is not kept.
				b = null;
			}
		}
	}

	public byte[] encode(final Object x) throws UnsupportedEncodingException {
		// nx plus an 8-byte header; bytes 0 to 3 stay 0 and the length goes at offset 4.
		final int n = nx(x) + 8;
		synchronized (this) {
			B = new byte[n];
			B[0] = 0;
			J = 4;
			w(n);
			w(x);
			return B;
		}
	}

	public Object decode(final byte[] data) throws UnsupportedEncodingException {
		synchronized (this) {
			// Expects a whole message with its header and reads from offset 8; unlike k(), it
			// neither decompresses nor checks for the 0x80 error marker.
			a = (data[0] == 1);
			synch = (data[1] == 1);
			b = data;
			j = 8;
			return r();
		}
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return pwd;
	}

	@Override
	String rs() throws UnsupportedEncodingException {
		String str = super.rs();
		// When enabled, interning makes equal strings read from messages share one instance.
		return DnaProperties.DNA_INTERN_STRING_VALUE ? str.intern() : str;
	}

	public void ks(final String s, final Object[] x) throws IOException {
		// s, converted by cs, becomes the first element, followed by x; an empty x leaves only it.
		final Object[] args = new Object[x.length + 1];
		args[0] = cs(s);
		System.arraycopy(x, 0, args, 1, x.length);
		w(0, args);
	}

	/**
	 * Same argument layout as ks, but passed to k(Object[]) and its result returned.
	 */
	public Object k(final String s, final Object[] x) throws KException, IOException {

		final Object[] args = new Object[x.length + 1];
		args[0] = cs(s);
		System.arraycopy(x, 0, args, 1, x.length);
		return k(args);
	}
}
