package com.ValneVel.STU;

import static com.ValneVel.STU.TabletTest.VENDOR;
import static com.ValneVel.STU.TabletTest.assertThrows;
import static com.ValneVel.STU.TabletTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.SendException;
import com.ValneVel.STU.Protocol.SendHint;
import com.ValneVel.STU.Protocol.TlsProtocol;
import com.ValneVel.STU.Protocol.TlsProtocolOOB;
import org.junit.After;
import org.junit.Test;
import standin.TabletStandIn;

public class TabletTlsTest
{
	final Tablet tablet = new Tablet();
	final TlsInterface tls = new TlsInterface();

	@After public void disconnect()
	{
		tablet.disconnect();
		tls.disconnect();
	}

	private TlsInterface connectInterface() throws STUException
	{
		assertEquals(0, tls.connect(new TlsDevice_libusb(VENDOR, TabletStandIn.DH_TABLET, "tls"), InterfaceTLS.ConnectOption.SSL));
		return tls;
	}

	@Test public void tabletJobsRunOverTls() throws Exception
	{
		assertNotEquals(0, tablet.tlsConnect(new TlsDevice_Win32(VENDOR, TabletStandIn.DH_TABLET, "tls")));
		assertEquals(0, tablet.tlsConnect(new TlsDevice_libusb(VENDOR, TabletStandIn.DH_TABLET, "tls")));
		// This is the same DH_TABLET device TabletTest uses within the JVM, so its state is reset
		// first.
		tablet.reset();
		assertEquals("TAB-A2", tablet.getInformation().getName());
		assertEquals(TabletStandIn.DH_TABLET, tablet.getProductId());
		assertEquals(256, tablet.getReportCountLengths()[38]);
		tablet.setInkThreshold(new InkThreshold(50, 40));
		assertEquals(50, tablet.getInkThreshold().getOnPressureMark());

		byte[] mono = picture(320, 200, EncodingMode.EncodingMode_1bit);
		tablet.writeImage(EncodingMode.EncodingMode_1bit, mono);
		assertArrayEquals(mono, TabletStandIn.screen(TabletStandIn.DH_TABLET));
		byte[] bulk = picture(320, 200, EncodingMode.EncodingMode_16bit_Bulk);
		tablet.writeImage(EncodingMode.EncodingMode_16bit_Bulk, bulk);
		assertArrayEquals(bulk, TabletStandIn.screen(TabletStandIn.DH_TABLET));
	}

	@Test public void penDataArrivesInTlsPackets() throws Exception
	{
		TabletCaptureTest.penSamples();
		assertEquals(0, tablet.tlsConnect(new TlsDevice_libusb(VENDOR, TabletStandIn.DH_TABLET, "tls")));
		Recorder recorder = new Recorder();
		tablet.addTabletHandler(recorder.handler(ITabletHandler.class));
		PenData penData = (PenData) recorder.next("onPenData", 5000);
		assertEquals(TabletCaptureTest.SAMPLES[0][0], penData.getX());
		assertEquals(TabletCaptureTest.SAMPLES[0][1], penData.getY());
	}

	@Test public void certificatesAndTheRevocationListAreKept() throws Exception
	{
		TlsProtocol protocol = new TlsProtocol(connectInterface());
		TlsProtocol.ReturnValue_ProtocolVersion version = protocol.sendProtocolVersion((short) 2);
		assertEquals(2, version.getActiveLevel());
		assertArrayEquals(new short[] { 1, 2 }, version.getSupportedLevels());

		InterfaceQueue csr = protocol.sendGenerateCSR((short) 2048, "signer", "company", "", "city", "", "DE", "a@b.c", "host");
		byte[] pending = csr.wait_until_getReport(new java.util.Date(System.currentTimeMillis() + 1000));
		assertEquals(TlsProtocol.ReturnValueStatus.Pending_CSR, TlsProtocol.decodeReport_ReturnValue_Pending(pending).getReturnValueStatus());
		byte[] request = csr.wait_until_getReport(new java.util.Date(System.currentTimeMillis() + 1000));
		String text = new String(TlsProtocol.decodeReport_ReturnValue_GenerateCSR(request).getCSR());
		assertTrue(text, text.contains("CN=signer") && text.contains("keySize=2048"));
		assertEquals(0, protocol.sendGenerateCSR_Cancel().getReturnValueStatus());

		assertEquals(0, protocol.sendImportCertificate(TlsProtocol.ClientAuthentication.Mutual, new byte[] { 0x30, 1, 2 }).getReturnValueStatus());
		assertArrayEquals(new byte[] { 0x30, 1, 2 }, protocol.sendCurrentCertificate().getCertificateDER());
		assertEquals(0, protocol.sendDestroyCertificate().getReturnValueStatus());
		assertThrows(SendException.class, protocol::sendCurrentCertificate);

		// Like the CSR, the CRL update answers twice on its queue: Pending_CRL first, then
		// success.
		InterfaceQueue crl = protocol.sendUpdateCRL(new byte[] { 1, 2, 3 });
		java.util.Date soon = new java.util.Date(System.currentTimeMillis() + 1000);
		assertEquals(TlsProtocol.ReturnValueStatus.Pending_CRL, TlsProtocol.decodeReport_returnValueStatus(crl.wait_until_getReport(soon)));
		assertEquals(0, TlsProtocol.decodeReport_returnValueStatus(crl.wait_until_getReport(soon)));
		assertEquals(0, protocol.sendDeleteCRL().getReturnValueStatus());
	}

	@Test public void outOfBandReportsAreAnswered() throws Exception
	{
		TlsProtocolOOB oob = new TlsProtocolOOB(connectInterface());
		TlsProtocolOOB.Descriptor descriptor = oob.getDescriptor();
		assertEquals(VENDOR, descriptor.getIdVendor());
		assertEquals(TabletStandIn.DH_TABLET, descriptor.getIdProduct());
		assertEquals("TAB-A2", descriptor.getModelName());
		// The factory-reset value is kept by the device and read back unchanged. The firmware
		// update is only set.
		oob.setFactoryReset(0x01020304);
		assertEquals(0x01020304, oob.getFactoryReset());
		oob.setFirmwareUpdate(1);
		assertEquals(256, oob.getReportSizeCollection()[38]);

		// A plain Protocol over the same interface starts capture, and the out-of-band status
		// reports it as 2. The test expects a Software reset to bring it back to 0.
		new com.ValneVel.STU.Protocol.Protocol(tls).setStartCapture(3);
		assertEquals(2, oob.getStatus().getOobStatus());
		oob.setReset(TlsProtocolOOB.ResetFlag.Software);
		assertEquals(0, oob.getStatus().getOobStatus());
	}

	@Test public void repliesThatDoNotFitAreErrors() throws Exception
	{
		connectInterface();
		// a get whose reply is longer than the buffer it fills
		assertThrows(STUException.class, () -> tls.get(new byte[] { 3, 0, 0 }));
		// a set the tablet refuses in its state comes back with an error status
		assertThrows(SendException.class, () -> tls.set(new byte[] { 38, 0, 0 }));
		// no reply at all
		assertThrows(TimeoutException.class, () -> ProtocolHelper.waitForReturn(new InterfaceQueue(), 50, new SendHint()));
	}
}
