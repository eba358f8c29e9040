// Stand-in for TIBCO Rendezvous com.tibco.tibrv.TibrvMsg: a message of named fields kept in order with their
// Java types (String, Boolean, Byte, Short, Integer, Long, Float, Double, byte[], java.util.Date and nested
// TibrvMsg), plus send and reply subjects. On the wire (ActiveMQ) the fields travel as the body of a JMS
// BytesMessage in a small DataOutputStream format of this stand-in; the subjects travel as the JMS
// destination and reply-to topics.
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TibrvMsg {
	private final ArrayList<TibrvMsgField> fields = new ArrayList<TibrvMsgField>();
	String sendSubject;
	String replySubject;

	public TibrvMsg() {
	}

	/** Appends a field, even when one of the same name exists. */
	public void add(String name, Object data) throws TibrvException {
		fields.add(new TibrvMsgField(name, checkType(data)));
	}

	/** Replaces the value of the first field with this name, or appends a new field. */
	public void update(String name, Object data) throws TibrvException {
		checkType(data);
		TibrvMsgField field = find(name);
		if (field == null) {
			fields.add(new TibrvMsgField(name, data));
		} else {
			field.data = data;
		}
	}

	/** @return the value of the first field with this name, or null when there is none */
	public Object get(String name) throws TibrvException {
		TibrvMsgField field = find(name);
		return field == null ? null : field.data;
	}

	public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
		if (index < 0 || index >= fields.size()) {
			throw new TibrvException("No field at index " + index + " (message has " + fields.size() + ")");
		}
		return fields.get(index);
	}

	public int getNumFields() {
		return fields.size();
	}

	public void setSendSubject(String subject) throws TibrvException {
		TibrvTransport.checkSubject(subject, false);
		sendSubject = subject;
	}

	public String getReplySubject() {
		return replySubject;
	}

	private TibrvMsgField find(String name) {
		for (TibrvMsgField field : fields) {
			if (name == null ? field.name == null : name.equals(field.name)) {
				return field;
			}
		}
		return null;
	}

	private static Object checkType(Object data) throws TibrvException {
		if (data instanceof String || data instanceof Boolean || data instanceof Byte || data instanceof Short
				|| data instanceof Integer || data instanceof Long || data instanceof Float || data instanceof Double
				|| data instanceof byte[] || data instanceof Date || data instanceof TibrvMsg) {
			return data;
		}
		throw new TibrvException("Unsupported field type: " + (data == null ? "null" : data.getClass().getName()));
	}

	byte[] toBytes() throws TibrvException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(new DataOutputStream(bytes));
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new TibrvException("Cannot encode message", e);
		}
	}

	static TibrvMsg fromBytes(byte[] data) throws TibrvException {
		try {
			return read(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			throw new TibrvException("Cannot decode message", e);
		}
	}

	// Layout: field count, then per field: has-name flag, name, type tag, value.
	private void write(DataOutputStream out) throws IOException {
		out.writeInt(fields.size());
		for (TibrvMsgField field : fields) {
			out.writeBoolean(field.name != null);
			if (field.name != null) {
				writeString(out, field.name);
			}
			Object v = field.data;
			if (v instanceof String) {
				out.writeByte('S');
				writeString(out, (String) v);
			} else if (v instanceof Boolean) {
				out.writeByte('Z');
				out.writeBoolean((Boolean) v);
			} else if (v instanceof Byte) {
				out.writeByte('B');
				out.writeByte((Byte) v);
			} else if (v instanceof Short) {
				out.writeByte('H');
				out.writeShort((Short) v);
			} else if (v instanceof Integer) {
				out.writeByte('I');
				out.writeInt((Integer) v);
			} else if (v instanceof Long) {
				out.writeByte('J');
				out.writeLong((Long) v);
			} else if (v instanceof Float) {
				out.writeByte('F');
				out.writeFloat((Float) v);
			} else if (v instanceof Double) {
				out.writeByte('D');
				out.writeDouble((Double) v);
			} else if (v instanceof byte[]) {
				out.writeByte('b');
				out.writeInt(((byte[]) v).length);
				out.write((byte[]) v);
			} else if (v instanceof Date) {
				out.writeByte('T');
				out.writeLong(((Date) v).getTime());
			} else {
				out.writeByte('M');
				((TibrvMsg) v).write(out);
			}
		}
	}

	private static TibrvMsg read(DataInputStream in) throws IOException {
		TibrvMsg msg = new TibrvMsg();
		for (int n = in.readInt(); n > 0; n--) {
			String name = in.readBoolean() ? readString(in) : null;
			Object v;
			byte tag = in.readByte();
			switch (tag) {
			case 'S': v = readString(in); break;
			case 'Z': v = in.readBoolean(); break;
			case 'B': v = in.readByte(); break;
			case 'H': v = in.readShort(); break;
			case 'I': v = in.readInt(); break;
			case 'J': v = in.readLong(); break;
			case 'F': v = in.readFloat(); break;
			case 'D': v = in.readDouble(); break;
			case 'b': v = in.readNBytes(in.readInt()); break;
			case 'T': v = new Date(in.readLong()); break;
			case 'M': v = read(in); break;
			default: throw new IOException("Unknown field type tag " + tag);
			}
			msg.fields.add(new TibrvMsgField(name, v));
		}
		return msg;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (TibrvMsgField field : fields) {
			if (sb.length() > 1) {
				sb.append(' ');
			}
			sb.append(field.name).append('=');
			Object v = field.data;
			if (v instanceof String) {
				sb.append('"').append(v).append('"');
			} else if (v instanceof byte[]) {
				sb.append(Arrays.toString((byte[]) v));
			} else {
				sb.append(v);
			}
		}
		return sb.append('}').toString();
	}
}
