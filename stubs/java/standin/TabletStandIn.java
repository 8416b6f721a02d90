/*
 * Stand-in for the signature tablet, a device that can't be had here. stubs/tabletdriver.c, the
 * stand-in for the native driver library, forwards every native method of the transports to the
 * static method of the same name below, with the interface object and the arguments.
 *
 * It plays two tablets, chosen by the USB product id (a serial port gets the first): 0xa2, which
 * encrypts pen data with Diffie-Hellman, and 0xa8, which encrypts with RSA. Each keeps its state
 * from one connection to the next, as a device does. Its settings are system properties:
 *   standin.vendorId   the USB vendor id it answers to (default 0x1234)
 *   standin.serialPort the serial port it answers on (default COM1)
 *   standin.penFile    pen samples, "x y pressure" a line, sent 200 a second when a queue opens and when
 *                      capture starts
 *   standin.noLengths  true: the driver reports no table of report lengths
 */
package standin;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.NativeInterface;
import com.ValneVel.STU.NotConnectedException;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TlsDevice;
import com.ValneVel.STU.TlsDevice_libusb;
import com.ValneVel.STU.UsbDevice;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.TlsProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class TabletStandIn
{
	public static final short DH_TABLET = 0xa2;
	public static final short RSA_TABLET = 0xa8;

	private static final SecureRandom random = new SecureRandom();
	private static final Map<Short, Device> devices = new HashMap<Short, Device>();
	private static final Map<NativeInterface, Connection> connections = Collections.synchronizedMap(new WeakHashMap<NativeInterface, Connection>());

	/** The image the tablet's screen shows, as it was written. */
	public static byte[] screen(short productId) { return device(productId).screen.clone(); }

	private static short vendorId() { return Integer.decode(System.getProperty("standin.vendorId", "0x1234")).shortValue(); }

	private static synchronized Device device(short productId)
	{
		Device d = devices.get(productId);
		if (d == null) devices.put(productId, d = new Device(productId));
		return d;
	}

	private static Connection connection(NativeInterface intf) throws NotConnectedException
	{
		Connection c = connections.get(intf);
		if (c == null || c.device == null) throw new NotConnectedException();
		return c;
	}

	// The transports' native methods

	public static void create(NativeInterface intf) { connections.put(intf, new Connection()); }
	public static void free(NativeInterface intf) { connections.remove(intf); }

	public static int connect(NativeInterface intf, UsbDevice usbDevice, boolean isBluetooth)
	{
		return open(intf, usbDevice, false);
	}

	public static int connect(NativeInterface intf, String portName, int baudRate, boolean isBluetooth)
	{
		if (!portName.equals(System.getProperty("standin.serialPort", "COM1"))) return 1;
		connections.get(intf).device = device(DH_TABLET);
		return 0;
	}

	public static int connect(NativeInterface intf, TlsDevice tlsDevice, InterfaceTLS.ConnectOption option)
	{
		return tlsDevice instanceof TlsDevice_libusb ? open(intf, tlsDevice, true) : 1;
	}

	private static int open(NativeInterface intf, UsbDevice usbDevice, boolean tls)
	{
		short pid = usbDevice.getIdProduct();
		if (usbDevice.getIdVendor() != vendorId()
				|| (pid != DH_TABLET && pid != RSA_TABLET)) return 1;
		Connection c = connections.get(intf);
		c.device = device(pid);
		c.tls = tls;
		return 0;
	}

	public static boolean isConnected(NativeInterface intf) { Connection c = connections.get(intf); return c != null && c.device != null; }

	public static void disconnect(NativeInterface intf)
	{
		Connection c = connections.get(intf);
		if (c != null) { c.device = null; c.queues.clear(); }
	}

	public static byte[] get(NativeInterface intf, byte[] buffer) throws STUException
	{
		connection(intf).device.get(buffer);
		return buffer;
	}

	public static void set(NativeInterface intf, byte[] buffer) throws STUException { connection(intf).set(buffer); }

	public static boolean supportsWrite(NativeInterface intf) { Connection c = connections.get(intf); return c.device != null && c.device.productId == RSA_TABLET; }

	public static void write(NativeInterface intf, byte[] buffer) throws STUException
	{
		if (!supportsWrite(intf)) throw new STUException("write is not supported");
		connection(intf).device.write(buffer);
	}

	public static InterfaceQueue interfaceQueue(NativeInterface intf)
	{
		InterfaceQueue queue = new InterfaceQueue();
		Connection c = connections.get(intf);
		c.queues.add(queue);
		if (c.device != null) c.sendPen(Collections.singleton(queue));
		return queue;
	}

	public static void queueNotifyAll(NativeInterface intf)
	{
		for (InterfaceQueue queue : connections.get(intf).queues()) queue.notifyAll_getReport();
	}

	public static int[] getReportCountLengths(NativeInterface intf) throws STUException
	{
		return Boolean.getBoolean("standin.noLengths") ? null : connection(intf).device.lengths.clone();
	}

	public static short getProductId(NativeInterface intf) throws STUException { return connection(intf).device.productId; }

	public static InterfaceQueue send(NativeInterface intf, byte[] data, InterfaceTLS.InterfaceQueueSelector selector) throws STUException
	{
		Connection c = connection(intf);
		InterfaceQueue queue = new InterfaceQueue();
		c.packet(data, queue);
		return queue;
	}

	public static byte[] getOOB(NativeInterface intf, byte[] buffer) throws STUException
	{
		Device d = connection(intf).device;
		synchronized (d)
		{
			ByteBuffer b = ByteBuffer.wrap(buffer);
			b.position(1);
			switch (buffer[0])
			{
			case 1:	// descriptor: flags, vendor, product, firmware revision, model name from byte 15
				b.putInt(0).putShort(vendorId()).putShort(d.productId).putShort((short)1).putShort((short)0);
				b.position(15);
				b.put(Arrays.copyOf(d.model().getBytes(), 7));
				break;
			case 2:	b.putShort(d.statusCode).putInt(d.lastResultCode); break;
			case 15: b.putInt(d.factoryReset); break;
			case (byte)0xFF: b.put(d.reportSizes(), 1, buffer.length - 1); break;
			default: throw new STUException("no out-of-band report " + buffer[0]);
			}
		}
		return buffer;
	}

	public static void setOOB(NativeInterface intf, byte[] buffer) throws STUException
	{
		Device d = connection(intf).device;
		synchronized (d)
		{
			ByteBuffer b = ByteBuffer.wrap(buffer);
			b.position(1);
			switch (buffer[0])
			{
			case 3: if (buffer[1] != 0) d.reset(); break;	// a connection reset leaves the tablet as it is
			case 15: d.factoryReset = b.getInt(); break;
			case (byte)0x80: d.firmwareUpdate = b.getInt(); break;
			default: throw new STUException("no out-of-band report " + buffer[0]);
			}
		}
	}

	/** One interface object: the tablet it is connected to, and the queues it handed out. */
	private static final class Connection
	{
		Device device;
		boolean tls;
		final Set<InterfaceQueue> queues = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<InterfaceQueue, Boolean>()));

		List<InterfaceQueue> queues() { synchronized (queues) { return new ArrayList<InterfaceQueue>(queues); } }

		/** Sets a report; what starts capture or makes a session key also sends input reports. */
		boolean set(byte[] buffer)
		{
			boolean done = device.set(buffer);
			if (done && buffer[0] == 21) sendPen(queues());
			if (done && buffer[0] == 64 && buffer[1] == 4) send(device.encryptionStatus(17), queues());
			return done;
		}

		void sendPen(Iterable<InterfaceQueue> to)
		{
			String file = System.getProperty("standin.penFile");
			if (file == null) return;
			List<int[]> samples = new ArrayList<int[]>();
			try
			{
				for (String line : Files.readAllLines(Paths.get(file)))
					if (!line.trim().isEmpty())
					{
						String[] f = line.trim().split("\\s+");
						samples.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
					}
			}
			catch (IOException e) { throw new java.lang.RuntimeException(e); }
			final List<byte[]> reports = device.penReports(samples);
			// the pen comes down a moment later, and its reports come one by one, 200 a second
			Thread pen = new Thread(() -> {
				try { Thread.sleep(100); for (byte[] report : reports) { Thread.sleep(5); send(report, to); } }
				catch (InterruptedException e) { }
			});
			pen.setDaemon(true);
			pen.start();
		}

		/** Over TLS an input report travels as a Legacy_PenData packet. */
		void send(byte[] report, Iterable<InterfaceQueue> to)
		{
			if (tls) report = packet(TlsProtocol.PacketId.Legacy_PenData, report);
			for (InterfaceQueue queue : to) queue.push(report);
		}

		/** Answers a TLS packet with return value packets on the queue. */
		void packet(byte[] data, InterfaceQueue queue)
		{
			ByteBuffer in = ByteBuffer.wrap(data);
			in.position(TlsProtocol.PACKET_HEADER_SIZE);
			byte[] payload = Arrays.copyOfRange(data, TlsProtocol.PACKET_HEADER_SIZE, data.length);
			short ok = TlsProtocol.ReturnValueStatus.Success, error = TlsProtocol.ReturnValueStatus.Error;
			switch (TlsProtocol.decodeReport_packetId(data))
			{
			case TlsProtocol.PacketId.ProtocolVersion:
			{
				short level = in.getShort();
				queue.push(level == 1 || level == 2 ? returnValue(ok, level >> 8, level, 0, 1, 0, 2) : returnValue(error));
				break;
			}
			case TlsProtocol.PacketId.Legacy_GetFeature:
			{
				byte[] report = new byte[device.lengths[payload[0] & 0xFF]];
				if (report.length > 0) report[0] = payload[0];
				queue.push(report.length > 0 && device.get(report) ? returnValue(ok, report) : returnValue(error));
				break;
			}
			case TlsProtocol.PacketId.Legacy_SetFeature: queue.push(returnValue(set(payload) ? ok : error)); break;
			case TlsProtocol.PacketId.Legacy_Write: queue.push(returnValue(device.write(payload) ? ok : error)); break;
			case TlsProtocol.PacketId.GenerateCSR:
			{
				// the request names the key size and the subject's fields it was sent
				StringBuilder csr = new StringBuilder("keySize=" + in.getShort());
				String[] names = { "CN", "O", "OU", "L", "ST", "C", "emailAddress", "DNS" };
				int start = 2;
				for (String name : names)
				{
					int end = start;
					while (payload[end] != 0) ++end;
					csr.append(',').append(name).append('=').append(new String(payload, start, end - start));
					start = end + 1;
				}
				queue.push(returnValue(TlsProtocol.ReturnValueStatus.Pending_CSR, 0, 1, 0));
				queue.push(returnValue(TlsProtocol.ReturnValueStatus.CSR, csr.toString().getBytes()));
				break;
			}
			case TlsProtocol.PacketId.GenerateCSR_Cancel: queue.push(returnValue(ok)); break;
			case TlsProtocol.PacketId.ImportCertificate:
				device.certificate = Arrays.copyOfRange(payload, 1, payload.length);
				queue.push(returnValue(ok));
				break;
			case TlsProtocol.PacketId.DestroyCertificate: device.certificate = null; queue.push(returnValue(ok)); break;
			case TlsProtocol.PacketId.CurrentCertificate:
				queue.push(device.certificate == null ? returnValue(error) : returnValue(ok, concat(new byte[1], device.certificate)));
				break;
			case TlsProtocol.PacketId.UpdateCRL:
				queue.push(returnValue(TlsProtocol.ReturnValueStatus.Pending_CRL, 0, 1, 0));
				device.crl = payload;
				queue.push(returnValue(ok));
				break;
			case TlsProtocol.PacketId.DeleteCRL: device.crl = null; queue.push(returnValue(ok)); break;
			default: queue.push(returnValue(TlsProtocol.ReturnValueStatus.Error_Unspecified));
			}
		}

		private static byte[] returnValue(short status, int... payload)
		{
			byte[] bytes = new byte[payload.length];
			for (int i = 0; i < payload.length; ++i) bytes[i] = (byte) payload[i];
			return returnValue(status, bytes);
		}

		private static byte[] returnValue(short status, byte[] payload)
		{
			return packet(TlsProtocol.PacketId.ReturnValue, concat(new byte[] { (byte) (status >> 8), (byte) status }, payload));
		}

		private static byte[] packet(short packetId, byte[] payload)
		{
			byte[] packet = concat(new byte[TlsProtocol.PACKET_HEADER_SIZE], payload);
			TlsProtocol.setPacketHeader(packet, packetId);
			return packet;
		}
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** One tablet: its reports, status, screen, ROM images and keys. */
	private static final class Device
	{
		// report id and the length of the buffer the host uses for it
		private static final int[] COMMON = { 3, 5, 4, 2, 6, 9, 8, 17, 9, 17, 10, 5, 11, 11, 12, 3, 13, 2, 14, 2, 15, 14,
				21, 5, 22, 2, 32, 2, 33, 2, 34, 5, 35, 11, 36, 11, 37, 2, 38, 256, 39, 2, 40, 4, 41, 3, 42, 9, 43, 3, 44, 3,
				45, 5, 46, 4, 47, 2, 50, 2, 0x93, 13, 0x94, 7, 0x96, 20, 0x97, 3, 0x98, 9, 0x9b, 3, 0xff, 512 };
		private static final int[] DH = { 19, 17, 20, 17, 26, 17, 27, 3 };
		private static final int[] RSA = { 64, 68, 80, 18 };

		final short productId;
		final int[] lengths = new int[256];
		final int width, height;
		final BigInteger dhPrime;
		final Map<Integer, byte[]> reports = new HashMap<Integer, byte[]>();
		final Map<Integer, byte[]> romImages = new HashMap<Integer, byte[]>();
		byte statusCode, lastResultCode;
		byte[] screen = new byte[0];
		int[] area, writeArea;
		ByteArrayOutputStream image;
		Integer romKey;
		int romSelected;
		byte[] sessionKey;
		int sessionId;
		// RSA: encryption type, the host's key, the encrypted session key, and the status of each
		byte symmetricKeyType, paddingType, keyType, statusRSAe = 1, statusRSAn = 1, statusRSAc = 1, encryptionResult;
		byte[] rsaE;
		ByteArrayOutputStream rsaN = new ByteArrayOutputStream();
		byte[] rsaC;
		// TLS
		byte[] certificate, crl;
		int factoryReset, firmwareUpdate;

		Device(short productId)
		{
			this.productId = productId;
			boolean rsa = productId == RSA_TABLET;
			for (int[] table : new int[][] { COMMON, rsa ? RSA : DH })
				for (int i = 0; i < table.length; i += 2) lengths[table[i]] = table[i + 1];
			width = rsa ? 800 : 320;
			height = rsa ? 480 : 200;
			dhPrime = rsa ? BigInteger.ZERO : BigInteger.probablePrime(128, random);
			reset();
		}

		String model() { return String.format("TAB-%02X", productId); }

		int[] fullScreen() { return new int[] { 0, 0, width - 1, height - 1 }; }

		/** Every setting back to its initial value, ready. */
		void reset()
		{
			statusCode = 0;
			lastResultCode = 0;
			sessionKey = null;
			image = null;
			area = fullScreen();
			reports.clear();
			put(6, vendorId() >> 8, vendorId(), productId >> 8, productId, 1, 0);
			byte[] info = put(8);
			System.arraycopy(model().getBytes(), 0, info, 1, model().length());
			info[10] = 1;
			info[12] = (byte) productId;
			put(9, width >> 8, width, height >> 8, height, 0, 200, 0x0a, 0x00, 0, 1, 7, 0, 0x40, 0);
			put(10, 0, 0, 0, 0);
			byte[] uid2 = put(11);
			System.arraycopy(String.format("U2%08X", productId).getBytes(), 0, uid2, 1, 10);
			put(12, 1);
			put(13, 200);
			put(14, 0);
			byte[] eserial = put(15);
			System.arraycopy(String.format("ES%011d", productId).getBytes(), 0, eserial, 1, 13);
			put(33, 1);
			put(34, 0x15, 0, 0x11, 0);
			put(40, 0x1f, 0, 1);
			put(41, 0xff, 0xff);
			put(42, 0, 0, 0, 0, width - 1, (width - 1) >> 8, height - 1, (height - 1) >> 8);
			put(43, 2, 0);
			put(44, 0, 0);
			put(45, 0x80, 0, 0, 1);
			put(46, 0xff, 0xff, 0xff);
			put(47, 1);
			put(50, 0);
			put(0x93, 0);
			if (lengths[26] != 0)
			{
				put(19);
				put(20);
				System.arraycopy(fixed(dhPrime, 16), 0, put(26), 1, 16);
				put(27, 0, 2);
			}
			if (lengths[64] != 0) put(64);
		}

		private byte[] put(int id, int... values)
		{
			byte[] report = new byte[lengths[id]];
			report[0] = (byte) id;
			for (int i = 0; i < values.length; ++i) report[1 + i] = (byte) values[i];
			reports.put(id, report);
			return report;
		}

		private boolean allowed(int id, int direction)
		{
			try { return lengths[id] != 0 && ProtocolHelper.statusCanSend(statusCode, (byte) id, direction); }
			catch (IllegalArgumentException e) { return false; }
		}

		private boolean fail()
		{
			lastResultCode = 1;
			return false;
		}

		/** Fills the buffer with the report's current value. */
		synchronized boolean get(byte[] buffer)
		{
			int id = buffer[0] & 0xFF;
			byte[] value;
			switch (id)
			{
			case 3: value = new byte[] { 3, statusCode, lastResultCode, 0, 0 }; break;
			case 0xff: value = reportSizes(); break;
			case 80: value = encryptionStatus(18); break;
			case 0x96:
			{
				byte[] rom = romImages.get(romSelected);
				if (rom == null) return fail();
				value = concat(new byte[] { (byte) 0x96, (byte) (romSelected >> 8), (byte) romSelected, 0 }, digest(rom));
				break;
			}
			case 0x98: value = ByteBuffer.allocate(9).put((byte) 0x98).put(littleEndian(area)).array(); break;
			default: value = reports.get(id);
			}
			if (id != 3 && (!allowed(id, ProtocolHelper.OpDirection_Get) || value == null)) return fail();
			System.arraycopy(value, 0, buffer, 0, Math.min(value.length, buffer.length));
			if (id != 3) lastResultCode = 0;
			return true;
		}

		/** Keeps a report that is set, and acts on those that change the tablet's state. */
		synchronized boolean set(byte[] buffer)
		{
			int id = buffer[0] & 0xFF;
			if (!allowed(id, ProtocolHelper.OpDirection_Set)) return fail();
			lastResultCode = 0;
			int key = ((buffer[1] & 0xFF) << 8) | (buffer.length > 2 ? buffer[2] & 0xFF : 0);
			switch (id)
			{
			case 4: reset(); break;
			case 19: return hostPublicKey(buffer);
			case 21: sessionId = ByteBuffer.wrap(buffer, 1, 4).getInt(); statusCode = 2; break;
			case 22: statusCode = 0; break;
			case 32: screen = new byte[0]; area = fullScreen(); break;
			case 35: break;
			case 36: case 37: case 0x94:
				statusCode = 1;
				image = new ByteArrayOutputStream();
				romKey = id == 0x94 ? ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) : null;
				writeArea = id == 36 ? littleEndian(buffer, 3) : fullScreen();
				break;
			case 38: image.write(buffer, 3, (buffer[1] & 0xFF) | ((buffer[2] & 0xFF) << 8)); break;
			case 39:
				if (buffer[1] == 0 && romKey != null) romImages.put(romKey, image.toByteArray());
				else if (buffer[1] == 0) { screen = image.toByteArray(); area = writeArea; }
				image = null;
				statusCode = 0;
				break;
			case 0x96: romSelected = key; break;
			case 0x97: if (romImages.remove(key) == null) return fail(); break;
			case 0x9b:
				if (!romImages.containsKey(key)) return fail();
				screen = romImages.get(key);
				area = fullScreen();
				break;
			case 64: return encryptionCommand(buffer);
			default: reports.put(id, Arrays.copyOf(buffer, lengths[id]));
			}
			return true;
		}

		/** Bulk image data, in one piece. */
		synchronized boolean write(byte[] data)
		{
			if (statusCode != 1) return fail();
			image.write(data, 0, data.length);
			return true;
		}

		byte[] reportSizes()
		{
			ByteBuffer b = ByteBuffer.allocate(512);
			b.put((byte) 0xff).put((byte) 0);
			for (int i = 1; i < 256; ++i) b.putShort((short) lengths[i]);
			return b.array();
		}

		/** Diffie-Hellman: its own key pair, the shared key, and its public key as report 20. */
		private boolean hostPublicKey(byte[] buffer)
		{
			BigInteger p = new BigInteger(1, Arrays.copyOfRange(reports.get(26), 1, 17));
			BigInteger g = new BigInteger(1, Arrays.copyOfRange(reports.get(27), 1, 3));
			if (p.signum() == 0) return fail();
			BigInteger secret = new BigInteger(p.bitLength() - 1, random).add(BigInteger.ONE);
			reports.put(19, Arrays.copyOf(buffer, 17));
			System.arraycopy(fixed(g.modPow(secret, p), 16), 0, reports.get(20), 1, 16);
			sessionKey = fixed(new BigInteger(1, Arrays.copyOfRange(buffer, 1, 17)).modPow(secret, p), 16);
			return true;
		}

		/** RSA: the encryption type, the host's key in blocks, the session key, and its encrypted blocks. */
		private boolean encryptionCommand(byte[] buffer)
		{
			byte parameter = buffer[2], lengthOrIndex = buffer[3];
			byte[] data = Arrays.copyOfRange(buffer, 4, 68);
			switch (buffer[1])
			{
			case 1:	// SetEncryptionType
				symmetricKeyType = parameter;
				paddingType = (byte) ((lengthOrIndex >> 6) & 3);
				keyType = (byte) (lengthOrIndex & 3);
				statusRSAe = statusRSAn = statusRSAc = 1;
				rsaN.reset();
				sessionKey = null;
				break;
			case 2:	// SetParameterBlock
				int length = lengthOrIndex & 0xFF;
				if (parameter == 0) { rsaE = Arrays.copyOf(data, length); statusRSAe = 0; }
				else if (parameter == 1)
				{
					rsaN.write(data, 0, length);
					statusRSAn = (byte) (rsaN.size() == 128 + 64 * keyType ? 0 : 1);
				}
				else return encryptionError();
				break;
			case 3:	// GetParameterBlock
				if (parameter != 2 || rsaC == null || (lengthOrIndex & 0xFF) * 64 >= rsaC.length) return encryptionError();
				byte[] reply = reports.get(64);
				reply[1] = 3;
				reply[2] = parameter;
				reply[3] = lengthOrIndex;
				System.arraycopy(rsaC, (lengthOrIndex & 0xFF) * 64, reply, 4, 64);
				break;
			case 4:	// GenerateSymmetricKey
				if (statusRSAe != 0 || statusRSAn != 0) return encryptionError();
				try
				{
					byte[] key = new byte[16 + 8 * symmetricKeyType];
					random.nextBytes(key);
					String[] paddings = { "NoPadding", "PKCS1Padding", "OAEPWithSHA-1AndMGF1Padding" };
					Cipher rsa = Cipher.getInstance("RSA/ECB/" + paddings[paddingType]);
					rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
							new RSAPublicKeySpec(new BigInteger(1, rsaN.toByteArray()), new BigInteger(1, rsaE))));
					rsaC = rsa.doFinal(key);
					sessionKey = key;
					statusRSAc = 0;
				}
				catch (GeneralSecurityException e) { return encryptionError(); }
				break;
			default: return encryptionError();
			}
			encryptionResult = 0;
			return true;
		}

		private boolean encryptionError()
		{
			encryptionResult = 1;
			return fail();
		}

		/** Report 80: 18 bytes as the host reads it, 17 as an input report. */
		synchronized byte[] encryptionStatus(int length)
		{
			byte flags = (byte) ((rsaC != null ? 4 : 0) | (paddingType == 2 ? 2 : 0) | (sessionKey != null ? 1 : 0));
			return Arrays.copyOf(new byte[] { 80, symmetricKeyType, (byte) ((paddingType << 6) | keyType), 0,
					statusRSAe, statusRSAn, statusRSAc, encryptionResult, flags }, length);
		}

		/** The pen samples as input reports, in the pen data option mode set, encrypted while capturing. */
		synchronized List<byte[]> penReports(List<int[]> samples)
		{
			int mode = reports.get(50)[1];
			boolean encrypted = statusCode == 2 && sessionKey != null;
			List<byte[]> out = new ArrayList<byte[]>();
			int step = encrypted && mode != 3 ? 2 : 1;
			for (int i = 0; i < samples.size(); i += step)
			{
				int[] a = samples.get(i), b = i + 1 < samples.size() ? samples.get(i + 1) : new int[3];
				// the time in ms at 200 reports a second, and the sequence number; the option is one of them
				int time = i * 5, sequence = i;
				int optionA = mode == 2 ? sequence : time, optionB = mode == 2 ? sequence + 1 : time + 5;
				ByteBuffer r = ByteBuffer.allocate(21);
				if (!encrypted && mode == 0) r.put((byte) 0x01).put(pen(a));
				else if (!encrypted && mode != 3) r.put((byte) 0x30).put(pen(a)).putShort((short) optionA);
				else if (!encrypted) r.put((byte) 0x34).put(pen(a)).putShort((short) time).putShort((short) sequence);
				else if (mode == 3) r.put((byte) 0x33).put(aes(ByteBuffer.allocate(16).put(pen(a)).putShort((short) time).putShort((short) sequence).putShort((short) 0).putInt(sessionId).array()));
				else
				{
					r.put((byte) (mode == 0 ? 0x10 : 0x31)).put(aes(ByteBuffer.allocate(16).putInt(sessionId + i / 2).put(pen(a)).put(pen(b)).array()));
					if (mode != 0) r.putShort((short) optionA).putShort((short) optionB);
				}
				out.add(Arrays.copyOf(r.array(), r.position()));
			}
			return out;
		}

		private byte[] aes(byte[] block)
		{
			try
			{
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
				return cipher.doFinal(block);
			}
			catch (GeneralSecurityException e) { throw new java.lang.RuntimeException(e); }
		}
	}

	/** Pen data: ready bit (the pen is in range), switch, 12-bit pressure, x and y. */
	private static byte[] pen(int[] sample)
	{
		int sw = sample[2] > 0 ? 1 : 0;
		return ByteBuffer.allocate(6).put((byte) ((1 << 7) | (sw << 4) | ((sample[2] >> 8) & 15))).put((byte) sample[2])
				.putShort((short) sample[0]).putShort((short) sample[1]).array();
	}

	private static byte[] fixed(BigInteger value, int length)
	{
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[length];
		int n = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - n, out, length - n, n);
		return out;
	}

	private static byte[] digest(byte[] data)
	{
		try { return MessageDigest.getInstance("MD5").digest(data); }
		catch (GeneralSecurityException e) { throw new java.lang.RuntimeException(e); }
	}

	private static byte[] littleEndian(int[] values)
	{
		byte[] out = new byte[values.length * 2];
		for (int i = 0; i < values.length; ++i) { out[2 * i] = (byte) values[i]; out[2 * i + 1] = (byte) (values[i] >> 8); }
		return out;
	}

	private static int[] littleEndian(byte[] buffer, int offset)
	{
		int[] values = new int[4];
		for (int i = 0; i < 4; ++i) values[i] = (buffer[offset + 2 * i] & 0xFF) | ((buffer[offset + 2 * i + 1] & 0xFF) << 8);
		return values;
	}
}
