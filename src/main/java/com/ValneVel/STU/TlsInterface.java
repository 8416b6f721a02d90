/*
 * Java side of a native TLS connection. connect picks the native overload that matches the
 * concrete device type. get, set and write wrap legacy report operations into protocol packets and
 * pass them to send, which tags the packet for the TLS queue and waits for the matching return.
 * Each of these three throws NotConnectedException when not connected and checks the return
 * status. The product id and report sizes come from protocol objects built over this interface.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.SendHint;
import com.ValneVel.STU.Protocol.TlsProtocol;
import com.ValneVel.STU.Protocol.TlsProtocolOOB;

public final class TlsInterface extends NativeInterfaceTLS
{

	@Override protected native void create();
	@Override protected native void free();
	public native int  connect(TlsDevice_Win32 d, InterfaceTLS.ConnectOption o);
	public native int  connect(TlsDevice_libusb d, InterfaceTLS.ConnectOption o);
	public native int  connect(TlsDevice_OSX d, InterfaceTLS.ConnectOption o);
	public int  connect(TlsDevice d, InterfaceTLS.ConnectOption o)
	{
		if (d instanceof TlsDevice_Win32) return this.connect((TlsDevice_Win32)d, o);
		if (d instanceof TlsDevice_libusb) return this.connect((TlsDevice_libusb)d, o);
		if (d instanceof TlsDevice_OSX) return this.connect((TlsDevice_OSX)d, o);
		// Returns -1 when the device is none of the three platform types.
		return -1;
	}
	@Override public byte[] get(byte[] data) throws STUException
	{
		if (isConnected())
		{		    
			// return data
			if (data == null) return data;
			// Null or empty input is returned unchanged without sending, since data[0] supplies
			// the report id.
			if (data.length == 0) return data;
			
			// get the report
			byte[] r = send(ProtocolHelper.makeLegacyGetReport(data[0]));
			ProtocolHelper.checkReturnValueStatus(r);
			// The reply carries an 8-byte header before the payload. For example, a 4-byte request
			// needs a 12-byte reply, and its bytes 8 to 11 are copied back into data in place.
			if (r.length != (data.length + 8)) throw new STUException("report size doesn't match expected get size");
			System.arraycopy(r, 8, data, 0, data.length);
		    return data;
		}
		throw new NotConnectedException();
	}
	@Override public void set(byte[] data) throws STUException
	{
		if (isConnected())
		{
			// set the report
			if (data != null) if (data.length != 0) ProtocolHelper.checkReturnValueStatus(send(ProtocolHelper.makeLegacySetReport(data)));
		    return;
		}
		throw new NotConnectedException();
	}
	@Override public boolean supportsWrite() { return true; }
	@Override public void write(byte[] data) throws STUException
	{
		if (isConnected())
		{
			// write the data
			if (data != null) if (data.length != 0) ProtocolHelper.checkReturnValueStatus(send(ProtocolHelper.makeLegacyWrite(data)));
		    return;
		}
		throw new NotConnectedException();
	}
	
	@Override public byte[] send(byte[] data) throws STUException
	{ 
		// The hint is built from the outgoing packet and passed to waitForReturn together with the
		// 2000L limit.
		SendHint hint = TlsProtocol.makeSendHint(data);
    	return ProtocolHelper.waitForReturn(send(data, InterfaceTLS.InterfaceQueueSelector.tag), 2000L, hint);
	}

	/**
	 * Each call builds a new TlsProtocolOOB and reads the descriptor again.
	 */
	@Override public short getProductId() throws STUException { return new TlsProtocolOOB(this).getDescriptor().getIdProduct(); }

	@Override public int[] getReportCountLengths() throws STUException { return new Protocol(this).getReportSizeCollection(); }


}
