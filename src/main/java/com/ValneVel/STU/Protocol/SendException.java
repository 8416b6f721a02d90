/*
 * Reports a nonzero return value status from the device, together with the send hint of the packet
 * it answered. Both values can be read back for recovery, and both also appear in the message.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.STUException;

/** The device answered a TLS packet with an error return value status. */
public class SendException extends STUException
{
	private final short returnValueStatus;
	private final SendHint sendHint;

	public SendException(short returnValueStatus, SendHint sendHint)
	{
		// Masking with 0xFFFF prints the short as unsigned, so (short)0x8000 appears as 0x8000,
		// and %04x pads a status of 1 to 0x0001. A null sendHint throws NullPointerException here,
		// before the fields are set.
		super(String.format("return value status 0x%04x for packet 0x%x", returnValueStatus & 0xFFFF, sendHint.getPacketId()));
		this.returnValueStatus = returnValueStatus;
		this.sendHint = sendHint;
	}

	public final short getReturnValueStatus() { return returnValueStatus; }
	public final SendHint getSendHint() { return sendHint; }
}
