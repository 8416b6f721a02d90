/*
 * Maps HID and Vendor to the one-byte codes 1 and 2; no constant uses 0.
 */
package com.ValneVel.STU.Protocol;

public enum DefaultMode {
	HID(1), Vendor(2);

	private final byte value;

	DefaultMode(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
