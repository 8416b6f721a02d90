package com.ValneVel.STU;

/** A call that needs a tablet was made while none is connected. */
public class NotConnectedException extends STUException
{
	public NotConnectedException() { super("not connected"); }
}
