/*
 * Feeds raw report bytes to a ReportHandler and records which handler callbacks fire and with
 * what. The report may hold several records back to back. handleReport returns null once every
 * byte has been used, and otherwise returns the bytes from the first record it could not decode.
 * Encrypted records first go through onDecrypt, then are decoded into two samples.
 */
package com.ValneVel.STU.Protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ValneVel.STU.Recorder;
import org.junit.Test;

public class ReportHandlerTest
{
	private final Recorder recorder = new Recorder();
	/**
	 * JUnit builds a new test object for each test, so each test starts with a fresh handler and
	 * an empty Recorder, joined by the initializer that follows.
	 */
	private final ReportHandler reportHandler = new ReportHandler();
	{ reportHandler.addReportHandler(recorder.handler(IReportHandler.class)); }

	// pen data at x 0x0102, y 0x0304, pressure 0x123, and a pen data option record of 0x0506
	private static final byte[] PEN = { 0x01, (byte) 0x91, 0x23, 1, 2, 3, 4 };
	/**
	 * Report id 0x30, then the same seven pen bytes as PEN, then 5, 6, read high byte first as
	 * option 0x0506.
	 */
	private static final byte[] OPTION = { 0x30, (byte) 0x91, 0x23, 1, 2, 3, 4, 5, 6 };

	private static byte[] join(byte[]... parts)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test public void everyRecordOfAReportIsHandedOn() throws Exception
	{
		// The null result means both records were used up; the recorder gets them in report order.
		assertNull(reportHandler.handleReport(join(PEN, OPTION)));
		PenData penData = (PenData) recorder.next("onPenData", 0);
		assertEquals(0x0102, penData.getX());
		assertEquals(0x0304, penData.getY());
		assertEquals(0x123, penData.getPressure());
		assertEquals(1, penData.getSw());
		assertEquals(0x0506, ((PenDataOption) recorder.next("onPenDataOption", 0)).getOption());
	}

	@Test public void whatFollowsAnUnknownOrTruncatedRecordComesBack()
	{
		// The PEN record before the unknown id 0x7f is still handed on, and only the tail from
		// 0x7f onward comes back.
		assertArrayEquals(new byte[] { 0x7f, 1 }, reportHandler.handleReport(join(PEN, new byte[] { 0x7f, 1 })));
		assertEquals("onPenData", recorder.drain());
		// a pen data record one byte short
		assertArrayEquals(new byte[] { 0x01, 1, 2, 3, 4, 5 }, reportHandler.handleReport(new byte[] { 0x01, 1, 2, 3, 4, 5 }));
		// an encrypted pen data record one byte short
		byte[] shortEncrypted = join(new byte[] { 0x10 }, new byte[15]);
		// Id 0x10 with 15 bytes is one byte short of the 16-byte block used in
		// encryptedRecordsAreOpenedBeforeDecoding, so the whole array comes back.
		assertArrayEquals(shortEncrypted, reportHandler.handleReport(shortEncrypted));
		// The empty drain shows that neither short record reached the handler, not even onDecrypt.
		assertEquals("", recorder.drain());
	}

	@Test public void aTlsReportCarriesTheRecordsAfterItsPacketHeader() throws Exception
	{
		// The PEN record follows room for the packet header, which setPacketHeader then fills with
		// the length and packet id.
		byte[] packet = join(new byte[TlsProtocol.PACKET_HEADER_SIZE], PEN);
		TlsProtocol.setPacketHeader(packet, TlsProtocol.PacketId.Legacy_PenData);
		// With true, the header bytes are skipped and the records after them are decoded.
		assertNull(reportHandler.handleReport(packet, true));
		assertEquals(0x0102, ((PenData) recorder.next("onPenData", 0)).getX());
	}

	@Test public void encryptedRecordsAreOpenedBeforeDecoding() throws Exception
	{
		// the recorder's onDecrypt hands the block back as it is
		byte[] block = { 0, 0, 0, 9, (byte) 0x91, 0x23, 1, 2, 3, 4, (byte) 0x80, 0, 0, 5, 0, 6 };
		assertNull(reportHandler.handleReport(join(new byte[] { 0x10 }, block)));
		// onDecrypt gets the 16 bytes after id 0x10, before anything is decoded.
		assertArrayEquals(block, (byte[]) recorder.next("onDecrypt", 0));
		// The block decodes as a four-byte bulk count (0,0,0,9 gives 9), then two 6-byte samples
		// with no report id: 0x91,0x23,1,2,3,4 gives x 0x0102, and 0x80,0,0,5,0,6 gives x 5.
		PenDataEncrypted encrypted = (PenDataEncrypted) recorder.next("onPenDataEncrypted", 0);
		assertEquals(9, encrypted.getBulkCount());
		assertEquals(0x0102, encrypted.getPenData1().getX());
		assertEquals(5, encrypted.getPenData2().getX());
	}
}
