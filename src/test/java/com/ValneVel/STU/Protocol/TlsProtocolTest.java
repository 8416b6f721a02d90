/*
 * Checks the byte layout of TLS packets and their decoding. A header holds a four-byte big-endian
 * total length and a two-byte packet id, and is followed by the payload. The tests build packets,
 * derive send hints from them, and decode each kind of return value from payload bytes laid out by
 * hand.
 */
package com.ValneVel.STU.Protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TlsProtocolTest
{
	/**
	 * Writes the header for a length of PACKET_HEADER_SIZE plus the payload, then the payload ints
	 * narrowed to bytes.
	 */
	private static byte[] packet(int packetId, int... payload)
	{
		byte[] buffer = new byte[TlsProtocol.PACKET_HEADER_SIZE + payload.length];
		TlsProtocol.setPacketHeader(buffer, (short) packetId);
		for (int i = 0; i < payload.length; ++i) buffer[TlsProtocol.PACKET_HEADER_SIZE + i] = (byte) payload[i];
		return buffer;
	}

	@Test public void headerHoldsTheLengthAndPacketId()
	{
		// The length counts the header: 6 header bytes plus 2 payload bytes give 0,0,0,8, and id
		// 0x103 gives 1,3. The legacy get report is 6 + 1 = 7 bytes, with id 0x0102.
		assertArrayEquals(new byte[] { 0, 0, 0, 8, 1, 3, 10, 20 }, packet(0x103, 10, 20));
		assertArrayEquals(new byte[] { 0, 0, 0, 7, 1, 2, 3 }, ProtocolHelper.makeLegacyGetReport((byte) 3));
		assertArrayEquals(new byte[] { 0, 0, 0, 8, 1, 6, 5, 6 }, ProtocolHelper.makeLegacyWrite(new byte[] { 5, 6 }));
	}

	@Test public void sendHintTakesTheReportIdOfLegacyFeaturePacketsOnly()
	{
		// The version of a SetFeature hint is the first payload byte, here report id 34; a Write
		// packet gives version 0 even when that byte is 34.
		SendHint get = TlsProtocol.makeSendHint(ProtocolHelper.makeLegacySetReport(new byte[] { 34, 1 }));
		assertEquals(TlsProtocol.PacketId.Legacy_SetFeature, get.getPacketId());
		assertEquals(34, get.getVersion());
		SendHint write = TlsProtocol.makeSendHint(ProtocolHelper.makeLegacyWrite(new byte[] { 34 }));
		assertEquals(TlsProtocol.PacketId.Legacy_Write, write.getPacketId());
		assertEquals(0, write.getVersion());
		// A buffer shorter than a header gives packet id 0.
		assertEquals(0, TlsProtocol.makeSendHint(new byte[3]).getPacketId());
	}

	@Test public void returnValuesAreDecodedInEachForm()
	{
		// 15 bytes: the odd last byte is no level
		TlsProtocol.ReturnValue_ProtocolVersion version = TlsProtocol.decodeReport_ReturnValue_ProtocolVersion(packet(0x80, 0, 0, 0, 2, 0, 1, 0, 2, 9));
		// The payload is status 0,0, then active level 0,2, then two-byte levels 0,1 and 0,2; with
		// the header, the 9 payload bytes make the size 15.
		assertEquals(15, version.getSize());
		assertEquals(2, version.getActiveLevel());
		assertArrayEquals(new short[] { 1, 2 }, version.getSupportedLevels());

		// The status bytes 0x40, 0x02 decode as Pending_CSR, 0,7 as counter 7, and the one byte 3
		// as the status flags.
		TlsProtocol.ReturnValue_Pending pending = TlsProtocol.decodeReport_ReturnValue_Pending(packet(0x80, 0x40, 0x02, 0, 7, 3));
		assertEquals(TlsProtocol.ReturnValueStatus.Pending_CSR, pending.getReturnValueStatus());
		assertEquals(7, pending.getCounter());
		assertEquals(3, pending.getStatusFlags());

		// After the two status bytes, everything that is left is the CSR.
		assertArrayEquals(new byte[] { 1, 2 }, TlsProtocol.decodeReport_ReturnValue_GenerateCSR(packet(0x80, 0x40, 0x03, 1, 2)).getCSR());

		// After status 0,0, one byte gives certificate index 4 and the remaining bytes 5, 6 give
		// the DER.
		TlsProtocol.ReturnValue_CurrentCertificate certificate = TlsProtocol.decodeReport_ReturnValue_CurrentCertificate(packet(0x80, 0, 0, 4, 5, 6));
		assertEquals(4, certificate.getCertificateIndex());
		assertArrayEquals(new byte[] { 5, 6 }, certificate.getCertificateDER());

		// Status bytes 0x80, 0x00 decode as Error.
		assertEquals(TlsProtocol.ReturnValueStatus.Error, TlsProtocol.decodeReport_ReturnValue(packet(0x80, 0x80, 0)).getReturnValueStatus());
	}
}
