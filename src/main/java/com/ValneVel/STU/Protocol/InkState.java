package com.ValneVel.STU.Protocol;

/** Bits: 0x01 isOff (pressure must reach the on mark), 0x02 isInk; 0x04 marks Down and First, 0x08 marks Last. */
public enum InkState {
	InkState_isOff(0x01),
	InkState_isInk(0x02),
	InkState_Up(0x01),
	InkState_Down(0x05),
	InkState_First(0x06),
	InkState_Inking(0x02),
	InkState_Last(0x09);

	private final byte value;

	InkState(int value) {
		this.value = (byte) value;
	}

	public final byte getValue() {
		return value;
	}
}
