package com.cylazo.service.hwr.common.utils;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugLog {
	
	private static String tag = "SDHWR";
	private static Logger logger = Logger.getLogger(tag);
	
	// Initialize
	static {
		// The handler accepts every level, so only the logger level decides what gets printed. The
		// root's handlers are not used, so each record is printed once.
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
	}
	
	/**
	 * LogLevel 의 기본 구성.
	 */
	public enum LogLevel {
		NONE(Level.OFF),
		ERROR(Level.SEVERE),
		WARN(Level.WARNING),
		INFO(Level.INFO),
		/**
		 * DEBUG maps to Level.ALL, so FINE and lower records pass too.
		 */
		DEBUG(Level.ALL);
		
		private Level level;
		
		LogLevel(Level level) {
			this.level	= level;
		}
		
		public Level getLoggingLevel() {
			return level;
		}
	}
	
	/**
	 * Log 찍는 Method.
	 * @param level  ERROR, WARN, INFO, DEBUG
	 * @param message 	내용들
	 */
	public static void printLog(LogLevel level, String message) {
		StringBuilder logMsg	= new StringBuilder();
		logMsg.append("Thread ID[").append(Thread.currentThread().getId()).append("] ").append(message);
		logger.log(level.getLoggingLevel(), logMsg.toString());
	}

	/**
	 * Adds another handler without removing the console one, so records are printed by both.
	 */
	public static void setHandler(Handler handler) {
		logger.addHandler(handler);
	}
	
	public static void setLogEnable(boolean enable) {
		logger.setLevel((enable == true) ? Level.ALL : Level.OFF);
	}
	
	public static void setLogLevel(LogLevel level) {
		logger.setLevel(level.getLoggingLevel());
	}
	
	/**
	 * A different tag gives a different logger. Handlers added to the old logger, including the
	 * console one, are not carried over; only the level is copied.
	 */
	public static void setLogTag(String tag) {
		Level level = logger.getLevel();
		logger = Logger.getLogger(tag);
		logger.setLevel(level);
	}
}
