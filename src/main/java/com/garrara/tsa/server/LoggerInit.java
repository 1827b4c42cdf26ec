/*
 * Singleton that configures log4j from a properties file on first use and sets the root logger's
 * level from a level name.
 */
package com.garrara.tsa.server;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerInit {

	private static LoggerInit instance = null;
	private Logger logger = null;

	private LoggerInit(String level, String log4jPropertiesFile) {
		PropertyConfigurator.configure(log4jPropertiesFile);
		logger = Logger.getRootLogger();
		logger.setLevel(Level.toLevel(level));
	}

	/**
	 * Only the first call's arguments take effect; later calls return the same instance and ignore
	 * theirs. Level.toLevel falls back to DEBUG for an unknown name.
	 */
	public static synchronized LoggerInit getInstance(String level, String log4jPropertiesFile) {
		if (instance == null) instance = new LoggerInit(level, log4jPropertiesFile);
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}
}
