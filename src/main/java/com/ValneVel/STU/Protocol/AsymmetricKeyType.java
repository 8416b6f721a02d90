/*
 * RSA key sizes, each carried as the one-byte code that getValue returns.
 */
package com.ValneVel.STU.Protocol;

public enum AsymmetricKeyType {
	RSA1024(0), RSA1536(1), RSA2048(2);

	private final byte value;

	AsymmetricKeyType(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
