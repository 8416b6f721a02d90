/*
 * Wraps an encrypted pen data pair together with two extra int values, pressureA and pressureB.
 * All three are set once in the constructor and returned as they were given.
 */
package com.ValneVel.STU.Protocol;

public final class PenDataEncryptedOption {
	private final PenDataEncrypted penDataEncrypted;
	private final int pressureA;
	private final int pressureB;

	public PenDataEncryptedOption(PenDataEncrypted penDataEncrypted, int pressureA, int pressureB) {
		this.penDataEncrypted = penDataEncrypted;
		this.pressureA = pressureA;
		this.pressureB = pressureB;
	}

	public final PenDataEncrypted getPenDataEncrypted() {
		return penDataEncrypted;
	}

	public final int getPressureA() {
		return pressureA;
	}

	public final int getPressureB() {
		return pressureB;
	}
}
