/*
 * Changes the case of a fixed set of SQL keywords in a statement and leaves every other word as
 * written.
 */
package com.ixrotor.mda.utils;

import java.util.ArrayList;

public class SQLCaseUtils {

	private static ArrayList<String> keywords;

	static {
		keywords = new ArrayList<String>();
		keywords.add("select");
		keywords.add("from");
		keywords.add("where");
		keywords.add("group");
		keywords.add("order");
		keywords.add("by");
		keywords.add("union");
	}

	public static String toUpperCase(String sql) {
		// Words are split on single spaces only, so a keyword joined to other text, such as
		// "from(" or "a\nfrom", is not matched.
		String words[] = sql.split(" ");

		for (int i = 0; i < words.length; i++) {
			if (keywords.contains(words[i].trim().toLowerCase())) {
				words[i] = words[i].toUpperCase();
			}
		}
		sql = join(words);
		return sql;
	}

	public static String toLowerCase(String sql) {
		String words[] = sql.split(" ");

		for (int i = 0; i < words.length; i++) {
			if (keywords.contains(words[i].trim().toLowerCase())) {
				words[i] = words[i].toLowerCase();
			}
		}
		sql = join(words);
		return sql;
	}

	/**
	 * Adds a space after every word, so the result always ends with one, e.g. "select a" becomes
	 * "SELECT a ".
	 */
	private static String join(String words[]) {
		String sql = "";
		for (String word : words) {
			sql += word + " ";
		}
		return sql;
	}

}
