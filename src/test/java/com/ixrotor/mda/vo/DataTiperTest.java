/*
 * Checks that a freshly built DataTiper accepts a child through addChildren and lists it first.
 */
package com.ixrotor.mda.vo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataTiperTest {

	@Test
	public void aNewTiperTakesChildren() {
		DataTiper tiper = new DataTiper();
		DataTiper child = new DataTiper();
		tiper.addChildren(child);
		assertEquals(child, tiper.getChildren().get(0));
	}
}
