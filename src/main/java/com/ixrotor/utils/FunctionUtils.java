package com.ixrotor.utils;

import com.runqian.mis2.util.DBAccess;

public class FunctionUtils {

	/**
	 * Whether the licensed function with this id may be used; the platform's licence check
	 * decides.
	 */
	public static boolean isAvailable(short functionId) {
		return DBAccess.checkFunction(functionId);
	}
}
