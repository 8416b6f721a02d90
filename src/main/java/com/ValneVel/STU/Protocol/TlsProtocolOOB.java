/*
 * Reads and writes fixed-size out-of-band reports through the InterfaceTLS held in intf, with byte
 * 0 of every buffer holding the report id and the remaining bytes holding big-endian fields. Each
 * getter puts the id into a sized buffer, calls intf.getOOB and decodes fields at fixed offsets,
 * either from that buffer or, for the report size collection, from the array getOOB returns. Each
 * setter encodes its value most significant byte first after the id and passes the buffer to
 * intf.setOOB. The interface in intf is the only state, and every report method goes through it.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.STUException;

/** Interface class to make Out Of Band commands easier*/
public final class TlsProtocolOOB
{
	/**
	 * Split an int into bytes by shifting and masking; for 0x12345678 highByte gives 0x12,
	 * thirdByte 0x34, secondByte 0x56 and lowByte 0x78.
	 */
	private static final byte lowByte(int value_) { return (byte)(value_ & 0xFF); }
	private static final byte secondByte(int value_) { return (byte)((value_>>8) & 0xFF); }
	private static final byte thirdByte(int value_) { return (byte)((value_>>16) & 0xFF); }
	private static final byte highByte(int value_) { return (byte)((value_>>24) & 0xFF); }

	/**
	 * Masking with 0xFF drops sign extension, so (byte)0xF0 reads as 240 rather than -16.
	 */
	private static final int unsignedValue(byte b0_)
	{
		return (b0_&0xFF);
	}
	private static final int unsignedValue(byte b1_, byte b0_)
	{
		return (unsignedValue(b1_)<<8)|unsignedValue(b0_);
	}
	/**
	 * Rebuilds a big-endian int; bytes 0x80,0x00,0x00,0x01 give 0x80000001, which is negative
	 * because the top bit lands in the sign bit.
	 */
	private static final int unsignedValue(byte b3_, byte b2_, byte b1_, byte b0_)
	{
		return (unsignedValue(b3_)<<24)|(unsignedValue(b2_)<<16)|(unsignedValue(b1_)<<8)|unsignedValue(b0_);
	}
	/**
	 * Bytes 0xFF,0xFE give 0xFFFE, which reads as -2 once narrowed to a signed short.
	 */
	private static final short toShort(byte b1_, byte b0_)
	{
		return (short)(unsignedValue(b1_, b0_)&0xFFFF);
	}

	/**
	 * Each report method calls through this field, so a null interface makes those calls throw
	 * NullPointerException.
	 */
	private InterfaceTLS intf;

	public TlsProtocolOOB(InterfaceTLS intf_) { intf = intf_; }

	public InterfaceTLS getInterface() { return intf; }
	public void setInterface(InterfaceTLS intf) { this.intf = intf; }

	/** Defines the report ids used in the Out-Of-Band mechanism */
	public abstract static class ReportId
	{
		public static final byte Descriptor = 1;
		public static final byte Status = 2;
		public static final byte Reset = 3;
		public static final byte FactoryResetKey = 14;
		public static final byte FactoryReset = 15;
		public static final byte FirmwareUpdate = (byte)0x80;
		public static final byte ReportSizeCollection = (byte)0xFF;
	};

	/** Defines the descriptor of a device*/
	public static class Descriptor
	{
		public Descriptor(int descriptorFlags_, short idVendor_, short idProduct_, short firmwareRevisionMajor_, short firmwareRevisionMinor_, String modelName_)
		{
			descriptorFlags = descriptorFlags_;
			idVendor = idVendor_;
			idProduct = idProduct_;
			firmwareRevisionMajor = firmwareRevisionMajor_;
			firmwareRevisionMinor = firmwareRevisionMinor_;
			modelName = modelName_;
		}
		public final int getDescriptorFlags() { return descriptorFlags; }
		public final short getIdVendor() { return idVendor; }
		public final short getIdProduct() { return idProduct; }
		public final short getFirmwareRevisionMajor() { return firmwareRevisionMajor; }
		public final short getFirmwareRevisionMinor() { return firmwareRevisionMinor; }
		public final String getModelName() { return modelName; }
		private final int descriptorFlags;
		private final short idVendor;			/**< USB IDs */
		private final short idProduct;
		private final short firmwareRevisionMajor;	/**< Firmware revision ids */
		private final short firmwareRevisionMinor;
		private final String modelName;
	};

	/** Defines the status of a device*/
	public static class Status
	{
		public Status(short oobStatus_, int oobExtendedStatus_)
		{
			oobStatus = oobStatus_;
			oobExtendedStatus = oobExtendedStatus_;
		}
		public final short getOobStatus() { return oobStatus; }
		public final int getOobExtendedStatus() { return oobExtendedStatus; }
		private final short oobStatus;
		private final int oobExtendedStatus;
	};

	/** Defines the reset switches*/
	public static enum ResetFlag
	{
		/** Reset the connection */
		Connection(0),
		/** Reset the tablet using the software method */
		Software(1),
		/** Reset the tablet using the hardware method */
		Hardware(2);

		public final byte getValue() { return value; }
		private ResetFlag(int v) { value = (byte)v; }
		private final byte value;
	};

	/** Reads the report */
	public final Descriptor getDescriptor() throws STUException
	{
		// The descriptor report has 26 bytes: the id at 0, flags at 1–4, vendor id at 5–6, product
		// id at 7–8, firmware major at 9–10, firmware minor at 11–12, and the model name from byte
		// 15.
		byte[] buffer = new byte[26];
		buffer[0] = ReportId.Descriptor;
		intf.getOOB(buffer);
		StringBuilder modelName = new StringBuilder();
		// At most seven bytes are read, so the loop stops at a zero byte or at byte 21, and each
		// byte becomes one char with no charset decoding.
		for(int i=0 ; (i<7) && (buffer[15+i]!=0) ; ++i)
			modelName.append((char)unsignedValue(buffer[15+i]));
		return new Descriptor(
				unsignedValue(buffer[1], buffer[2], buffer[3], buffer[4]),
				toShort(buffer[5], buffer[6]),
				toShort(buffer[7], buffer[8]),
				toShort(buffer[9], buffer[10]),
				toShort(buffer[11], buffer[12]),
				modelName.toString()
				);
	}

	/** Reads the report */
	public final Status getStatus() throws STUException
	{
		// The status short comes from bytes 1–2 and the extended status int from bytes 3–6.
		byte[] buffer = new byte[7];
		buffer[0] = ReportId.Status;
		intf.getOOB(buffer);
		return new Status(
				toShort(buffer[1], buffer[2]),
				unsignedValue(buffer[3], buffer[4], buffer[5], buffer[6])
				);
	}

	/** Reads the factory reset flags */
	public final int getFactoryReset() throws STUException
	{
		byte[] buffer = new byte[5];
		buffer[0] = ReportId.FactoryReset;
		intf.getOOB(buffer);
		return unsignedValue(buffer[1], buffer[2], buffer[3], buffer[4]);
	}
	/** Writes the factory reset flags */
	public final void setFactoryReset(int flags_) throws STUException
	{
		byte[] buffer = new byte[5];
		buffer[0] = ReportId.FactoryReset;
		// The byte order here matches the order getFactoryReset uses to read the flags back.
		buffer[1] = highByte(flags_);
		buffer[2] = thirdByte(flags_);
		buffer[3] = secondByte(flags_);
		buffer[4] = lowByte(flags_);
		intf.setOOB(buffer);
	}

	/** Writes the firmware update flags */
	public final void setFirmwareUpdate(int flags_) throws STUException
	{
		byte[] buffer = new byte[5];
		buffer[0] = ReportId.FirmwareUpdate;
		buffer[1] = highByte(flags_);
		buffer[2] = thirdByte(flags_);
		buffer[3] = secondByte(flags_);
		buffer[4] = lowByte(flags_);
		intf.setOOB(buffer);
	}

	/** Resets the connection, or the controller. */
	public final void setReset(ResetFlag flags_) throws STUException
	{
		byte[] buffer = new byte[2];
		buffer[0] = ReportId.Reset;
		buffer[1] = flags_.getValue();
		intf.setOOB(buffer);
	}

	/** Reads the report size of each report id. */
	public final int[] getReportSizeCollection() throws STUException
	{
		// 512 bytes gives two bytes for each of the 256 report ids.
		byte[] buffer = new byte[512];
		buffer[0] = ReportId.ReportSizeCollection;
		byte[] recvBuffer= intf.getOOB(buffer);
		// Entry i holds the size of report id i, read from bytes 2i and 2i+1 of the returned
		// array; for id 255 that is bytes 510 and 511.
		int out[] = new int[256];
		out[0] = 0;	// Report 0 has no report size
		for(int i=1 ; i<=255 ; ++i)
			out[i]= unsignedValue(recvBuffer[2*i],recvBuffer[2*i+1]);
		return out;
	}
}
