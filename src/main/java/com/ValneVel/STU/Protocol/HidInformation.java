/*
 * Three 16-bit USB descriptor values held as signed shorts. Values above 0x7FFF read back
 * negative, so 0x8000 reads as -32768; mask with 0xFFFF for the unsigned number.
 */
package com.ValneVel.STU.Protocol;

public final class HidInformation {
	private final short idVendor;
	private final short idProduct;
	private final short bcdDevice;

	public HidInformation(short idVendor, short idProduct, short bcdDevice) {
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
	}

	public final short getIdVendor() {
		return idVendor;
	}

	public final short getIdProduct() {
		return idProduct;
	}

	public final short getBcdDevice() {
		return bcdDevice;
	}
}
