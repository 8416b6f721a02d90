/*
 * Lists the rendering modes Normal and Inverted, with byte codes 0 and 1.
 */
package com.ValneVel.STU.Protocol;

public enum RenderingMode {
	Normal(0), Inverted(1);

	private final byte value;

	RenderingMode(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
