/*
 * Exercises Tablet against the TabletStandIn device, whose product ids and kept screen bytes the
 * tests read directly. Each test connects the tablet field over USB or serial, drives reports
 * through Tablet or the Protocol it hands out, and checks the answers. TabletStandIn keeps one
 * Device per product id for the whole JVM, so connect resets after connecting, and the @After
 * method disconnects so the next test starts unconnected. VENDOR, assertThrows and picture are
 * shared with TabletTlsTest through static imports.
 */
package com.ValneVel.STU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ValneVel.STU.Protocol.BootScreenFlag;
import com.ValneVel.STU.Protocol.DefaultMode;
import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.HandwritingThicknessColor;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.InkingMode;
import com.ValneVel.STU.Protocol.OperationMode;
import com.ValneVel.STU.Protocol.PenDataOptionMode;
import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.Rectangle;
import com.ValneVel.STU.Protocol.RenderingMode;
import com.ValneVel.STU.Protocol.RomStartImageData;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import org.junit.After;
import org.junit.Test;
import standin.TabletStandIn;

public class TabletTest
{
	/**
	 * Matches the default standin.vendorId of TabletStandIn; its open returns 1 for any other
	 * vendor, so usbConnect would report failure.
	 */
	static final short VENDOR = 0x1234;

	/**
	 * JUnit 4 builds a new TabletTest for each test method, so every test gets its own unconnected
	 * Tablet.
	 */
	final Tablet tablet = new Tablet();

	/** Connects over USB to the stand-in tablet of that product id, with its settings as they start. */
	static Tablet connect(Tablet tablet, short productId) throws STUException
	{
		assertEquals(0, tablet.usbConnect(new UsbDevice(VENDOR, productId, "usb"), false));
		// TabletStandIn devices outlive a connection, so without this reset, uids, modes and
		// images set by an earlier test would still be there.
		tablet.reset();
		return tablet;
	}

	@After public void disconnect() { tablet.disconnect(); }

	/**
	 * Like Runnable, but it may throw checked exceptions, so method references such as
	 * tablet::getStatus fit.
	 */
	interface Call { void run() throws Exception; }

	/**
	 * Passes only when call throws an instance of expected, including a subclass. Any other
	 * Throwable is rethrown as an AssertionError with it as the cause. A normal return reaches
	 * fail.
	 */
	static void assertThrows(Class<? extends Throwable> expected, Call call)
	{
		try { call.run(); }
		catch (Throwable t) { if (expected.isInstance(t)) return; throw new AssertionError("threw " + t, t); }
		fail("no " + expected.getSimpleName());
	}

	@Test public void connectsOverUsbAndSerial()
	{
		assertTrue(tablet.isEmpty());
		assertEquals(0, tablet.usbConnect(new UsbDevice(VENDOR, TabletStandIn.RSA_TABLET, "usb"), false));
		assertTrue(tablet.isConnected());
		assertFalse(tablet.isEmpty());
		tablet.disconnect();
		assertFalse(tablet.isConnected());
		assertTrue(tablet.isEmpty());
		assertEquals(0, tablet.serialConnect("COM1", 115200, false));
		assertTrue(tablet.isConnected());
		assertEquals(0, tablet.serialConnect("COM1", false));
		assertNotEquals(0, tablet.usbConnect(new UsbDevice(VENDOR, (short) 0x99, "usb"), false));
		assertNotEquals(0, tablet.serialConnect("COM9", 115200, false));
		assertFalse(tablet.isConnected());
	}

	@Test public void callsBeforeConnectingThrow()
	{
		// Method references are used here, so the calls are made only inside assertThrows.
		assertThrows(NotConnectedException.class, tablet::getStatus);
		assertThrows(NotConnectedException.class, tablet::getInformation);
		assertThrows(NotConnectedException.class, () -> tablet.setUid(1));
		assertThrows(NotConnectedException.class, tablet::getRenderingMode);
	}

	@Test public void readsTheTablet() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		assertEquals(0, tablet.getStatus().getStatusCode());
		assertEquals("TAB-A2", tablet.getInformation().getName());
		assertEquals(320, tablet.getCapability().getScreenWidth());
		assertEquals(200, tablet.getCapability().getScreenHeight());
		assertEquals(TabletStandIn.DH_TABLET, tablet.getHidInformation().getIdProduct());
		assertEquals(0, tablet.getUid());
		assertEquals("U2000000A2", tablet.getUid2());
		assertEquals("ES00000000162", tablet.getEserial());
		assertEquals(TabletStandIn.DH_TABLET, tablet.getProductId());
		assertEquals(256, tablet.getReportCountLengths()[38]);
		// Report 26 appears only in the DH table and report 80 only in the RSA table, so the DH
		// tablet supports the first and not the second.
		assertTrue(tablet.isSupported((byte) 26));
		assertFalse(tablet.isSupported((byte) 80));
		assertFalse(tablet.supportsWrite());
		assertThrows(NotSupportedException.class, tablet::getEncryptionStatus);
	}

	@Test public void settingsAreKeptAndResetBringsThemBack() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.setUid(0x12345678);
		tablet.setDefaultMode(DefaultMode.Vendor);
		tablet.setInkingMode(InkingMode.Off);
		tablet.setInkThreshold(new InkThreshold(300, 200));
		tablet.setHandwritingThicknessColor(new HandwritingThicknessColor(0xF800, 3));
		tablet.setBackgroundColor(0x1234);
		tablet.setHandwritingDisplayArea(new Rectangle(10, 20, 300, 190));
		tablet.setBacklightBrightness(3);
		tablet.setScreenContrast(5);
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		tablet.setReportRate(100);
		tablet.setRenderingMode(RenderingMode.Inverted);
		tablet.setBootScreen(BootScreenFlag.Query);
		// The single data byte 7 is read back through getData()[0] below.
		tablet.setOperationMode(new OperationMode((byte) 1, new byte[] { 7 }));

		assertEquals(0x12345678, tablet.getUid());
		assertEquals(DefaultMode.Vendor.getValue(), tablet.getDefaultMode());
		assertEquals(InkingMode.Off.getValue(), tablet.getInkingMode());
		assertEquals(300, tablet.getInkThreshold().getOnPressureMark());
		assertEquals(200, tablet.getInkThreshold().getOffPressureMark());
		assertEquals(0xF800, tablet.getHandwritingThicknessColor().getPenColor());
		assertEquals(3, tablet.getHandwritingThicknessColor().getPenThickness());
		assertEquals(0x1234, tablet.getBackgroundColor());
		assertEquals(300, tablet.getHandwritingDisplayArea().getLowerRightXpixel());
		assertEquals(20, tablet.getHandwritingDisplayArea().getUpperLeftYpixel());
		assertEquals(3, tablet.getBacklightBrightness());
		assertEquals(5, tablet.getScreenContrast());
		assertEquals(PenDataOptionMode.TimeCountSequence.getValue(), tablet.getPenDataOptionMode());
		assertEquals(100, tablet.getReportRate());
		assertEquals(RenderingMode.Inverted.getValue(), tablet.getRenderingMode());
		assertEquals(BootScreenFlag.Query.getValue(), tablet.getBootScreen());
		assertEquals(1, tablet.getOperationMode().getOperationModeType());
		assertEquals(7, tablet.getOperationMode().getData()[0]);

		// Only a sample of the settings is checked after reset. The ink threshold is compared with
		// ProtocolHelper's factory default rather than a literal, so the test follows that
		// constant.
		tablet.reset();
		assertEquals(0, tablet.getUid());
		assertEquals(ProtocolHelper.k_factoryDefaultInkThreshold.getOnPressureMark(), tablet.getInkThreshold().getOnPressureMark());
		assertEquals(0, tablet.getPenDataOptionMode());
		assertEquals(0, tablet.getOperationMode().getOperationModeType());
	}

	static byte[] picture(int width, int height, EncodingMode mode)
	{
		BufferedImage image = new BufferedImage(width / 2, height / 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); ++x) image.setRGB(x, x % image.getHeight(), 0x204080);
		return ProtocolHelper.resizeAndFlatten(image, width, height, mode, ProtocolHelper.Scale.Stretch, Color.WHITE, 0, false);
	}

	@Test public void imagesReachTheScreen() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		byte[] mono = picture(320, 200, EncodingMode.EncodingMode_1bit);
		tablet.writeImage(EncodingMode.EncodingMode_1bit, mono);
		assertArrayEquals(mono, TabletStandIn.screen(TabletStandIn.DH_TABLET));

		byte[] area = picture(40, 30, EncodingMode.EncodingMode_1bit);
		// Corners are inclusive: x runs from 8 to 47 and y from 10 to 39, which is 40 by 30
		// pixels, matching the picture.
		tablet.writeImageArea(EncodingMode.EncodingMode_1bit, new Rectangle(8, 10, 47, 39), area);
		assertArrayEquals(area, TabletStandIn.screen(TabletStandIn.DH_TABLET));
		assertEquals(47, tablet.getCurrentImageArea().getLowerRightXpixel());
		tablet.setClearScreenArea(new Rectangle(0, 0, 10, 10));
		tablet.setClearScreen();
		assertEquals(0, TabletStandIn.screen(TabletStandIn.DH_TABLET).length);

		tablet.getProtocol().setStartImageData(EncodingMode.EncodingMode_1bit);
		tablet.getStatus();
		tablet.endImageData();
		assertEquals(0, tablet.getStatus().getStatusCode());

		// the RSA tablet takes an image in one piece
		connect(tablet, TabletStandIn.RSA_TABLET);
		byte[] color = picture(800, 480, EncodingMode.EncodingMode_24bit_Bulk);
		tablet.writeImage(EncodingMode.EncodingMode_24bit_Bulk, color);
		assertArrayEquals(color, TabletStandIn.screen(TabletStandIn.RSA_TABLET));
	}

	@Test public void romImagesAreWrittenHashedShownAndDeleted() throws Exception
	{
		connect(tablet, TabletStandIn.RSA_TABLET);
		byte[] image = picture(800, 480, EncodingMode.EncodingMode_1bit);
		tablet.writeRomImage(new RomStartImageData(EncodingMode.EncodingMode_1bit, (byte) 1, false, (byte) 3, new byte[3]), image);
		tablet.setRomImageHash((byte) 1, false, (byte) 3);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(image), tablet.getRomImageHash().getHash());
		tablet.setRomImageDisplay((byte) 1, false, (byte) 3);
		assertArrayEquals(image, TabletStandIn.screen(TabletStandIn.RSA_TABLET));
		// After the ROM image is shown, the current area is the full screen, so the lower right y
		// is 480 - 1.
		assertEquals(479, tablet.getCurrentImageArea().getLowerRightYpixel());
		tablet.setRomImageDelete((byte) 1, false, (byte) 3);
		assertThrows(ErrorCodeException.class, tablet::getRomImageHash);
	}

	@Test public void theProtocolHandedOutReachesTheSameTablet() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		// Writes through the Protocol must be visible through the Tablet, so both must use the
		// same connection.
		Protocol protocol = tablet.getProtocol();
		protocol.setUid(42);
		assertEquals(42, protocol.getUid());
		assertEquals(42, tablet.getUid());
		assertEquals("TAB-A2", protocol.getInformation().getName());
	}

	@Test public void aReportTheStateForbidsEndsThatStateFirst() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.getProtocol().setStartImageData(EncodingMode.EncodingMode_1bit);
		// Status 1 means image data is open, and a uid set is not allowed in that state.
		assertEquals(1, tablet.getStatus().getStatusCode());
		tablet.setUid(9);	// the image data is abandoned, then the uid sent
		assertEquals(9, tablet.getUid());
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@Test public void aReportTheTabletRefusesThrows() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.getProtocol().setStartCapture(1);
		assertThrows(ErrorCodeException.class, () -> tablet.setClearScreenArea(new Rectangle(0, 0, 1, 1)));
	}

	@Test public void connectingBringsABusyTabletBackToReady() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET).getProtocol().setStartCapture(1);
		// The tablet is still capturing from the line above. Reconnecting over USB, and then over
		// serial, which reaches the same DH_TABLET device, is expected to leave it ready with
		// status 0.
		assertEquals(0, tablet.usbConnect(new UsbDevice(VENDOR, TabletStandIn.DH_TABLET, "usb"), false));
		assertEquals(0, tablet.getStatus().getStatusCode());
		tablet.getProtocol().setStartImageData(EncodingMode.EncodingMode_1bit);
		assertEquals(0, tablet.serialConnect("COM1", 115200, false));
		assertEquals(0, tablet.getStatus().getStatusCode());
	}
}
