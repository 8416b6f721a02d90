package com.ValneVel.STU.Protocol;

/** Not final: DevicePublicKey extends it. */
public class PublicKey {
	private final byte[] value = new byte[16];

	/** Keeps the 16 bytes of data starting at offset. */
	public PublicKey(byte[] data, int offset) {
		System.arraycopy(data, offset, value, 0, 16);
	}

	public final byte[] getValue() {
		return value.clone();
	}
}
