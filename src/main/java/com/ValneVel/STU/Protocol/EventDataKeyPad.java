package com.ValneVel.STU.Protocol;

import java.util.Arrays;

public final class EventDataKeyPad {
	private final byte[] data;

	/** The layout is not decoded here, so this keeps every byte from offset to the end of data. */
	public EventDataKeyPad(byte[] data, int offset) {
		this.data = Arrays.copyOfRange(data, offset, data.length);
	}

	public final byte[] getData() {
		return data.clone();
	}
}
