/*
 * Names a tablet that speaks the TLS protocol and is reached through the libusb driver.
 */
package com.ValneVel.STU;

public final class TlsDevice_libusb extends TlsDevice
{
	public TlsDevice_libusb(short idVendor, short idProduct, String path) { super(idVendor, idProduct, path); }
}
