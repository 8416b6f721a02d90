/*
 * main runs one Tablet session, and the nested types plug into it. DiffieHellmanHandler and
 * RsaHandler go to the Tablet constructor as its two encryption handlers, and PrintingHandler is
 * registered for what the tablet reports. Each encryption handler turns its agreed key into an AES
 * decrypting Cipher through the shared aes helper, then opens blocks with decryptWith. The calls
 * run in a fixed order: connect, queries, the ink setting, the image write and a capture window,
 * then disconnect from a finally block.
 */
package example;

import com.ValneVel.STU.ITabletHandler;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.Tablet;
import com.ValneVel.STU.TlsDevice_libusb;
import com.ValneVel.STU.UsbDevice;
import com.ValneVel.STU.Protocol.AsymmetricKeyType;
import com.ValneVel.STU.Protocol.AsymmetricPaddingType;
import com.ValneVel.STU.Protocol.Capability;
import com.ValneVel.STU.Protocol.DHbase;
import com.ValneVel.STU.Protocol.DHprime;
import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.Information;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.PublicKey;
import com.ValneVel.STU.Protocol.SymmetricKeyType;

import java.awt.Color;
import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Connects to a tablet, prints what it is, sets one setting, puts a picture on its screen, captures
 * encrypted pen data and disconnects.
 *
 * Usage: TabletExample image-file [usb [productId] | serial [port] | tls [productId]]
 */
public final class TabletExample
{
	static final short VENDOR_ID = 0x1234;

	/**
	 * args[0] is the image path and is read only after connecting. args[1] picks the transport,
	 * usb by default. args[2] is a product id for usb or tls, but a port name for serial.
	 */
	public static void main(String[] args) throws Exception
	{
		String how = args.length > 1 ? args[1] : "usb";
		String which = args.length > 2 ? args[2] : null;
		// A serial third argument names a port, so it is not decoded, and the product id falls
		// back to 0xa2, as it does with no third argument. Integer.decode accepts decimal or 0x
		// hex, so "0xa5" gives 165, and shortValue keeps the low 16 bits.
		short productId = which == null || how.equals("serial") ? 0xa2 : Integer.decode(which).shortValue();

		Tablet tablet = new Tablet(new DiffieHellmanHandler(), new RsaHandler());
		tablet.addTabletHandler(new PrintingHandler());
		int rc = how.equals("serial") ? tablet.serialConnect(which == null ? "COM1" : which, 115200, false)
				: how.equals("tls") ? tablet.tlsConnect(new TlsDevice_libusb(VENDOR_ID, productId, "tls"))
				: tablet.usbConnect(new UsbDevice(VENDOR_ID, productId, "usb"), false);
		// Only a return of 0 counts as connected. This exit comes before the try block, so
		// disconnect is not called when connecting failed.
		if (rc != 0)
		{
			System.out.println("could not connect: " + rc);
			System.exit(1);
		}
		// If a step below throws, finally still disconnects and the exception then leaves main, so
		// the "disconnected" line and exit(0) are skipped.
		try
		{
			Information information = tablet.getInformation();
			Capability capability = tablet.getCapability();
			System.out.println("tablet " + information.getName() + ", firmware " + information.getFirmwareVersion()
					+ ", screen " + capability.getScreenWidth() + "x" + capability.getScreenHeight());

			tablet.setInkThreshold(ProtocolHelper.k_factoryDefaultInkThreshold);

			boolean color = ProtocolHelper.encodingFlagSupportsColor(ProtocolHelper.simulateEncodingFlag(tablet.getProductId(), capability.getColorSupport()));
			// The color test comes first, so a tablet without color gets 1-bit whatever its write
			// support; otherwise bulk 24-bit is taken only when supportsWrite() is true.
			EncodingMode mode = !color ? EncodingMode.EncodingMode_1bit
					: tablet.supportsWrite() ? EncodingMode.EncodingMode_24bit_Bulk : EncodingMode.EncodingMode_24bit;
			// The image is fitted to the reported screen size and encoded in the mode later passed
			// to writeImage, so both calls must use the same mode value.
			byte[] image = ProtocolHelper.resizeAndFlatten(ImageIO.read(new File(args[0])), capability.getScreenWidth(), capability.getScreenHeight(),
					mode, ProtocolHelper.Scale.Fit, Color.WHITE, 0, false);
			tablet.writeImage(mode, image);
			System.out.println("image written: " + image.length + " bytes, " + mode);

			tablet.startCapture(0x1000);
			Thread.sleep(1000);	// the signer writes
			tablet.endCapture();
		}
		finally
		{
			tablet.disconnect();
		}
		System.out.println("disconnected");
		System.exit(0);
	}

	/** Diffie-Hellman key agreement with the tablet; the shared key opens its pen data with AES. */
	public static final class DiffieHellmanHandler implements Tablet.IEncryptionHandler
	{
		private final SecureRandom random = new SecureRandom();
		/**
		 * prime and base come from setDH and survive clearKeys. secret exists only from
		 * generateHostPublicKey until clearKeys or reset.
		 */
		private BigInteger prime, base, secret;
		/**
		 * Null until computeSharedKey runs, and null again after clearKeys or reset; decrypt in
		 * that state throws NullPointerException.
		 */
		private Cipher aes;

		@Override public void reset() { clearKeys(); prime = base = null; }
		@Override public void clearKeys() { secret = null; aes = null; }
		@Override public boolean requireDH() { return true; }
		@Override public void setDH(DHprime dhPrime, DHbase dhBase)
		{
			prime = new BigInteger(1, dhPrime.getValue());
			base = new BigInteger(1, dhBase.getValue());
		}
		@Override public PublicKey generateHostPublicKey()
		{
			// For a prime of b bits, new BigInteger(b - 1, random) is uniform over 0 to 2^(b-1) -
			// 1, and adding one shifts that to 1 to 2^(b-1), so the secret is never zero. setDH
			// must run first, or prime is null.
			secret = new BigInteger(prime.bitLength() - 1, random).add(BigInteger.ONE);
			return new PublicKey(unsigned(base.modPow(secret, prime), 16), 0);
		}
		/**
		 * Uses the secret from generateHostPublicKey: the device key raised to it mod prime is the
		 * shared value, and its 16 unsigned bytes form an AES-128 key.
		 */
		@Override public void computeSharedKey(PublicKey devicePublicKey)
		{
			aes = aes(unsigned(new BigInteger(1, devicePublicKey.getValue()).modPow(secret, prime), 16));
		}
		@Override public byte[] decrypt(byte[] encryptedData) { return decryptWith(aes, encryptedData); }
	}

	/** Sends the tablet an RSA public key; the session key it sends back opens its pen data with AES. */
	public static final class RsaHandler implements Tablet.IEncryptionHandler2
	{
		private KeyPair keyPair;
		private Cipher aes;

		@Override public void reset() { clearKeys(); keyPair = null; }
		@Override public void clearKeys() { aes = null; }
		/**
		 * These three answers match the code below: AES128 fits the 16-byte key handed to aes(),
		 * OAEP fits the cipher in computeSessionKey, and RSA2048 fits the key size in publicKey.
		 */
		@Override public SymmetricKeyType getSymmetricKeyType() { return SymmetricKeyType.AES128; }
		@Override public AsymmetricPaddingType getAsymmetricPaddingType() { return AsymmetricPaddingType.OAEP; }
		@Override public AsymmetricKeyType getAsymmetricKeyType() { return AsymmetricKeyType.RSA2048; }
		/**
		 * toByteArray gives the minimal big-endian two's-complement bytes, so an exponent of 65537
		 * is sent as 01 00 01.
		 */
		@Override public byte[] getPublicExponent() { return publicKey().getPublicExponent().toByteArray(); }
		/**
		 * A 2048-bit modulus gives 257 bytes from toByteArray, the first a zero sign byte;
		 * unsigned(..., 256) drops that byte.
		 */
		@Override public byte[] generatePublicKey() { return unsigned(publicKey().getModulus(), 256); }
		@Override public void computeSessionKey(byte[] data)
		{
			try
			{
				Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
				// The decrypted bytes are used directly as the AES key, and keyPair must already
				// exist. A length other than 16, 24 or 32 makes aes() throw IllegalStateException.
				aes = aes(rsa.doFinal(data));
			}
			catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
		}
		@Override public byte[] decrypt(byte[] encryptedData) { return decryptWith(aes, encryptedData); }

		private RSAPublicKey publicKey()
		{
			try
			{
				if (keyPair == null)
				{
					KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
					generator.initialize(2048);
					keyPair = generator.generateKeyPair();
				}
				return (RSAPublicKey) keyPair.getPublic();
			}
			catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
		}
	}

	/**
	 * Returns value as exactly length unsigned big-endian bytes: a short result is left-padded
	 * with zeros, and a long one keeps only its last length bytes, which drops a leading sign
	 * byte. For 255 with length 16, toByteArray gives 00 FF, n is 2, and the output is fourteen
	 * zeros, then 00 FF.
	 */
	private static byte[] unsigned(BigInteger value, int length)
	{
		byte[] bytes = value.toByteArray(), out = new byte[length];
		int n = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - n, out, length - n, n);
		return out;
	}

	/**
	 * With ECB and no padding, every input to decryptWith must be a whole number of 16-byte
	 * blocks. A key that is not 16, 24 or 32 bytes fails in init and is rethrown as
	 * IllegalStateException.
	 */
	private static Cipher aes(byte[] key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher;
		}
		catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
	}

	private static byte[] decryptWith(Cipher aes, byte[] data)
	{
		try { return aes.doFinal(data); }
		catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
	}

	/** Prints the pen data the tablet sends. */
	static final class PrintingHandler implements ITabletHandler
	{
		private static String text(PenData p) { return "x=" + p.getX() + " y=" + p.getY() + " pressure=" + p.getPressure(); }

		@Override public void onPenData(PenData penData) { System.out.println("pen " + text(penData)); }
		@Override public void onPenDataOption(PenDataOption p) { System.out.println("pen " + text(p.getPenData()) + " option=" + p.getOption()); }
		@Override public void onPenDataTimeCountSequence(PenDataTimeCountSequence p) { System.out.println("pen " + text(p.getPenData()) + " time=" + p.getTimeCount() + " sequence=" + p.getSequence()); }
		/**
		 * Each packet holds two pen points, both already decoded into PenData, and both are
		 * printed.
		 */
		@Override public void onPenDataEncrypted(PenDataEncrypted p)
		{
			System.out.println("decrypted pen " + text(p.getPenData1()));
			System.out.println("decrypted pen " + text(p.getPenData2()));
		}
		@Override public void onPenDataEncryptedOption(PenDataEncryptedOption p) { onPenDataEncrypted(p.getPenDataEncrypted()); }
		@Override public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted p) { System.out.println("decrypted pen " + text(p.getPenDataTimeCountSequence().getPenData())); }
		@Override public void onGetReportException(STUException e) { System.out.println("error reading the tablet: " + e); }
		/**
		 * This and the callbacks below are empty, so those reports and events are dropped without
		 * output.
		 */
		@Override public void onUnhandledReportData(byte[] data) { }
		@Override public void onEventDataPinPad(EventDataPinPad e) { }
		@Override public void onEventDataKeyPad(EventDataKeyPad e) { }
		@Override public void onEventDataSignature(EventDataSignature e) { }
		@Override public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted e) { }
		@Override public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted e) { }
		@Override public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted e) { }
		@Override public void onDevicePublicKey(DevicePublicKey devicePublicKey) { }
		@Override public void onEncryptionStatus(EncryptionStatus encryptionStatus) { }
	}
}
