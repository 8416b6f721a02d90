/*
 * Lists the pen data option modes; each constant keeps its int code narrowed to a byte for
 * getValue.
 */
package com.ValneVel.STU.Protocol;

public enum PenDataOptionMode {
	None(0), TimeCount(1), SequenceNumber(2), TimeCountSequence(3);

	private final byte value;

	PenDataOptionMode(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
