/*
 * Pairs two decoded pen samples with a bulk count. The tests read these as two consecutive samples
 * from one encrypted block, with the count taken from that block's first four bytes.
 */
package com.ValneVel.STU.Protocol;

public final class PenDataEncrypted {
	private final int bulkCount;
	private final PenData penData1;
	private final PenData penData2;

	public PenDataEncrypted(int bulkCount, PenData penData1, PenData penData2) {
		this.bulkCount = bulkCount;
		this.penData1 = penData1;
		this.penData2 = penData2;
	}

	public final int getBulkCount() {
		return bulkCount;
	}

	public final PenData getPenData1() {
		return penData1;
	}

	public final PenData getPenData2() {
		return penData2;
	}
}
