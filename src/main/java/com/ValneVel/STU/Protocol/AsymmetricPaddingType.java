/*
 * Padding choices, each carried as the one-byte code that getValue returns.
 */
package com.ValneVel.STU.Protocol;

public enum AsymmetricPaddingType {
	None(0), PKCS1(1), OAEP(2);

	private final byte value;

	AsymmetricPaddingType(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
