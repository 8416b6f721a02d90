/*
 * Names a tablet that speaks the TLS protocol and is reached through the macOS driver.
 */
package com.ValneVel.STU;

public final class TlsDevice_OSX extends TlsDevice
{
	public TlsDevice_OSX(short idVendor, short idProduct, String path) { super(idVendor, idProduct, path); }
}
