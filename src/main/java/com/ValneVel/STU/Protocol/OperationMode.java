package com.ValneVel.STU.Protocol;

import java.util.Arrays;

public final class OperationMode {
	private final byte operationModeType;
	private final byte[] data = new byte[11];

	/** Takes data's bytes into 11 bytes, zero-filled after them. */
	public OperationMode(byte operationModeType, byte[] data) {
		this.operationModeType = operationModeType;
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	/** Decodes the 13-byte report: report id, operation mode type, then 11 data bytes. */
	public OperationMode(byte[] report) {
		this(report[1], Arrays.copyOfRange(report, 2, 13));
	}

	public final byte getOperationModeType() {
		return operationModeType;
	}

	public final byte[] getData() {
		return data.clone();
	}
}
