package com.renvetro.dna.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Console handler which publishes only records below the error level threshold
 */
public class DnaConsoleHandler extends ConsoleHandler {

	/**
	 * Records at or above this level are not published by this handler
	 */
	Level errorLevelThreshold;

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
		// The default is WARNING, so by default only records below WARNING (INFO and finer) reach
		// this console.
		setErrorLevelThreshold(getLevelProperty(manager, cname + ".errorLevelThreshold", Level.WARNING));
		String streamType = manager.getProperty(cname + ".streamType");
		// Any other value, or none, keeps ConsoleHandler's default stream, System.err.
		if ("out".equals(streamType)) {
			setOutputStream(System.out);
		}
	}

	@Override
	public void publish(LogRecord record) {
		// Strict less-than: a record exactly at the threshold is dropped. super.publish still
		// applies the handler's own level and filter.
		if (record.getLevel().intValue() < errorLevelThreshold.intValue()) {
			super.publish(record);
		}
	}

	public Level getErrorLevelThreshold() {
		return errorLevelThreshold;
	}

	public void setErrorLevelThreshold(Level errorLevelThreshold) {
		this.errorLevelThreshold = errorLevelThreshold;
	}

}
