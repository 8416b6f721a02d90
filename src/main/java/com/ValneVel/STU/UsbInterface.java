package com.ValneVel.STU;

public final class UsbInterface extends NativeInterface
{
	@Override protected native void create();
	@Override protected native void free();
	/** Returns 0 when connected to the device, nonzero otherwise. */
	public native int connect(UsbDevice usbDevice, boolean isBluetooth);
}
