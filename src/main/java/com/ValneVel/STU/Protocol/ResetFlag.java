/*
 * Lists the reset kinds Software and Hardware, with byte codes 0 and 1.
 */
package com.ValneVel.STU.Protocol;

public enum ResetFlag {
	Software(0), Hardware(1);

	private final byte value;

	ResetFlag(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
