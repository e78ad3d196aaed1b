/*
 * Checks MDAResource lookup under the root locale: a known error code gives its message, and an
 * unknown key comes back unchanged.
 */
package com.ixrotor.mda;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MDAResourceTest {

	@Test
	public void getValueGivesTheMessageOfACodeAndTheKeyOfAnUnknownOne() {
		// The locale is fixed so that the machine's default locale cannot change the text.
		MDAResource.setLocale(Locale.ROOT);
		assertEquals("Run-time error in the analysis engine.", MDAResource.getValue(MDAConst.ERROR_0001));
		assertEquals("Configuration error in the report definition.", MDAResource.getValue(MDAConst.ERROR_0002));
		assertEquals("MDA-9999", MDAResource.getValue("MDA-9999"));
	}
}
