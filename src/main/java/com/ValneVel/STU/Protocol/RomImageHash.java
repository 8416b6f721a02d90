/*
 * Describes the hash of one ROM image: its operation mode, image type flag, image number, hash
 * algorithm and 16 hash bytes. The bytes are copied in and copied out again, so changing src or a
 * returned array does not change the stored hash.
 */
package com.ValneVel.STU.Protocol;

public final class RomImageHash {
	private final byte operationMode;
	private final boolean imageType;
	private final byte imageNumber;
	private final byte hashAlgorithm;
	private final byte[] hash = new byte[16];

	/** Keeps the 16 hash bytes of src starting at offset. */
	public RomImageHash(byte operationMode, boolean imageType, byte imageNumber, byte hashAlgorithm, byte[] src, int offset) {
		this.operationMode = operationMode;
		this.imageType = imageType;
		this.imageNumber = imageNumber;
		this.hashAlgorithm = hashAlgorithm;
		// Throws IndexOutOfBoundsException unless src holds at least offset + 16 bytes; a 20-byte
		// src, for example, allows offsets 0 to 4.
		System.arraycopy(src, offset, hash, 0, 16);
	}

	public final byte getOperationMode() {
		return operationMode;
	}

	public final boolean getImageType() {
		return imageType;
	}

	public final byte getImageNumber() {
		return imageNumber;
	}

	public final byte getHashAlgorithm() {
		return hashAlgorithm;
	}

	public final byte[] getHash() {
		return hash.clone();
	}
}
