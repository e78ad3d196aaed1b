package com.ixrotor.common.log;

/**
 * Debug messages go to java.util.logging, logger "com.ixrotor", at level FINE.
 */
public class Logger {
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.ixrotor");

	public static void debug(String message) {
		LOG.fine(message);
	}
}
