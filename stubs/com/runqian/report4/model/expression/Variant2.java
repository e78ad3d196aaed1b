// Stand-in for the host report engine's Variant2: the holder of a calculated value.
package com.runqian.report4.model.expression;

public class Variant2 {
	private final Object value;

	Variant2(Object value) {
		this.value = value;
	}

	/** The plain value: a Variant2 is unwrapped, anything else is returned as is. The flags do not change the result. */
	public static Object getValue(Object o, boolean flag1, boolean flag2) {
		return o instanceof Variant2 ? ((Variant2) o).value : o;
	}
}
