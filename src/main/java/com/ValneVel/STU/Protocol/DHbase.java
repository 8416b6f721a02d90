package com.ValneVel.STU.Protocol;

public final class DHbase {
	private final byte[] value = new byte[2];

	/** Keeps the 2 bytes of data starting at offset. */
	public DHbase(byte[] data, int offset) {
		System.arraycopy(data, offset, value, 0, 2);
	}

	public final byte[] getValue() {
		return value.clone();
	}
}
