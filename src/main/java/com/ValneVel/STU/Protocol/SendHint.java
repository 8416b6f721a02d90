package com.ValneVel.STU.Protocol;

/** What was sent, kept with a send so that a failed return value can say what it answered. */
public final class SendHint
{
	private final short packetId;
	private final byte version;

	public SendHint(short packetId, byte version)
	{
		this.packetId = packetId;
		this.version = version;
	}
	public SendHint() { this((short)0, (byte)0); }

	public final short getPacketId() { return packetId; }
	public final byte getVersion() { return version; }
}
