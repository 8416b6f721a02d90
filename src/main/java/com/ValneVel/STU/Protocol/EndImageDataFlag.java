/*
 * Commit and Abandon, carried as the one-byte codes 0 and 1.
 */
package com.ValneVel.STU.Protocol;

public enum EndImageDataFlag {
	Commit(0), Abandon(1);

	private final byte value;

	EndImageDataFlag(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
