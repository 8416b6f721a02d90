/*
 * Pairs a pen sample with the time count and sequence number that came with it. All three values
 * are fixed when the object is built.
 */
package com.ValneVel.STU.Protocol;

public final class PenDataTimeCountSequence {
	private final PenData penData;
	private final int timeCount;
	private final int sequence;

	public PenDataTimeCountSequence(PenData penData, int timeCount, int sequence) {
		this.penData = penData;
		this.timeCount = timeCount;
		this.sequence = sequence;
	}

	public final PenData getPenData() {
		return penData;
	}

	public final int getTimeCount() {
		return timeCount;
	}

	public final int getSequence() {
		return sequence;
	}
}
