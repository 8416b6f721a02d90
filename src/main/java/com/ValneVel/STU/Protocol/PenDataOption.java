/*
 * Pairs one pen sample with the int option value that was read after it in the same record.
 */
package com.ValneVel.STU.Protocol;

public final class PenDataOption {
	private final PenData penData;
	private final int option;

	public PenDataOption(PenData penData, int option) {
		this.penData = penData;
		this.option = option;
	}

	public final PenData getPenData() {
		return penData;
	}

	public final int getOption() {
		return option;
	}
}
