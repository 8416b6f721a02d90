/*
 * Command codes 1 to 4, each carried as one byte; EncryptionCommand stores the byte that getValue
 * returns.
 */
package com.ValneVel.STU.Protocol;

public enum EncryptionCommandNumber {
	SetEncryptionType(1), SetParameterBlock(2), GetParameterBlock(3), GenerateSymmetricKey(4);

	private final byte value;

	EncryptionCommandNumber(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
