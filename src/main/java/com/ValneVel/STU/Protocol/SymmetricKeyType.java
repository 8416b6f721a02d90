/*
 * Lists the AES key sizes 128, 192 and 256, with byte codes 0, 1 and 2.
 */
package com.ValneVel.STU.Protocol;

public enum SymmetricKeyType {
	AES128(0), AES192(1), AES256(2);

	private final byte value;

	SymmetricKeyType(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
