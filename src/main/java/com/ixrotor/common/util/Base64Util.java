package com.ixrotor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

	/**
	 * Decodes Base64 text, as found in report XML, to the UTF-8 text it encodes. White space such
	 * as line breaks is skipped. Text that is not Base64 throws IllegalArgumentException, which
	 * callers use to tell plain text from encoded text.
	 */
	public static String Base64Decode(String text) {
		byte[] bytes = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
