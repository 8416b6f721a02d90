package com.ValneVel.STU;

/** The native base of the TLS transport: packets and out-of-band reports go through the driver library. */
public abstract class NativeInterfaceTLS extends NativeInterface implements InterfaceTLS
{
	@Override public native InterfaceQueue send(byte[] data, InterfaceTLS.InterfaceQueueSelector selector) throws STUException;
	@Override public native byte[] getOOB(byte[] buffer) throws STUException;
	@Override public native void setOOB(byte[] buffer) throws STUException;
}
