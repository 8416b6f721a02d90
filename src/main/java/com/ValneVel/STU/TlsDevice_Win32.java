/*
 * Names a tablet that speaks the TLS protocol and is reached through the Windows driver.
 */
package com.ValneVel.STU;

public final class TlsDevice_Win32 extends TlsDevice
{
	public TlsDevice_Win32(short idVendor, short idProduct, String path) { super(idVendor, idProduct, path); }
}
