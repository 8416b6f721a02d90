package com.ValneVel.STU;

public final class SerialInterface extends NativeInterface
{
	@Override protected native void create();
	@Override protected native void free();
	/** Returns 0 when connected to the tablet on the port, nonzero otherwise. */
	public native int connect(String portName, int baudRate, boolean isBluetooth);
}
