package com.ValneVel.STU.Protocol;

import java.util.Arrays;

public final class EventDataPinPad {
	private final byte[] data;

	/** The layout is not decoded here, so this keeps every byte from offset to the end of data. */
	public EventDataPinPad(byte[] data, int offset) {
		this.data = Arrays.copyOfRange(data, offset, data.length);
	}

	public final byte[] getData() {
		return data.clone();
	}
}
