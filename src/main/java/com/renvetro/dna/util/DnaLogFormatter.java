/*
 * Turns each log record into one text line: a millisecond timestamp, the localized level padded to
 * eight characters, the formatted message, and then the short source class (or the logger name),
 * the method and the thread id in parentheses. Any stack trace follows on the next lines. format
 * is synchronized because the date, argument array, MessageFormat and buffer are shared fields
 * reused on every call.
 */
package com.renvetro.dna.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DnaLogFormatter extends Formatter {
	/**
	 * Reused for every record by resetting its time, so no Date is created per call.
	 */
	Date dat = new Date();
	private static final String format = "{0,date,yyyy.MM.dd HH:mm:ss.SSS}";
	private MessageFormat formatter = new MessageFormat(format);
	private Object args[] = new Object[1];
	private StringBuffer buffer = new StringBuffer();
	// Line separator string. This is the value of the line.separator
	// property at the moment that this formatter was created.
	private String lineSeparator = System.getProperty("line.separator");

	/**
	 * Keeps the text after the last dot, e.g. "com.x.Foo" gives "Foo". A name without a dot gives
	 * lastIndexOf -1, so substring(0) returns it whole.
	 */
	private String toShortClassName(String name) {
		int idx = name.lastIndexOf(".");
		return name.substring(idx + 1);
	}

	@Override
	public synchronized String format(LogRecord record) {
		// Clears what the previous call left in the shared buffer.
		buffer.setLength(0);

		dat.setTime(record.getMillis());
		args[0] = dat;
		StringBuffer text = new StringBuffer();
		formatter.format(args, text, null);
		buffer.append(text);
		buffer.append(" ");
		String level = record.getLevel().getLocalizedName();
		buffer.append(level);
		// Pads to a width of eight. For example, "INFO" (4 characters) gets four spaces. A name of
		// eight or more characters gets none.
		int curLength = level.length();
		while (curLength++ < 8) {
			buffer.append(" ");
		}
		buffer.append(": ");

		String message = formatMessage(record);
		buffer.append(message);
		buffer.append(" (");
		if (record.getSourceClassName() != null) {
			buffer.append(toShortClassName(record.getSourceClassName()));
		} else {
			buffer.append(record.getLoggerName());
		}
		if (record.getSourceMethodName() != null) {
			buffer.append(":");
			buffer.append(record.getSourceMethodName());
		}
		buffer.append(" in thread ");
		buffer.append(record.getThreadID());
		buffer.append(")");
		buffer.append(lineSeparator);
		// Only the first line of the trace gets the two-space indent.
		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				buffer.append("  ");
				buffer.append(sw.toString());
			} catch (Exception ex) {
			}
		}
		return buffer.toString();
	}
}
