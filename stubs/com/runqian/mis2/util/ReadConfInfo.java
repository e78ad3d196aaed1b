// Stand-in for the host report engine's platform ReadConfInfo: platform settings read from the JVM system properties.
package com.runqian.mis2.util;

public class ReadConfInfo {

	/** The setting named key, or null when it is not set. */
	public static String getPropery(String key) {
		return System.getProperty(key);
	}
}
