/*
 * Maps each constant to a one-byte code, 0 or 1.
 */
package com.ValneVel.STU.Protocol;

public enum BootScreenFlag {
	Query(0), Flip(1);

	private final byte value;

	BootScreenFlag(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
