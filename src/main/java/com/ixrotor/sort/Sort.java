package com.ixrotor.sort;

import com.ixrotor.csv.CSVUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts CSV rows whose first row is the header of column names.
 */
public class Sort {

	/**
	 * rows[0] is the header and stays first; the other rows are sorted by the fields named in
	 * fields, the first field deciding first. fields, types and orders are comma lists in the same
	 * order: a type "number" compares the values as numbers (text that is not a number comes after
	 * every number), any other type compares them as text; an order "desc" (any case) sorts that
	 * field descending, any other order ascending. A field not in the header is ignored. Rows that
	 * compare equal keep their order. A new array is returned.
	 */
	public String[] execute(String[] rows, String fields, String types, String orders) {
		String[] header = CSVUtils.splitCSV(rows[0], true);
		String[] fieldNames = CSVUtils.splitCSV(fields, true);
		String[] typeNames = CSVUtils.splitCSV(types, true);
		String[] orderNames = CSVUtils.splitCSV(orders, true);
		final List<Integer> columns = new ArrayList<Integer>();
		final List<Boolean> numbers = new ArrayList<Boolean>();
		final List<Boolean> descending = new ArrayList<Boolean>();
		for (int i = 0; i < fieldNames.length; i++) {
			int column = indexOf(header, fieldNames[i]);
			if (column >= 0) {
				columns.add(column);
				numbers.add(i < typeNames.length && "number".equalsIgnoreCase(typeNames[i]));
				descending.add(i < orderNames.length && "desc".equalsIgnoreCase(orderNames[i]));
			}
		}
		final List<String[]> values = new ArrayList<String[]>();
		for (int i = 1; i < rows.length; i++) {
			values.add(CSVUtils.splitCSV(rows[i], true));
		}
		Integer[] order = new Integer[rows.length - 1];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Arrays.sort on objects is stable.
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				for (int k = 0; k < columns.size(); k++) {
					String x = valueAt(values.get(a), columns.get(k));
					String y = valueAt(values.get(b), columns.get(k));
					int c = numbers.get(k) ? compareNumbers(x, y) : x.compareTo(y);
					if (c != 0) {
						return descending.get(k) ? -c : c;
					}
				}
				return 0;
			}
		});
		String[] result = new String[rows.length];
		result[0] = rows[0];
		for (int i = 0; i < order.length; i++) {
			result[i + 1] = rows[order[i] + 1];
		}
		return result;
	}

	private static int indexOf(String[] header, String name) {
		for (int i = 0; i < header.length; i++) {
			if (header[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String valueAt(String[] row, int column) {
		return column < row.length ? row[column] : "";
	}

	private static int compareNumbers(String x, String y) {
		BigDecimal a = toNumber(x);
		BigDecimal b = toNumber(y);
		if (a != null && b != null) {
			return a.compareTo(b);
		} else if (a != null) {
			return -1;
		} else if (b != null) {
			return 1;
		}
		return x.compareTo(y);
	}

	private static BigDecimal toNumber(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
