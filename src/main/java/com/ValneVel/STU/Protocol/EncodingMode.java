package com.ValneVel.STU.Protocol;

/** Bit 0x10 marks the bulk modes, whose image data is written directly to the interface. */
public enum EncodingMode {
	EncodingMode_1bit(0x00),
	EncodingMode_1bit_ZLib(0x01),
	EncodingMode_16bit(0x02),
	EncodingMode_24bit(0x04),
	EncodingMode_1bit_Bulk(0x10),
	EncodingMode_16bit_Bulk(0x12),
	EncodingMode_24bit_Bulk(0x14);

	private final byte value;

	EncodingMode(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
