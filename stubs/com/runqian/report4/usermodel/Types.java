// Stand-in for the host report engine's Types: the data type codes and conversions to them.
package com.runqian.report4.usermodel;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Type codes: 1 int, 2 long, 3 short, 4 big integer, 5 float, 6 double, 7 decimal, 8 date,
 * 9 time, 10 datetime, 11 string.
 */
public class Types {

	/**
	 * Converts text to a value of the given type code. Null stays null, and so does blank text for
	 * any type but string; unknown codes keep the text.
	 */
	public static Object getProperData(int type, String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (type != 11 && s.isEmpty()) {
			return null;
		}
		switch (type) {
		case 1:
			return Integer.valueOf(s);
		case 2:
			return Long.valueOf(s);
		case 3:
			return Short.valueOf(s);
		case 4:
			return new BigInteger(s);
		case 5:
			return Float.valueOf(s);
		case 6:
			return Double.valueOf(s);
		case 7:
			return new BigDecimal(s);
		case 8:
			return java.sql.Date.valueOf(s);
		case 9:
			return java.sql.Time.valueOf(s);
		case 10:
			return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		default:
			return text;
		}
	}

	/** Maps a java.sql.Types code to a type code; anything not numeric or temporal is string. */
	public static int getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case java.sql.Types.INTEGER:
			return 1;
		case java.sql.Types.BIGINT:
			return 2;
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
			return 3;
		case java.sql.Types.REAL:
			return 5;
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return 6;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			return 7;
		case java.sql.Types.DATE:
			return 8;
		case java.sql.Types.TIME:
		case java.sql.Types.TIME_WITH_TIMEZONE:
			return 9;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return 10;
		default:
			return 11;
		}
	}
}
