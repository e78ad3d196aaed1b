package com.ixrotor.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * The comma-separated text the engines keep their rows in. A value holding a comma or a double
 * quote is written in double quotes with its quotes doubled, e.g. a,"b" becomes "a,""b""";
 * any other value is written as it is. A separator inside quotes belongs to the value.
 */
public class CSVUtils {

	/**
	 * Quotes the value when it holds a comma or a double quote; null stays null.
	 */
	public static String format(String value) {
		if (value == null || (value.indexOf(',') < 0 && value.indexOf('"') < 0)) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Undoes format: a field wrapped in double quotes loses them and its doubled quotes become
	 * single. Anything else is returned as it is.
	 */
	public static String disFormat(String field) {
		if (field != null && field.length() >= 2 && field.startsWith("\"") && field.endsWith("\"")) {
			return field.substring(1, field.length() - 1).replace("\"\"", "\"");
		}
		return field;
	}

	/**
	 * Splits at the commas outside quotes and keeps every field, empty ones included, so
	 * "a,,b," gives four fields. With disFormat true each field is the original value (see
	 * disFormat); with false each field is its text as written, quotes included, fit for
	 * rebuilding or matching the row text.
	 */
	public static String[] splitCSV(String line, boolean disFormat) {
		List<String> fields = new ArrayList<String>();
		int start = 0;
		int end;
		while ((end = indexOfSeprator(line, ",", start)) >= 0) {
			fields.add(line.substring(start, end));
			start = end + 1;
		}
		fields.add(line.substring(start));
		if (disFormat) {
			for (int i = 0; i < fields.size(); i++) {
				fields.set(i, disFormat(fields.get(i)));
			}
		}
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Index of the first separator outside quotes, or -1.
	 */
	public static int indexOfSeprator(String line, String separator) {
		return indexOfSeprator(line, separator, 0);
	}

	/**
	 * Index of the last separator outside quotes, or -1.
	 */
	public static int lastIndexOfSeprator(String line, String separator) {
		int last = -1;
		int index;
		int from = 0;
		while ((index = indexOfSeprator(line, separator, from)) >= 0) {
			last = index;
			from = index + separator.length();
		}
		return last;
	}

	/**
	 * from must be the start of a field, so that the quotes are counted from a field boundary.
	 */
	private static int indexOfSeprator(String line, String separator, int from) {
		boolean quoted = false;
		for (int i = from; i < line.length(); i++) {
			if (line.charAt(i) == '"') {
				quoted = !quoted;
			} else if (!quoted && line.startsWith(separator, i)) {
				return i;
			}
		}
		return -1;
	}
}
