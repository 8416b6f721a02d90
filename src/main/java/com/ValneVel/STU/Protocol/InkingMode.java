/*
 * Names the inking switch as two constants, Off and On, each carrying a byte code of 0 or 1.
 */
package com.ValneVel.STU.Protocol;

public enum InkingMode {
	Off(0), On(1);

	private final byte value;

	InkingMode(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
