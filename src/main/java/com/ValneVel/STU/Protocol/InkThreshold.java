/*
 * Two pressure marks, on and off, held as ints; the constructor checks neither their range nor
 * their order.
 */
package com.ValneVel.STU.Protocol;

public final class InkThreshold {
	private final int onPressureMark;
	private final int offPressureMark;

	public InkThreshold(int onPressureMark, int offPressureMark) {
		this.onPressureMark = onPressureMark;
		this.offPressureMark = offPressureMark;
	}

	public final int getOnPressureMark() {
		return onPressureMark;
	}

	public final int getOffPressureMark() {
		return offPressureMark;
	}
}
