/*
 * Parameter block indexes 0, 1 and 2, each carried as one byte.
 */
package com.ValneVel.STU.Protocol;

public enum EncryptionCommandParameterBlockIndex {
	RSAe(0), RSAn(1), RSAc(2);

	private final byte value;

	EncryptionCommandParameterBlockIndex(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
