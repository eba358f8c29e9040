package com.renvetro.dna.util;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Console handler which writes records at or above the error level threshold to System.err and
 * the others to the chosen stream (streamType "out": System.out, otherwise System.err)
 */
public class DnaConsoleHandler extends ConsoleHandler {

	/**
	 * Records at or above this level always go to System.err
	 */
	Level errorLevelThreshold;

	/**
	 * Stream for records below the threshold, or null to keep them on System.err
	 */
	private PrintStream out;

	/**
	 * Get property for the specified LogManager and property name as a Level
	 */
	Level getLevelProperty(LogManager manager, String name, Level defaultValue) {
		// A missing property or an unparseable level both give the default, so bad configuration
		// never stops the handler from being built.
		String val = manager.getProperty(name);
		if (val == null) {
			return defaultValue;
		}
		try {
			return Level.parse(val.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public DnaConsoleHandler() {
		LogManager manager = LogManager.getLogManager();
		String cname = getClass().getName();
		// The default is WARNING, so by default only records below WARNING (INFO and finer) go to
		// the chosen stream.
		setErrorLevelThreshold(getLevelProperty(manager, cname + ".errorLevelThreshold", Level.WARNING));
		String streamType = manager.getProperty(cname + ".streamType");
		// Any other value, or none, keeps ConsoleHandler's default stream, System.err. The handler's
		// own stream is never replaced, since setOutputStream would close System.err.
		if ("out".equals(streamType)) {
			out = System.out;
		}
	}

	@Override
	public void publish(LogRecord record) {
		// The handler's own level and filter apply on both paths.
		if (out == null || record.getLevel().intValue() >= errorLevelThreshold.intValue()) {
			super.publish(record);
		} else if (isLoggable(record)) {
			try {
				out.print(getFormatter().format(record));
				out.flush();
			} catch (Exception ex) {
				reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			}
		}
	}

	public Level getErrorLevelThreshold() {
		return errorLevelThreshold;
	}

	public void setErrorLevelThreshold(Level errorLevelThreshold) {
		this.errorLevelThreshold = errorLevelThreshold;
	}

}
