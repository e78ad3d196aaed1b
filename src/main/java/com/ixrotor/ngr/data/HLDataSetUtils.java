package com.ixrotor.ngr.data;

import com.ixrotor.commqry.model.Filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns query filters into condition text.
 */
public class HLDataSetUtils {

	/**
	 * Joins the filters' conditions by their logic and brackets (see Filter) and puts the whole in
	 * brackets. With expression false the text is an SQL where condition with the values written
	 * as literals (dates through to_date for dbType 1, Oracle); with true it is a JEXL expression
	 * over the data set's columns, where null compares only by ==, as in SQL. A filter with no
	 * value (other than is null / is not null), or with an unknown compare code, counts as true;
	 * an in list holding ALLDATA is true and one holding NODATA is false. Numbers are written bare
	 * for the number types 1 to 7, other values quoted. No filters give "".
	 */
	public static String getConditionsString(List<Filter> filters, int dbType, boolean expression) {
		if (filters == null || filters.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < filters.size(); i++) {
			Filter filter = filters.get(i);
			if (i > 0) {
				boolean or = filters.get(i - 1).getLogic() == 1;
				sb.append(expression ? (or ? " || " : " && ") : (or ? " or " : " and "));
			}
			sb.append(repeat("(", filter.getLeftBrace()));
			sb.append(condition(filter, dbType, expression));
			sb.append(repeat(")", filter.getRightBrace()));
		}
		return sb.append(")").toString();
	}

	private static String condition(Filter filter, int dbType, boolean exp) {
		String yes = exp ? "true" : "1=1";
		String name = filter.getName();
		int compare = filter.getCompare();
		if (compare == 7) {
			return exp ? name + " == null" : name + " is null";
		} else if (compare == 8) {
			return exp ? name + " != null" : name + " is not null";
		}
		String value = filter.getEditorArg();
		if (value == null || "".equals(value)) {
			return yes;
		}
		int type = filter.getDataType();
		if (compare >= 1 && compare <= 6) {
			String[] ops = { exp ? "==" : "=", "!=", ">", ">=", "<", "<=" };
			String c = name + " " + ops[compare - 1] + " " + literal(value, type, dbType, exp);
			return exp && compare > 1 ? notNull(name, c) : c;
		} else if (compare == 9 || compare == 10) {
			if (exp) {
				String regex = jexlString(".*" + Pattern.quote(value) + ".*");
				return compare == 9 ? name + " =~ " + regex : notNull(name, name + " !~ " + regex);
			}
			return name + (compare == 9 ? " like " : " not like ") + sqlString("%" + value + "%");
		} else if (compare >= 11 && compare <= 14) {
			String[] values = value.split("-_-", -1);
			if (values.length < 2 || "".equals(values[0]) || "".equals(values[1])) {
				return yes;
			}
			String low = literal(values[0], type, dbType, exp);
			String high = literal(values[1], type, dbType, exp);
			String and = exp ? " && " : " and ";
			String c;
			if (compare == 11) {
				c = name + " > " + low + and + name + " < " + high;
			} else if (compare == 12) {
				c = name + " >= " + low + and + name + " <= " + high;
			} else if (compare == 13) {
				c = name + " < " + low + (exp ? " || " : " or ") + name + " > " + high;
			} else {
				c = name + " <= " + low + (exp ? " || " : " or ") + name + " >= " + high;
			}
			return exp ? notNull(name, c) : "(" + c + ")";
		} else if (compare == 15 || compare == 16) {
			if (compare == 15 && value.indexOf("ALLDATA") != -1) {
				return yes;
			} else if (compare == 15 && value.indexOf("NODATA") != -1) {
				return exp ? "false" : "0=1";
			}
			return inList(name, value.split(",", -1), compare == 15, type, dbType, exp);
		}
		return yes;
	}

	/**
	 * "null" in the list stands for no value, so in matches null and not in excludes it.
	 */
	private static String inList(String name, String[] values, boolean in, int type, int dbType, boolean exp) {
		boolean hasNull = false;
		List<String> literals = new ArrayList<String>();
		for (String v : values) {
			if ("null".equals(v)) {
				hasNull = true;
			} else {
				literals.add(literal(v, type, dbType, exp));
			}
		}
		List<String> parts = new ArrayList<String>();
		if (exp) {
			for (String l : literals) {
				parts.add(name + (in ? " == " : " != ") + l);
			}
			// As in SQL, not in never matches null.
			if (hasNull || !in) {
				parts.add(name + (in ? " == null" : " != null"));
			}
			return "(" + join(parts, in ? " || " : " && ") + ")";
		}
		if (literals.size() > 0) {
			parts.add(name + (in ? " in (" : " not in (") + join(literals, ",") + ")");
		}
		if (hasNull) {
			parts.add(name + (in ? " is null" : " is not null"));
		}
		return "(" + join(parts, in ? " or " : " and ") + ")";
	}

	private static String literal(String value, int type, int dbType, boolean exp) {
		if (type >= 1 && type <= 7 && isNumber(value)) {
			return value.trim();
		} else if (exp) {
			return jexlString(value);
		} else if (type >= 8 && type <= 10 && dbType == 1) {
			return "to_date(" + sqlString(value) + ","
					+ (value.length() == 10 ? "'yyyy-mm-dd'" : "'yyyy-mm-dd hh24:mi:ss'") + ")";
		}
		return sqlString(value);
	}

	private static boolean isNumber(String value) {
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String sqlString(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String jexlString(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private static String notNull(String name, String condition) {
		return "(" + name + " != null && (" + condition + "))";
	}

	private static String repeat(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
