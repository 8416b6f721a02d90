package com.ValneVel.STU.Protocol;

public final class ImageDataBlock {
	private final byte[] data;

	/** Keeps the length bytes of data starting at offset. */
	public ImageDataBlock(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public final byte[] getData() {
		return data.clone();
	}
}
