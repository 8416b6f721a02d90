/*
 * Runs a Tablet against devices reached through TabletStandIn, with pen samples taken from
 * SAMPLES. The tests cover plain pen data, each pen data option mode, Diffie-Hellman and RSA
 * encrypted capture, a setting changed in the middle of a capture, and the errors for a missing
 * key handler or for a status that never comes. Each test records callbacks through a Recorder and
 * waits on them by name. After each test the tablet is reset and disconnected, so the next test
 * starts from a new connection.
 */
package com.ValneVel.STU;

import static com.ValneVel.STU.TabletTest.assertThrows;
import static com.ValneVel.STU.TabletTest.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ValneVel.STU.Protocol.DHbase;
import com.ValneVel.STU.Protocol.DHprime;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataOptionMode;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.SymmetricKeyType;
import example.TabletExample;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.TabletStandIn;

public class TabletCaptureTest
{
	// the pen samples the stand-in tablet sends: x, y and pressure
	static final int[][] SAMPLES = { { 100, 50, 0 }, { 110, 55, 300 }, { 120, 60, 400 }, { 130, 65, 0 } };

	/**
	 * Built with both TabletExample key handlers, so startCapture works with either the DH or the
	 * RSA device; captureNeedsAHandlerTheTabletCanUse shows what fails with only one handler.
	 */
	final Tablet tablet = new Tablet(new TabletExample.DiffieHellmanHandler(), new TabletExample.RsaHandler());
	final Recorder recorder = new Recorder();

	/**
	 * Runs once before any test. It writes SAMPLES as lines of "x y pressure" to a temp file
	 * deleted on exit, and names that file in the standin.penFile system property.
	 */
	@BeforeClass public static void penSamples() throws Exception
	{
		File file = File.createTempFile("pen", ".txt");
		file.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (int[] s : SAMPLES) text.append(s[0]).append(' ').append(s[1]).append(' ').append(s[2]).append('\n');
		Files.write(file.toPath(), text.toString().getBytes());
		System.setProperty("standin.penFile", file.getPath());
	}

	@After public void disconnect() throws STUException
	{
		if (tablet.isConnected()) tablet.reset();	// the pen data option mode as it starts
		tablet.disconnect();
	}

	private ITabletHandler handler() { return recorder.handler(ITabletHandler.class); }

	private static void assertSample(int i, PenData penData)
	{
		assertEquals(SAMPLES[i][0], penData.getX());
		assertEquals(SAMPLES[i][1], penData.getY());
		assertEquals(SAMPLES[i][2], penData.getPressure());
	}

	private void assertPlainPenData() throws Exception
	{
		// Expects the four samples in order, waiting up to 5 s for each.
		for (int i = 0; i < SAMPLES.length; ++i) assertSample(i, (PenData) recorder.next("onPenData", 5000));
	}

	private void assertEncryptedPenData(int sessionId) throws Exception
	{
		// Each encrypted record carries two samples, so the four samples come as two records.
		// Their bulk count starts at the session id and goes up by one: session 0x1000 gives
		// 0x1000 then 0x1001.
		for (int i = 0; i < SAMPLES.length; i += 2)
		{
			PenDataEncrypted penData = (PenDataEncrypted) recorder.next("onPenDataEncrypted", 5000);
			assertEquals(sessionId + i / 2, penData.getBulkCount());
			assertSample(i, penData.getPenData1());
			assertSample(i + 1, penData.getPenData2());
		}
	}

	@Test public void penDataReachesHandlersAddedBeforeAndAfterConnecting() throws Exception
	{
		tablet.addTabletHandler(handler());
		connect(tablet, TabletStandIn.DH_TABLET);
		assertPlainPenData();
		tablet.disconnect();

		// A handler added only after connecting still gets the first sample.
		Tablet other = connect(new Tablet(), TabletStandIn.DH_TABLET);
		Recorder later = new Recorder();
		other.addTabletHandler(later.handler(ITabletHandler.class));
		assertSample(0, (PenData) later.next("onPenData", 5000));
		other.disconnect();
	}

	@Test public void aRemovedHandlerGetsNoMore() throws Exception
	{
		ITabletHandler first = handler();
		tablet.addTabletHandler(first);
		connect(tablet, TabletStandIn.DH_TABLET);
		assertPlainPenData();
		tablet.removeTabletHandler(first);
		Recorder second = new Recorder();
		tablet.addTabletHandler(second.handler(ITabletHandler.class));
		assertNotNull(second.next("onPenData", 5000));
		// Waiting 200 ms on the removed handler's recorder shows that nothing more reached it.
		assertNull(recorder.next("onPenData", 200));
	}

	@Test public void whatNoRecordFitsReachesTheHandlerUnparsed() throws Exception
	{
		tablet.addTabletHandler(handler());
		// onReport is called directly, with no connection: bytes starting with the unknown id 0x7f
		// go unparsed and whole to onUnhandledReportData.
		tablet.onReport(new Report(new byte[] { 0x7f, 1, 2 }));
		assertArrayEquals(new byte[] { 0x7f, 1, 2 }, (byte[]) recorder.next("onUnhandledReportData", 0));
		TimeoutException error = new TimeoutException("gone");
		// A Report that holds an exception hands that same exception object to
		// onGetReportException.
		tablet.onReport(new Report(error));
		assertEquals(error, recorder.next("onGetReportException", 0));
	}

	@Test public void penDataCarriesTheOptionsAskedFor() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.setPenDataOptionMode(PenDataOptionMode.SequenceNumber);
		tablet.addTabletHandler(handler());
		// In SequenceNumber mode the option value is read as the sequence: 0 on the first sample
		// and 1 on the next.
		PenDataOption option = (PenDataOption) recorder.next("onPenDataOption", 5000);
		assertSample(0, option.getPenData());
		assertEquals(0, option.getOption());
		assertEquals(1, ((PenDataOption) recorder.next("onPenDataOption", 5000)).getOption());
		tablet.startCapture(7);
		PenDataEncryptedOption encryptedOption = (PenDataEncryptedOption) recorder.next("onPenDataEncryptedOption", 5000);
		assertSample(1, encryptedOption.getPenDataEncrypted().getPenData2());
		// The sample following capture start is also 1, placed as the second of the encrypted pair
		// and giving pressureB 1.
		assertEquals(1, encryptedOption.getPressureB());
		tablet.endCapture();

	}

	@Test public void penDataCarriesTimeCountAndSequence() throws Exception
	{
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		tablet.addTabletHandler(handler());
		// The first record is read and dropped, so the checks below apply to sample 1, with time
		// count 5 and sequence 1.
		recorder.next("onPenDataTimeCountSequence", 5000);
		PenDataTimeCountSequence plain = (PenDataTimeCountSequence) recorder.next("onPenDataTimeCountSequence", 5000);
		assertSample(1, plain.getPenData());
		assertEquals(5, plain.getTimeCount());
		assertEquals(1, plain.getSequence());
		tablet.startCapture(7);
		PenDataTimeCountSequenceEncrypted encrypted = (PenDataTimeCountSequenceEncrypted) recorder.next("onPenDataTimeCountSequenceEncrypted", 5000);
		assertSample(0, encrypted.getPenDataTimeCountSequence().getPenData());
		// The session id is the value given to startCapture.
		assertEquals(7, encrypted.getSessionId());
	}

	@Test public void diffieHellmanCaptureIsDecrypted() throws Exception
	{
		tablet.addTabletHandler(handler());
		connect(tablet, TabletStandIn.DH_TABLET);
		// The fixed seed 5 always gives the same prime. A 128-bit prime has its top bit set, so
		// toByteArray adds a zero sign byte to make 17 bytes, and an offset of length - 16 = 1
		// takes the 16 value bytes.
		BigInteger prime = BigInteger.probablePrime(128, new java.util.Random(5));
		tablet.setDHprime(new DHprime(prime.toByteArray(), prime.toByteArray().length - 16));
		tablet.setDHbase(new DHbase(new byte[] { 0, 3 }, 0));
		// BigInteger(1, ...) reads the returned bytes as unsigned, so they compare equal to the
		// positive prime.
		assertEquals(prime, new BigInteger(1, tablet.getDHprime().getValue()));
		assertArrayEquals(new byte[] { 0, 3 }, tablet.getDHbase().getValue());

		tablet.startCapture(0x1000);
		// Status code 2 while capturing; it drops back to 0 after endCapture.
		assertEquals(2, tablet.getStatus().getStatusCode());
		assertEncryptedPenData(0x1000);
		BigInteger host = new BigInteger(1, tablet.getHostPublicKey().getValue());
		BigInteger device = new BigInteger(1, tablet.getDevicePublicKey().getValue());
		assertFalse(host.equals(device));
		tablet.endCapture();
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@Test public void captureStartsWhenTheDriverReportsNoLengths() throws Exception
	{
		// The finally block clears this property so that it cannot reach later tests.
		System.setProperty("standin.noLengths", "true");
		try
		{
			tablet.addTabletHandler(handler());
			connect(tablet, TabletStandIn.DH_TABLET);
			assertNull(tablet.getReportCountLengths());
			tablet.startCapture(0x60);
			assertEncryptedPenData(0x60);
		}
		finally { System.clearProperty("standin.noLengths"); }
	}

	@Test public void rsaCaptureIsDecrypted() throws Exception
	{
		tablet.addTabletHandler(handler());
		connect(tablet, TabletStandIn.RSA_TABLET);
		tablet.startCapture(0x20);
		assertEncryptedPenData(0x20);
		EncryptionStatus status = tablet.getEncryptionStatus();
		// An RSA capture is expected to report AES128 as its symmetric key type, with a zero RSAc
		// status and a zero last result.
		assertEquals(SymmetricKeyType.AES128.getValue(), status.getSymmetricKeyType());
		assertEquals(0, status.getStatusCodeRSAc());
		assertEquals(0, status.getLastResultCode());
		tablet.endCapture();
	}

	@Test public void aSettingChangedWhileCapturingRestartsWithFreshKeys() throws Exception
	{
		tablet.addTabletHandler(handler());
		connect(tablet, TabletStandIn.DH_TABLET);
		tablet.startCapture(0x40);
		assertEncryptedPenData(0x40);
		byte[] deviceKey = tablet.getDevicePublicKey().getValue();

		// Changing the ink threshold during capture keeps the status at 2. It also makes a new
		// device public key and restarts the bulk count at the session id 0x40.
		tablet.setInkThreshold(new InkThreshold(40, 30));
		assertEquals(2, tablet.getStatus().getStatusCode());
		assertEquals(40, tablet.getProtocol().getInkThreshold().getOnPressureMark());
		assertFalse(Arrays.equals(deviceKey, tablet.getDevicePublicKey().getValue()));
		assertEncryptedPenData(0x40);
	}

	@Test public void captureNeedsAHandlerTheTabletCanUse() throws Exception
	{
		Tablet plain = connect(new Tablet(), TabletStandIn.DH_TABLET);
		// A Tablet built without key handlers fails with com.ValneVel.RuntimeException. A handler
		// of the wrong kind for the device fails with NotSupportedException, whether that is RSA
		// only for a DH device or DH only for an RSA device.
		assertThrows(com.ValneVel.RuntimeException.class, () -> plain.startCapture(1));
		Tablet rsaOnly = connect(new Tablet(new TabletExample.RsaHandler()), TabletStandIn.DH_TABLET);
		assertThrows(NotSupportedException.class, () -> rsaOnly.startCapture(1));
		Tablet dhOnly = connect(new Tablet(new TabletExample.DiffieHellmanHandler()), TabletStandIn.RSA_TABLET);
		assertThrows(NotSupportedException.class, () -> dhOnly.startCapture(1));
		dhOnly.disconnect();
	}

	@Test public void waitingForAnEncryptionStatusThatNeverComesTimesOut() throws Exception
	{
		// the Diffie-Hellman tablet has no RSA session key to make, and sends no status
		connect(tablet, TabletStandIn.DH_TABLET);
		// Expects a TimeoutException, not an endless wait, when the encryption status never
		// arrives.
		assertThrows(TimeoutException.class, () -> ProtocolHelper.generateSymmetricKeyAndWaitForEncryptionStatus(tablet.getProtocol(), 0, 0, 100));
	}
}
