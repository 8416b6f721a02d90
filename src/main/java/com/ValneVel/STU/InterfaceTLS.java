package com.ValneVel.STU;

/** A connection to a tablet that speaks the TLS packet protocol. */
public interface InterfaceTLS extends Interface
{
	enum ConnectOption { SSL }
	enum InterfaceQueueSelector { tag }

	/** Sends a packet and returns the device's return value packet. */
	byte[] send(byte[] data) throws STUException;
	/** Sends a packet and returns a new queue that receives the device's packets for it. */
	InterfaceQueue send(byte[] data, InterfaceQueueSelector selector) throws STUException;
	/** Reads the out-of-band report whose id is in buffer[0] into buffer, and returns buffer. */
	byte[] getOOB(byte[] buffer) throws STUException;
	void setOOB(byte[] buffer) throws STUException;
}
