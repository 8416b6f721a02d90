package com.ValneVel.STU;

/** A connection to a tablet, over which reports are read, set and written. */
public interface Interface
{
	boolean isConnected();
	void disconnect();
	/** Reads the report whose id is in buffer[0] into buffer, and returns buffer. */
	byte[] get(byte[] buffer) throws STUException;
	void set(byte[] buffer) throws STUException;
	boolean supportsWrite();
	void write(byte[] buffer) throws STUException;
	/** A new queue that receives every input report from now on. */
	InterfaceQueue interfaceQueue();
	/** Wakes every reader waiting on a queue of this interface. */
	void queueNotifyAll();
	int[] getReportCountLengths() throws STUException;
	short getProductId() throws STUException;
}
