package com.ValneVel.STU.Protocol;

public final class DHprime {
	private final byte[] value = new byte[16];

	/** Keeps the 16 bytes of data starting at offset. */
	public DHprime(byte[] data, int offset) {
		System.arraycopy(data, offset, value, 0, 16);
	}

	public final byte[] getValue() {
		return value.clone();
	}

	/** True when every byte is zero, which means the tablet does not support encryption. */
	public final boolean isEmpty() {
		for (byte b : value) {
			if (b != 0)
				return false;
		}
		return true;
	}
}
