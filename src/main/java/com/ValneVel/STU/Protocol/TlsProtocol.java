package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.STUException;

/** Builds and decodes the packets of the TLS protocol */
public final class TlsProtocol
{
	/**
	 * Header layout: bytes 0-3 hold the total packet length big-endian, and bytes 4-5 hold the
	 * packet ID big-endian. The payload starts at byte 6.
	 */
	public static final int PACKET_HEADER_SIZE = 6;

	/**
	 * These extract single bytes for big-endian fields. Each keeps only 8 bits, so bits above the
	 * field width are dropped without error.
	 */
	private static final byte lowByte(int value_) { return (byte)(value_ & 0xFF); }
	private static final byte secondByte(int value_) { return (byte)((value_>>8) & 0xFF); }
	private static final byte thirdByte(int value_) { return (byte)((value_>>16) & 0xFF); }
	private static final byte highByte(int value_) { return (byte)((value_>>24) & 0xFF); }

	/**
	 * Masking with 0xFF stops sign extension, so the byte 0xFE reads as 254 rather than -2.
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
	 * Big-endian 32-bit read. A first byte of 0x80 or above gives a negative int.
	 */
	private static final int unsignedValue(byte b3_, byte b2_, byte b1_, byte b0_)
	{
		return (unsignedValue(b3_)<<24)|(unsignedValue(b2_)<<16)|(unsignedValue(b1_)<<8)|unsignedValue(b0_);
	}
	/**
	 * Big-endian 16-bit read. For example, 0x80,0x00 gives (short)0x8000 = -32768, the same value
	 * as the negative status constants below.
	 */
	private static final short toShort(byte b1_, byte b0_)
	{
		return (short)(unsignedValue(b1_, b0_)&0xFFFF);
	}

	private InterfaceTLS intf;

	public TlsProtocol(InterfaceTLS intf_) { intf = intf_; }

	public InterfaceTLS getInterface() { return intf; }
	public void setInterface(InterfaceTLS intf_) { intf = intf_; }

	/** Defines the unique packet ID for each TLS packet */
	public abstract static class PacketId
	{
		public static final short ProtocolVersion	= 0x01;
		public static final short GenerateCSR	= 0x10;
		public static final short GenerateCSR_Cancel = 0x11;
		public static final short ImportCertificate = 0x12;
		public static final short DestroyCertificate = 0x13;
		public static final short UpdateCRL = 0x14;
		public static final short DeleteCRL = 0x15;
		public static final short CurrentCertificate = 0x16;

		public static final short ReturnValue = (short)0x80;	/**< return value/status */

		/* packet IDs for legacy control interface */
		public static final short Legacy_GetFeature = 0x102;
		public static final short Legacy_SetFeature = 0x103;
		public static final short Legacy_PenData = 0x104;
		public static final short Legacy_EventData = 0x105;
		public static final short Legacy_Write = 0x106;
	}

	/** Defines the return value status of a TLS report */
	public abstract static class ReturnValueStatus
	{
		public static final short Success				= 0;
		public static final short Pending				= 0x4001;
		public static final short Pending_CSR		= 0x4002;
		public static final short CSR				= 0x4003;
		public static final short Pending_CRL		= 0x4004;
		/**
		 * Values from 0x8000 up are negative as Java shorts, so a signed comparison ranks every
		 * error below Success. The pending values stay positive.
		 */
		public static final short Error      		= (short)0x8000;
		public static final short Error_Busy    	= (short)0x8001;
		public static final short Error_Unspecified	= (short)0xFFFF;
	}

	/** Base report returned by the device for all TLS packets */
	public static class ReturnValue
	{
		/**
		 * size is the total length from header bytes 0-3, header included.
		 */
		public ReturnValue(int size_, short packetId_, short returnValueStatus_)
		{
			size = size_;
			packetId = packetId_;
			returnValueStatus = returnValueStatus_;
		}
		public final int getSize() { return size; }
		public final short getPacketId() { return packetId; }
		public final short getReturnValueStatus() { return returnValueStatus; }
		private final int size;
		private final short packetId;
		private final short returnValueStatus;
	}

	/** Builds the send hint of a packet from its packet ID and, for legacy feature packets, the byte following the header */
	public static SendHint makeSendHint(byte buffer_[])
	{
		// A buffer shorter than the header gets packet ID 0. The version byte is taken from byte 6
		// only for legacy get/set feature packets that have it; otherwise it stays 0.
		short packetId = 0;
		if (buffer_.length >= PACKET_HEADER_SIZE)
			packetId = decodeReport_packetId(buffer_);

		byte version = 0;
		if (buffer_.length >= PACKET_HEADER_SIZE+1)
			if ((packetId == PacketId.Legacy_GetFeature) || (packetId == PacketId.Legacy_SetFeature))
				version = buffer_[6];
		return new SendHint(packetId, version);
	}

	public static class ReturnValue_ProtocolVersion extends ReturnValue
	{
		/**
		 * The levels array is cloned here and in the getter, so neither the caller's array nor the
		 * returned one can change this object. A null array throws NullPointerException.
		 */
		public ReturnValue_ProtocolVersion(ReturnValue retVal_, short activeLevel_, short[] supportedLevels_) 
		{ 
			super(retVal_.getSize(), retVal_.getPacketId(), retVal_.getReturnValueStatus());
			activeLevel = activeLevel_; 
			supportedLevels = supportedLevels_.clone(); 
		}
		public final short getActiveLevel() { return activeLevel; }
		public final short[] getSupportedLevels() { return supportedLevels.clone(); }
		private final short activeLevel;
		private final short[] supportedLevels;
	}

	public static class ReturnValue_Pending extends ReturnValue
	{
		public ReturnValue_Pending(ReturnValue retVal_, short counter_, byte statusFlags_) 
		{ 
			super(retVal_.getSize(), retVal_.getPacketId(), retVal_.getReturnValueStatus());
			counter = counter_; 
			statusFlags = statusFlags_; 
		}
		public final short getCounter() { return counter; }
		public final byte getStatusFlags() { return statusFlags; }
		private final short counter;
		private final byte statusFlags;
	}
	public static class ReturnValue_GenerateCSR extends ReturnValue
	{
		public ReturnValue_GenerateCSR(ReturnValue retVal_, byte[] csr_) 
		{ 
			super(retVal_.getSize(), retVal_.getPacketId(), retVal_.getReturnValueStatus());
			// The CSR is cloned on the way in and out, and a null array throws.
			csr = csr_.clone(); 
		}
		public final byte[] getCSR() { return csr.clone(); }
		private byte[] csr;
	}
	public static class ReturnValue_CurrentCertificate extends ReturnValue
	{
		public ReturnValue_CurrentCertificate(ReturnValue retVal_, byte certificateIndex_, byte[] certificateDER_) 
		{ 
			super(retVal_.getSize(), retVal_.getPacketId(), retVal_.getReturnValueStatus());
			certificateIndex = certificateIndex_; 
			// The DER bytes are cloned on the way in and out, and a null array throws.
			certificateDER = certificateDER_.clone(); 
		}
		public final byte getCertificateIndex() { return certificateIndex; }
		public final byte[] getCertificateDER() { return certificateDER.clone(); }
		byte certificateIndex;
		private byte[] certificateDER;
	}

	/**
	 * The length field is the whole buffer length, header included, so the buffer must already
	 * have its final size. For example, an 8-byte packet gets 00 00 00 08. The buffer needs at
	 * least 6 bytes.
	 */
	public static void setPacketHeader(byte buffer_[], short packetId_)
	{
		buffer_[0] = highByte(buffer_.length);
		buffer_[1] = thirdByte(buffer_.length);
		buffer_[2] = secondByte(buffer_.length);
		buffer_[3] = lowByte(buffer_.length);
		buffer_[4] = secondByte(packetId_);
		buffer_[5] = lowByte(packetId_);
	}

	public static int decodeReport_size(byte buffer_[])
	{
		// This is only read from the header; it is not checked against buffer_.length.
		return unsignedValue(buffer_[0], buffer_[1], buffer_[2], buffer_[3]);
	}
	public static short decodeReport_packetId(byte buffer_[])
	{
		return toShort(buffer_[4], buffer_[5]);
	}
	public static short decodeReport_returnValueStatus(byte buffer_[])
	{
		// The status follows the header at bytes 6-7, so every decoded report needs at least 8
		// bytes.
		return toShort(buffer_[6], buffer_[7]);
	}

	public static ReturnValue decodeReport_ReturnValue(byte buffer_[])
	{
		return new ReturnValue(decodeReport_size(buffer_), decodeReport_packetId(buffer_), decodeReport_returnValueStatus(buffer_));
	}
	public static ReturnValue_ProtocolVersion decodeReport_ReturnValue_ProtocolVersion(byte buffer_[])
	{
		// The active level is at bytes 8-9, then two-byte supported levels run to the end. An odd
		// trailing byte is ignored: a 15-byte buffer gives (15-10)/2 = 2 levels, and byte 14 is
		// dropped. A 10-byte buffer gives no levels.
		short activeLevel = toShort(buffer_[8],buffer_[9]);
		short[] supportedLevels = new short[(buffer_.length-10)/2];
		for(int i=0 ; i<supportedLevels.length ; ++i)
			supportedLevels[i] = toShort(buffer_[10+i*2],buffer_[11+i*2]);

		return new ReturnValue_ProtocolVersion(decodeReport_ReturnValue(buffer_), activeLevel, supportedLevels);
	}
	public static ReturnValue_Pending decodeReport_ReturnValue_Pending(byte buffer_[])
	{
		// The counter is at bytes 8-9 and the flags at byte 10, so at least 11 bytes are needed.
		// Anything after byte 10 is ignored.
		short counter = toShort(buffer_[8],buffer_[9]);
		byte statusFlags = buffer_[10];

		return new ReturnValue_Pending(decodeReport_ReturnValue(buffer_), counter, statusFlags);
	}
	public static ReturnValue_GenerateCSR decodeReport_ReturnValue_GenerateCSR(byte buffer_[])
	{
		// Everything after the status is CSR data. An 8-byte buffer gives an empty CSR; a shorter
		// one makes the array size negative and throws.
		byte[] csr = new byte[buffer_.length-8];
		System.arraycopy(buffer_, 8, csr, 0, csr.length);

		return new ReturnValue_GenerateCSR(decodeReport_ReturnValue(buffer_),csr);
	}
	public static ReturnValue_CurrentCertificate decodeReport_ReturnValue_CurrentCertificate(byte buffer_[])
	{
		// The index is at byte 8 and the DER runs from byte 9 to the end, so at least 9 bytes are
		// needed.
		byte certificateIndex = buffer_[8];

		byte[] certificateDER = new byte[buffer_.length-9];
		System.arraycopy(buffer_, 9, certificateDER, 0, certificateDER.length);

		return new ReturnValue_CurrentCertificate(decodeReport_ReturnValue(buffer_),certificateIndex,certificateDER);
	}

	/** Decodes a plain return value report; the decoded value is not handed back to the caller */
	public static void decodeReport(byte buffer_[],ReturnValue out_) { out_=decodeReport_ReturnValue(buffer_); }
	/** Decodes a protocol version report; the decoded value is not handed back to the caller */
	public static void decodeReport(byte buffer_[], ReturnValue_ProtocolVersion out_) { out_=decodeReport_ReturnValue_ProtocolVersion(buffer_); }
	/** Decodes a pending report; the decoded value is not handed back to the caller */
	public static void decodeReport(byte buffer_[], ReturnValue_Pending out_) { out_=decodeReport_ReturnValue_Pending(buffer_); }
	/** Decodes a Certificate Signing Request (CSR) report; the decoded value is not handed back to the caller */
	public static void decodeReport(byte buffer_[], ReturnValue_GenerateCSR out_) { out_=decodeReport_ReturnValue_GenerateCSR(buffer_); }
	/** Decodes a current certificate report; the decoded value is not handed back to the caller */
	public static void decodeReport(byte buffer_[], ReturnValue_CurrentCertificate out_) { out_=decodeReport_ReturnValue_CurrentCertificate(buffer_); }

	/** Sends the requested protocol version and returns the device's protocol version report. */
	public ReturnValue_ProtocolVersion sendProtocolVersion(short protocolVersion_) throws STUException
	{
		// The packet is the header plus the requested version, big-endian, at bytes 6-7.
		byte[] buffer = new byte[PACKET_HEADER_SIZE+2];
		setPacketHeader(buffer, PacketId.ProtocolVersion);
		buffer[6] = secondByte(protocolVersion_);
		buffer[7] = lowByte(protocolVersion_);
		return decodeReport_ReturnValue_ProtocolVersion(intf.send(buffer));
	}

	/** Requests generation of a Certificate Signing Request (CSR). The reports are delivered through the returned queue. */
	public InterfaceQueue sendGenerateCSR(short keySize_, String commonName_, String company_, String department_, String city_, String state_, String country_, String email_, String subjectDNSName_) throws STUException
	{
		// getBytes() uses the JVM's default charset, so non-ASCII text encodes differently between
		// platforms. A null field throws NullPointerException. The array order sets the field
		// order on the wire.
		final byte[][] cn = new byte[][]
		{
			commonName_.getBytes(), 
			company_.getBytes(), 
			department_.getBytes(), 
			city_.getBytes(), 
			state_.getBytes(), 
			country_.getBytes(), 
			email_.getBytes(), 
			subjectDNSName_.getBytes()
		};
		// Each field takes its length plus one terminator byte. For example, commonName "ab" with
		// the other seven empty gives 6+2+3+7 = 18 bytes.
		int size = PACKET_HEADER_SIZE+2+
		cn[0].length+1+		// add an extra byte to cater for NULL terminator
		cn[1].length+1+
		cn[2].length+1+
		cn[3].length+1+
		cn[4].length+1+
		cn[5].length+1+
		cn[6].length+1+
		cn[7].length+1;
		byte[] buffer = new byte[size];
		// Fields start after the key size at bytes 6-7.
		int i = PACKET_HEADER_SIZE+2;
		setPacketHeader(buffer, PacketId.GenerateCSR);
		buffer[6] = secondByte(keySize_);
		buffer[7] = lowByte(keySize_);
		for (int k = 0 ; k < cn.length ; ++k)
		{
			System.arraycopy(cn[k], 0, buffer, i, cn[k].length);
			i += cn[k].length;
			buffer[i++] = 0;	// NULL terminate C-string fields
		}
		// This returns the tag-selected queue instead of a single decoded report. The caller reads
		// the reports from it and decodes them with the decodeReport_ methods.
		return intf.send(buffer, InterfaceTLS.InterfaceQueueSelector.tag);
	}

	/** Cancels the generation of the CSR. */
	public ReturnValue sendGenerateCSR_Cancel() throws STUException
	{
		byte[] buffer = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(buffer, PacketId.GenerateCSR_Cancel);
		return decodeReport_ReturnValue(intf.send(buffer));
	}

	/** Client authentication mode used when importing a certificate. */
	public static enum ClientAuthentication
	{
		/**
		 * The value is written as the single byte that follows the ImportCertificate header.
		 */
		Single(0),
		Mutual(1);

		public final byte getValue() { return value; }
		private ClientAuthentication(int v) { value = (byte)v; }
		private final byte value;
	}

	/** Loads an X.509 certificate into the device. */
	public ReturnValue sendImportCertificate(ClientAuthentication reqLevel_, byte[] certificate_) throws STUException
	{
		// Layout: header, one authentication byte at byte 6, then the certificate bytes to the
		// end. The length field covers all of them.
		byte[] buffer = new byte[PACKET_HEADER_SIZE+1+certificate_.length];
		setPacketHeader(buffer, PacketId.ImportCertificate);
		buffer[6] = reqLevel_.getValue();
		System.arraycopy(certificate_, 0, buffer, PACKET_HEADER_SIZE+1, certificate_.length);
		return decodeReport_ReturnValue(intf.send(buffer));
	}
	/** Deletes the X.509 certificate from the device. */
	public ReturnValue sendDestroyCertificate() throws STUException
	{
		byte[] buffer = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(buffer, PacketId.DestroyCertificate);
		return decodeReport_ReturnValue(intf.send(buffer));
	}
	/** Imports a certificate revocation list. The reports are delivered through the returned queue. */
	public InterfaceQueue sendUpdateCRL(byte[] src_) throws STUException
	{
		// The CRL bytes follow the header directly, with no fields in between.
		byte[] buffer = new byte[PACKET_HEADER_SIZE+src_.length];
		setPacketHeader(buffer, PacketId.UpdateCRL);
		System.arraycopy(src_, 0, buffer, PACKET_HEADER_SIZE, src_.length);
		return intf.send(buffer, InterfaceTLS.InterfaceQueueSelector.tag);
	}
	/** Deletes the certificate revocation list from the device. */
	public ReturnValue sendDeleteCRL() throws STUException
	{
		byte[] buffer = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(buffer, PacketId.DeleteCRL);
		return decodeReport_ReturnValue(intf.send(buffer));
	}
	/** Retrieves the details of the currently installed certificate */
	public ReturnValue_CurrentCertificate sendCurrentCertificate() throws STUException
	{
		byte[] buffer = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(buffer, PacketId.CurrentCertificate);
		return decodeReport_ReturnValue_CurrentCertificate(intf.send(buffer));
	}
}
