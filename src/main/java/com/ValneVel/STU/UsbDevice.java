package com.ValneVel.STU;

/** Names a tablet on the USB bus: its vendor and product ids and the device's path. */
public class UsbDevice
{
	private final short idVendor;
	private final short idProduct;
	private final String path;

	public UsbDevice(short idVendor, short idProduct, String path)
	{
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.path = path;
	}

	public final short getIdVendor() { return idVendor; }
	public final short getIdProduct() { return idProduct; }
	public final String getPath() { return path; }
}
