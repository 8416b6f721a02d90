/*
 * Gathers what starts the upload of a ROM image: the encoding mode, the operation mode type, the
 * image type flag, the image number and the raw data bytes. The data array is copied both when the
 * object is built and when it is read, so callers cannot change the stored bytes.
 */
package com.ValneVel.STU.Protocol;

public final class RomStartImageData {
	private final EncodingMode encodingMode;
	private final byte operationModeType;
	private final boolean imageType;
	private final byte imageNumber;
	private final byte[] data;

	/** Protocol.setRomStartImageData sends the first 3 bytes of data. */
	public RomStartImageData(EncodingMode encodingMode, byte operationModeType, boolean imageType, byte imageNumber, byte[] data) {
		this.encodingMode = encodingMode;
		this.operationModeType = operationModeType;
		this.imageType = imageType;
		this.imageNumber = imageNumber;
		// Because this is a copy, a caller that reuses its buffer after the call leaves these
		// bytes untouched; a null data throws NullPointerException here.
		this.data = data.clone();
	}

	public final EncodingMode getEncodingMode() {
		return encodingMode;
	}

	public final byte getOperationModeType() {
		return operationModeType;
	}

	public final boolean getImageType() {
		return imageType;
	}

	public final byte getImageNumber() {
		return imageNumber;
	}

	public final byte[] getData() {
		return data.clone();
	}
}
