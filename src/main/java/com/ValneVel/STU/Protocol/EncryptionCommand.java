package com.ValneVel.STU.Protocol;

public final class EncryptionCommand {
	private final byte encryptionCommandNumber;
	private final byte parameter;
	private final byte lengthOrIndex;
	/** Always 64 bytes, the size Protocol.setEncryptionCommand sends; unused bytes are zero. */
	private final byte[] data = new byte[64];

	/** data may be null for no data. */
	public EncryptionCommand(EncryptionCommandNumber encryptionCommandNumber, byte parameter, byte lengthOrIndex, byte[] data) {
		this(encryptionCommandNumber, parameter, lengthOrIndex, data == null ? new byte[0] : data, 0, data == null ? 0 : data.length);
	}

	/** Keeps the length bytes of src starting at offset. */
	public EncryptionCommand(EncryptionCommandNumber encryptionCommandNumber, byte parameter, byte lengthOrIndex, byte[] src, int offset, int length) {
		this.encryptionCommandNumber = encryptionCommandNumber.getValue();
		this.parameter = parameter;
		this.lengthOrIndex = lengthOrIndex;
		System.arraycopy(src, offset, this.data, 0, length);
	}

	public final byte getEncryptionCommandNumber() {
		return encryptionCommandNumber;
	}

	public final byte getParameter() {
		return parameter;
	}

	public final byte getLengthOrIndex() {
		return lengthOrIndex;
	}

	public final byte[] getData() {
		return data.clone();
	}
}
