package com.ValneVel.STU;

/** Names a tablet that speaks the TLS protocol; the subclass tells which driver reaches it. */
public abstract class TlsDevice extends UsbDevice
{
	protected TlsDevice(short idVendor, short idProduct, String path) { super(idVendor, idProduct, path); }
}
