package com.ixrotor.ngr.data;

/**
 * Data set type codes as written in report XML: 2 Custom, 3 SQL, 4 CSQL.
 */
public class DataSetType {

	/**
	 * The code the text holds, surrounding blanks ignored; 0 when the text is null or not a code.
	 */
	public static byte getByteByString(String text) {
		if (text == null) {
			return 0;
		}
		try {
			return Byte.parseByte(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
