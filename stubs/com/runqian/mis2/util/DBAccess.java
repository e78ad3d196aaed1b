// Stand-in for the host report engine's platform DBAccess: the licensed-function check.
package com.runqian.mis2.util;

public class DBAccess {

	/** No licence exists here, so no licensed function is ever granted. */
	public static boolean checkFunction(int functionId) {
		return false;
	}
}
