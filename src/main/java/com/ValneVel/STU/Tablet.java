package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.AsymmetricKeyType;
import com.ValneVel.STU.Protocol.AsymmetricPaddingType;
import com.ValneVel.STU.Protocol.BootScreenFlag;
import com.ValneVel.STU.Protocol.Capability;
import com.ValneVel.STU.Protocol.DHbase;
import com.ValneVel.STU.Protocol.DHprime;
import com.ValneVel.STU.Protocol.DefaultMode;
import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.EncryptionCommand;
import com.ValneVel.STU.Protocol.EncryptionCommandNumber;
import com.ValneVel.STU.Protocol.EncryptionCommandParameterBlockIndex;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EndImageDataFlag;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.HandwritingThicknessColor;
import com.ValneVel.STU.Protocol.HidInformation;
import com.ValneVel.STU.Protocol.IReportHandler;
import com.ValneVel.STU.Protocol.Information;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.InkingMode;
import com.ValneVel.STU.Protocol.OperationMode;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataOptionMode;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.PublicKey;
import com.ValneVel.STU.Protocol.Rectangle;
import com.ValneVel.STU.Protocol.RenderingMode;
import com.ValneVel.STU.Protocol.ReportHandler;
import com.ValneVel.STU.Protocol.ResetFlag;
import com.ValneVel.STU.Protocol.RomImageHash;
import com.ValneVel.STU.Protocol.RomStartImageData;
import com.ValneVel.STU.Protocol.Status;
import com.ValneVel.STU.Protocol.SymmetricKeyType;
import com.ValneVel.STU.Protocol.TlsProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tablet implements IInterfaceHandler, IReportHandler
{
	// Interfaces
	//
	public interface IEncryptionHandler
	{
		// Reset our encryption handler, however this is done. This is called automatically at the end of Disconnect.
		//
		void reset();

		// Clear any keys. Called automatically at reset and disconnect.
		//
		void clearKeys();

		// Check if the encryption handler requires the DHprime and DHbase.
		//
		// When this returns false, automatic calls to setDH will not take place.
		//
		boolean requireDH();

		// Called automatically so we can set the encryption handler's DHprime and DHbase key values.
		//
		void setDH(DHprime dhPrime, DHbase dhBase);

		// Called automatically at startCapture(n) so we can generate a HostPublicKey to send to the device,
		// e.g. K = g^a mod p
		//
		PublicKey generateHostPublicKey();
		
		// Called automatically after sending our HostPublicKey and receiving the DevicePublicKey,
		// to compute the shared secret key,
		// e.g. S = K^b mod p
		//
		void computeSharedKey(PublicKey devicePublicKey);
			
		// Decrypt some encrypted data.
		//
		byte[] decrypt(byte[] encryptedData);
	}
	
	public interface IEncryptionHandler2
	{
		// Reset our encryption handler, however this is done. This is called automatically at the end of Disconnect.
		//
		void reset();

		// Clear any keys. Called automatically at reset and disconnect.
		//
		void clearKeys();

		SymmetricKeyType getSymmetricKeyType();
		AsymmetricPaddingType getAsymmetricPaddingType();
		AsymmetricKeyType getAsymmetricKeyType();
		byte[] getPublicExponent();
		byte[] generatePublicKey();
		void computeSessionKey(byte[] data);
		
		// Decrypt some encrypted data.
		//
		byte[] decrypt(byte[] encryptedData);
	}

	private IEncryptionHandler encryptionHandler;
	private IEncryptionHandler2 encryptionHandler2;
	
	// True when connected through a TLS interface.
	//
	private boolean isTls;

	// The protocol used to talk to the device.
	//
	private Protocol protocol;

	// State
	//
	private enum EncryptionType {
	     Unknown,
	     None,
	     v1,
	     v2
	};
		
	/**
	 * startCapture and restartCapture set it only after the device accepted the start. endCapture
	 * and clear() zero it.
	 */
	private int sessionId = 0;		// Zero if not in capture mode, non-zero otherwise.
	private EncryptionType encryptionType;
	/**
	 * Zero until initializeEncryption2 runs, and reset to zero by disconnect.
	 */
	private int asymmetricKeySizeBytes;

	// This is purely for information on what we CAN send.
	//
	//
	private int[] reportCountLengths;

	// The Status class and handlers.
	//
	private int maxImageBlockSize;
	private Status status;
	private InterfaceHandler interfaceHandler;
	private ReportHandler reportHandler = new ReportHandler();
	private List<ITabletHandler> tabletHandlers;
	
	// Times to retry communications with device.
	//
	private int retries = 25;
	private long sleepBetweenRetries = 50;

	// Constructor
	//
	public Tablet()
	{
		interfaceHandler = null;
		// Parsed reports from handleReport come back to this object through the on* callbacks
		// below.
		reportHandler.addReportHandler(this);
		maxImageBlockSize = 0;
		tabletHandlers = new CopyOnWriteArrayList<ITabletHandler>();
		encryptionHandler = null;
		encryptionHandler2 = null;
		encryptionType = EncryptionType.Unknown;
		asymmetricKeySizeBytes = 0;
	}
	
	public Tablet(IEncryptionHandler encryptionHandler)
	{
		this();
		this.encryptionHandler = encryptionHandler;
		this.encryptionHandler2 = null;
	}
	
	public Tablet(IEncryptionHandler2 encryptionHandler2)
	{
		this();
		this.encryptionHandler = null;
		this.encryptionHandler2 = encryptionHandler2;
	}
	
	public Tablet(IEncryptionHandler encryptionHandler, IEncryptionHandler2 encryptionHandler2)
	{
		this();
		this.encryptionHandler = encryptionHandler;
		this.encryptionHandler2 = encryptionHandler2;
	}
	
	public IEncryptionHandler getEncryptionHandler()
	{
		return this.encryptionHandler;
	}
	
	/**
	 * Set an EncryptionHandler.
	 *
	 * This can only be done when not connected to the device.
	 *
	 * @param encryptionHandler the new EncryptionHandler.
	 * @throws RuntimeException if "connected" to the device.
	 */
	public void setEncryptionHandler(IEncryptionHandler encryptionHandler) throws RuntimeException
	{
		// The handler may only change while disconnected. disconnect() resets the encryption type,
		// so the next startCapture probes again with the new handler.
		if (isConnected())
			throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler while connected");

		this.encryptionHandler = encryptionHandler;
	}
	
	public IEncryptionHandler2 getEncryptionHandler2()
	{
		return this.encryptionHandler2;
	}
	
	/**
	 * Set an EncryptionHandler2.
	 *
	 * This can only be done when not connected to the device.
	 *
	 * @param encryptionHandler2 the new EncryptionHandler2.
	 * @throws RuntimeException if "connected" to the device.
	 */
	public void setEncryptionHandler2(IEncryptionHandler2 encryptionHandler2) throws RuntimeException
	{
		if (isConnected())
			throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler2 while connected");

		this.encryptionHandler2 = encryptionHandler2;
	}
	
	// *********************************************************************
	// *********************************************************************
	// Interfaces
	//
	@SuppressWarnings("unused")
	private class TabletInterface implements Interface
	{
		// Used by this class.
		//
		@Override
		public boolean isConnected() {
			return protocol.getInterface().isConnected();
		}

		@Override
		public void disconnect() {
			// Clear before disconnecting, so keys are gone even if disconnect fails.
			clear();
			Tablet.this.disconnect();
		}

		@Override
		public byte[] get(byte[] buffer) throws STUException {
			return protocol.getInterface().get(buffer);
		}

		@Override
		public void set(byte[] buffer) throws STUException {
			clear();	// We can expect some state to change.
			protocol.getInterface().set(buffer);
		}

		@Override
		public boolean supportsWrite() {
			return protocol.getInterface().supportsWrite();
		}

		@Override
		public void write(byte[] buffer) throws STUException {
			clear();	// We can expect some state to change.
			protocol.getInterface().write(buffer);
		}

		// Not used by this class.
		//
		@Override
		public InterfaceQueue interfaceQueue() {
			return protocol.getInterface().interfaceQueue();
		}

		@SuppressWarnings("unused")
		@Override
		public void queueNotifyAll() {
			protocol.getInterface().queueNotifyAll();
		}

		@SuppressWarnings("unused")
		@Override
		public int[] getReportCountLengths() throws  STUException {
			return protocol.getInterface().getReportCountLengths();
		}

		@SuppressWarnings("unused")
		@Override
		public short getProductId() throws STUException {
			return protocol.getInterface().getProductId();
		}
	};
	
	// *********************************************************************
	// *********************************************************************
	// 
	private static int toUnsigned(byte x) {
		return x & 0xff;
	}

	// *********************************************************************
	// *********************************************************************
	// State handler.
	//
	private class StateHandler implements AutoCloseable
	{
		private boolean encryptionEnabled;
		private int sessionId;
		
        public StateHandler(byte reportId, int opDirection) throws STUException
		{
			this.encryptionEnabled = false;
			this.sessionId = 0;
			
			checkProtocol();

			if (status == null)
				status = protocol.getStatus();

			// This uses the cached status, which checkErrorCode and getStatus refresh. It is
			// fetched here only when nothing is cached. If the report cannot be sent now, the
			// device is first moved out of its current state and then polled until it can accept
			// the report.
			if (!ProtocolHelper.statusCanSend(status.getStatusCode(), reportId, opDirection))
			{
				// Status 2 is capturing, as startCapture's own check shows. Capture is ended here
				// and remembered, so that restore() can restart it after the report has been sent.
				if (status.getStatusCode() == 2)
				{
					encryptionEnabled = true;
					// Copy the session id before endCapture, because endCapture sets
					// Tablet.this.sessionId to zero and restore() needs the old id to restart
					// capture under the same session.
					sessionId = Tablet.this.sessionId;
					endCapture();
				}
				else if (status.getStatusCode() == 1)
				{
					protocol.setEndImageData(EndImageDataFlag.Abandon);
				}
				else if (status.getStatusCode() == 4)
				{
					try { Thread.sleep(500); } catch (InterruptedException ie) {}
				}
				waitForStatusToSend(reportId, opDirection);
			}
		}

		@SuppressWarnings("unused")
		@Override
		public void close() throws STUException
		{
			this.restore();
		}
		
		/**
		 * Restore is idempotent because the flag is cleared first. The callers call it explicitly
		 * and close() calls it again, so the second call does nothing. If the body throws, close()
		 * still restarts capture. Restarting renegotiates keys through restartCapture, so a
		 * capture session survives a settings change with fresh keys.
		 */
		public void restore() throws STUException
		{
			if (encryptionEnabled)
			{
				encryptionEnabled = false;
				restartCapture(sessionId);
			}
		}
	}
	
	// *********************************************************************
	// *********************************************************************
	// Methods
	//
	private int connect2(Interface intf)
	{
		int rc = 0;

		try
		{
			try {
				this.isTls = intf instanceof TlsInterface;
				Protocol p = new Protocol(intf);
				status = p.getStatus();
				this.protocol = p;
				reportCountLengths = intf.getReportCountLengths();
				if ((reportCountLengths != null) && (reportCountLengths[38] > 3)) {
					// The block size is the length for report 38 less 3 bytes. A length of 256
					// gives 253, which is also the value used when the interface reports no
					// lengths or a length of 3 or less.
					maxImageBlockSize = reportCountLengths[38] - 3;
				} else {
					maxImageBlockSize = 253;
				}

				byte statusCode = status.getStatusCode();
				// A non-zero status is driven back to 0 before the connection is accepted. Image
				// data is abandoned, capture is ended, or for status 4 the code just waits.
				if (statusCode != 0) {
					switch (statusCode) {
					case 1:
						protocol.setEndImageData(EndImageDataFlag.Abandon);
						break;
					case 2:
						protocol.setEndCapture();
						break;
					case 4:
						Thread.sleep(800);
						break;
					default:
						break;
					}

					// Only one software reset is tried. A second timeout propagates to the
					// handlers below.
					try { 
						waitForStatus((byte) 0); 
					} catch (TimeoutException te) {
						// Reset the tablet if it did not become ready.
						protocol.setReset(ResetFlag.Software);
						Thread.sleep(800);
						waitForStatus((byte) 0);
					}

					status = protocol.getStatus();
				}

				// The interface queue is only pumped while at least one tablet handler is
				// registered. addTabletHandler starts it later if needed.
				if (!tabletHandlers.isEmpty()) {
					interfaceHandler = new InterfaceHandler(intf.interfaceQueue());
					interfaceHandler.addInterfaceHandler(this);
				}
			} catch (Throwable t) {
				intf.disconnect();
				throw t;
			}
		}
		catch (STUException se)
		{
			rc = -1;
		}
		catch (com.ValneVel.RuntimeException re)
		{
			rc = -100;
		}
		catch (Throwable t)
		{
			rc = -666;
		}

		return rc;
	}

	private void initializeEncryption1() throws STUException
	{
		// A handler that does not need DH values skips fetching them. It also skips the check that
		// the tablet has encryption enabled.
		if (encryptionHandler.requireDH())
		{
			DHprime dhPrime = protocol.getDHprime();
			checkErrorCode();
			
			if (!ProtocolHelper.supportsEncryption(dhPrime))
				throw new NotSupportedException("Tablet does not have encryption enabled");

			DHbase dhBase = protocol.getDHbase();
			checkErrorCode();

			encryptionHandler.setDH(dhPrime, dhBase);
		}

		reinitializeEncryption1();
	}

	private void reinitializeEncryption1() throws STUException
	{
		// The host key is generated before waiting for the device, so it is ready as soon as
		// report 19 can be sent.
		PublicKey hostPublicKey = encryptionHandler.generateHostPublicKey();
		waitForStatusToSend((byte) 19, ProtocolHelper.OpDirection_Set);	// Host Public Key.

		PublicKey devicePublicKey = ProtocolHelper.setHostPublicKeyAndPollForDevicePublicKey(protocol, hostPublicKey, retries, sleepBetweenRetries);
		checkErrorCode();

		encryptionHandler.computeSharedKey(devicePublicKey);
	}

	private void initializeEncryption2() throws STUException
	{
		SymmetricKeyType symmetricKeyType = encryptionHandler2.getSymmetricKeyType();
		AsymmetricPaddingType asymmetricPaddingType = encryptionHandler2.getAsymmetricPaddingType();
		AsymmetricKeyType asymmetricKeyType = encryptionHandler2.getAsymmetricKeyType();
		// The modulus size in bytes is the key size in bits divided by 8, e.g. RSA2048 gives 2048
		// / 8 = 256. reinitializeEncryption2 sizes the encrypted session key buffer from this, so
		// it must run first.
		switch (asymmetricKeyType)
		{
		case RSA1024: asymmetricKeySizeBytes = 128; break;
		case RSA1536: asymmetricKeySizeBytes = 192; break;
		case RSA2048: asymmetricKeySizeBytes = 256; break;
		default: throw new com.ValneVel.RuntimeException("asymmetricKeyType unknown");
		}

		waitForStatusToSend((byte) 64, ProtocolHelper.OpDirection_Set);

		EncryptionCommand command = Protocol.initializeSetEncryptionType(symmetricKeyType, asymmetricPaddingType, asymmetricKeyType);
		protocol.setEncryptionCommand(command);

		byte[] publicExponent = encryptionHandler2.getPublicExponent();
		byte[] publicKey = encryptionHandler2.generatePublicKey();
		
		EncryptionCommand command2 = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAe, publicExponent);
		protocol.setEncryptionCommand(command2);
		
		// Upload the public key modulus in blocks of at most 64 bytes.
		int count = publicKey.length;
		int offset = 0;
		// A 256-byte modulus goes up as 4 blocks of 64. A 200-byte one goes up as 64, 64, 64 and
		// 8. An empty key sends no blocks.
		while (count != 0)
		{
			int chunkSize = count > 64 ? 64 : count;
			byte[] chunk = new byte[chunkSize];
			System.arraycopy(publicKey, offset, chunk, 0, chunkSize);
			command2 = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAn, chunk);
			protocol.setEncryptionCommand(command2);
			count -= chunkSize;
			offset += chunkSize;
		}
				
		// Both parameter uploads must report status 0 before a session key is requested. Otherwise
		// the device would encrypt with an incomplete key.
		EncryptionStatus encryptionStatus = protocol.getEncryptionStatus();
		if ((encryptionStatus.getStatusCodeRSAe() != 0) || (encryptionStatus.getStatusCodeRSAn() != 0))
			throw new com.ValneVel.RuntimeException("failed to upload public exponent and public key to tablet");

		reinitializeEncryption2();
	}
	
	private void reinitializeEncryption2() throws STUException
	{
		// The last argument is the overall wait, retries * sleepBetweenRetries. With the defaults
		// that is 25 * 50 = 1250 ms.
		EncryptionStatus encryptionStatus = ProtocolHelper.generateSymmetricKeyAndWaitForEncryptionStatus(protocol, retries, sleepBetweenRetries, retries * sleepBetweenRetries);
		if (encryptionStatus.getLastResultCode() != 0)
			throw new com.ValneVel.RuntimeException("EncryptionStatus.lastResultCode != ErrorCodeRSA_None after generateSymmetricKeyAndWaitForEncryptionStatus()");
		if (encryptionStatus.getStatusCodeRSAc() != 0)
			throw new com.ValneVel.RuntimeException("EncryptionStatus.statusCodeRSAc != StatusCodeRSA.Ready after generateSymmetricKeyAndWaitForEncryptionStatus()");

		byte[] encryptedSymmetricKey = new byte[asymmetricKeySizeBytes];
		byte index = 0;
		int offset = 0;
		
		// Read the encrypted symmetric key block by block.
		while (offset < encryptedSymmetricKey.length)
		{
			EncryptionCommand command = Protocol.initializeGetParameterBlock(EncryptionCommandParameterBlockIndex.RSAc, index);
			protocol.setEncryptionCommand(command);
			
			command = protocol.getEncryptionCommand(EncryptionCommandNumber.GetParameterBlock);
			byte[] data = command.getData();
			// An empty block would never advance the offset and the loop would spin forever, so it
			// is rejected.
			if ((data == null) || (data.length == 0))
				throw new com.ValneVel.RuntimeException("EncryptionCommand.data returned zero-length byte array");

			System.arraycopy(data, 0, encryptedSymmetricKey, offset, data.length);
			
			++index;
			offset += data.length;
		}
		
		encryptionHandler2.computeSessionKey(encryptedSymmetricKey);
	}
	
	private void waitForStatusToSend(byte reportId, int opDirection) throws STUException
	{
		ProtocolHelper.waitForStatusToSend(protocol, reportId, opDirection, retries, sleepBetweenRetries);
	}

	private void waitForStatus(byte desiredStatus) throws STUException
	{
		ProtocolHelper.waitForStatus(protocol, desiredStatus, retries, sleepBetweenRetries);
	}

	/**
	 * Zeroes sessionId and wipes keys held by either handler. Any later capture must then go
	 * through startCapture and a full key exchange.
	 */
	private void clear()
	{
		sessionId = 0;
		if (encryptionHandler != null)
			encryptionHandler.clearKeys();
		if (encryptionHandler2 != null)
			encryptionHandler2.clearKeys();
	}

	private void checkErrorCode() throws STUException
	{
		status = protocol.getStatus();

		if (status.getLastResultCode() != 0)
			throw new ErrorCodeException();
	}

	private void checkSupported(byte reportId) throws NotConnectedException, NotSupportedException
	{
		if (!isSupported(reportId))
			throw new NotSupportedException("ReportId=" + reportId);
	}

	private void checkProtocol() throws NotConnectedException
	{
		if (protocol == null) throw new NotConnectedException();
	}

	/**
	 * Only v1 or v2 can be restarted. Reaching here with Unknown or None means capture was never
	 * started through startCapture, and that throws.
	 */
	private void restartCapture(int sessionId) throws STUException
	{
		switch (encryptionType)
		{
		case v1: reinitializeEncryption1(); break;
		case v2: reinitializeEncryption2(); break;
		default: throw new com.ValneVel.RuntimeException("unexpected restartCapture with invalid encryptionType setting");
		}

		if (!ProtocolHelper.statusCanSend(status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set))
			waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);

		protocol.setStartCapture(sessionId);
		checkErrorCode();
		this.sessionId = sessionId;
		ProtocolHelper.waitForStatus(protocol, (byte) 2, retries, sleepBetweenRetries);
	}

	// *********************************************************************
	// *********************************************************************
	// Encryption callback.
	//
	@Override
	public byte[] onDecrypt(byte[] encryptedData)
	{
		// Decryption follows the negotiated type. It throws before any capture has been set up.
		switch (encryptionType)
		{
		case v1: if (encryptionHandler == null) throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler"); return encryptionHandler.decrypt(encryptedData);
		case v2: if (encryptionHandler2 == null) throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler2"); return encryptionHandler2.decrypt(encryptedData);
		default: throw new com.ValneVel.RuntimeException("Unexpected call to onDecrypt"); 
		}
	}

	// *********************************************************************
	// *********************************************************************
	// Connect and disconnect.
	//
	/**
	* USB Connect.
	*
    * @param usbDevice A UsbDevice object.
	* @param isBluetooth true if the device is "connected" via Bluetooth or false otherwise.
	*
	* @return Returns 0 if we connected to the tablet, Non-zero if an error occurred.
	*/
	public int usbConnect(UsbDevice usbDevice, boolean isBluetooth)
	{
		disconnect();

		UsbInterface iface = new UsbInterface();
		int rc = iface.connect(usbDevice, isBluetooth);
		if (rc == 0)
			rc = connect2(iface);

		return rc;
	}

	/**
	* Tcp Connect.
	*
	* @param tlsDevice a TlsDevice object
	* @return Returns 0 if we connected to the tablet, Non-zero if an error occurred.
	*/
	public int tlsConnect(TlsDevice tlsDevice) throws STUException
	{
		disconnect();

		TlsInterface iface = new TlsInterface();
		int rc = iface.connect(tlsDevice, InterfaceTLS.ConnectOption.SSL);
		if (rc == 0)
		{
			TlsProtocol p = new TlsProtocol(iface);

			// The protocol version is sent over the fresh TLS interface before connect2 issues its
			// first status query.
			try { p.sendProtocolVersion((short)1); }
			catch (Throwable t) { iface.disconnect(); throw t; }

			rc = connect2(iface);
		}
		return rc;
	}

	/**
	* Serial Connect.
	*
	* @param serialPortName the identifier of the serial port. e.g. "COM1", etc.
	* @param isBluetooth true if the device is "connected" via Bluetooth or false otherwise.
	*/
	public int serialConnect(String serialPortName, int baudRate, boolean isBluetooth)
	{
		disconnect();

		SerialInterface iface = new SerialInterface();
		int rc = iface.connect(serialPortName, baudRate, isBluetooth);
		if (rc == 0)
			rc = connect2(iface);
		return rc;
	}

	/**
	* Serial Connect.
	*
	* @param serialPortName the identifier of the serial port. e.g. "COM1", etc.
	* @param isBluetooth true if the device is "connected" via Bluetooth or false otherwise.
	* @deprecated Use serialConnect(String,int,boolean).
	*/
	@Deprecated
	public int serialConnect(String serialPortName, boolean isBluetooth)
	{
		return serialConnect(serialPortName, 115200, isBluetooth);
	}
	
	/**
	 * Get the protocol we're using.
     *
     * This can be used to duplicate the action of this class.
	 */
	public Protocol getProtocol()
	{
		// Each call builds a new Protocol over this tablet's live connection, so it fails once the
		// tablet is disconnected.
		return new Protocol(new TabletInterface());
	}

	/**
	 * Test if we're "empty" (not connected).
     *
	 * @return false if we're connected to the device, true otherwise.
	 */
	public boolean isEmpty()
	{
		return protocol == null;
	}

	/**
	 * Test if we're "connected" to the device.
     *
     * Note, this does not check if the device is connected physically.
     *
	 * @return true if we're "connected" to the device, meaning if we were, we could send our public key, false otherwise.
	 */
	public boolean isConnected()
	{
		return (protocol != null) && protocol.getInterface().isConnected();
	}

    /**
    * Disconnect from the tablet.
    *
    * Doesn't throw. You may call it even if you're not connected.
    */
	public void disconnect()
	{
		// Disconnect the interface first, then drop keys and cached state. The handler stop below
		// swallows errors, so this method never throws and can be called when not connected.
		if (protocol != null)
			protocol.getInterface().disconnect();

		clear();

		protocol = null;
		status = null;
		encryptionType = EncryptionType.Unknown;
		asymmetricKeySizeBytes = 0;
		maxImageBlockSize = 0;

		if (interfaceHandler != null)
		{
			interfaceHandler.removeInterfaceHandler(this);
			try { interfaceHandler.stop(); } catch (Throwable t) {}
			interfaceHandler = null;
		}

		// The encryption handlers are reset last, after all device state has been dropped.
		if (encryptionHandler != null)
			encryptionHandler.reset();

		if (encryptionHandler2 != null)
			encryptionHandler2.reset();
	}

	// ************************************************************
	// ************************************************************
	// Interface
	//

	/**
	 * Get the InterfaceQueue we're using.
	 *
	 * This can be used to duplicate the action of this class.
	 *
	 * @throws NotConnectedException if not connected.
	 * @return the InterfaceQueue of the connected interface.
	 */
	public InterfaceQueue interfaceQueue() throws NotConnectedException {
		checkProtocol();
		return protocol.getInterface().interfaceQueue();
	}

	/**
	 * Add an tablet handler so we may receive callbacks to do with events.
     *
	 * @param handler The handler to add.
	 */
	public void addTabletHandler(ITabletHandler handler) {
		// A handler added twice is called twice. The first handler added while connected starts
		// the interface pump.
		tabletHandlers.add(handler);
		if ((interfaceHandler == null) && (protocol != null)) {
			interfaceHandler = new InterfaceHandler(protocol.getInterface().interfaceQueue());
			interfaceHandler.addInterfaceHandler(this);
		}
	}

	/**
	 * Remove an tablet handler so we no longer receive callbacks to do with events.
    *
	 *
	 * @param handler The handler to remove.
	 */
	public void removeTabletHandler(ITabletHandler handler) {
		// Removes one occurrence. The pump stops when the last handler is gone, so reports are no
		// longer read.
		tabletHandlers.remove(handler);

		if (tabletHandlers.isEmpty() && (interfaceHandler != null))
		{
			interfaceHandler.removeInterfaceHandler(this);
			try { interfaceHandler.stop(); } catch (Throwable t) {}
			interfaceHandler = null;
		}
	}

	/**
	 * Use this to notify the Queue when more space available. This is useful if you need to reset the Queue or to force all protocol waiters to time out.
     * @throws NotConnectedException if not connected.
	 */
	public void queueNotifyAll() throws NotConnectedException {
		checkProtocol();
		protocol.getInterface().queueNotifyAll();
	}

	/**
	 * Test if the interface supports write.
     *
     * @throws NotConnectedException if not connected.
	 * @return true if the interface supports write, false otherwise.
	 */
	public boolean supportsWrite() throws NotConnectedException {
		checkProtocol();
		return protocol.getInterface().supportsWrite();
	}

	/**
	 * Get the ReportCountLengths array.
     *
     * @throws NotConnectedException if not connected.
     * @throws STUException if call failed.
	 */
	public int[] getReportCountLengths() throws NotConnectedException, STUException
	{
		checkProtocol();
		reportCountLengths = protocol.getInterface().getReportCountLengths();
		return reportCountLengths;
	}

	/**
	 * Product ID of connected device.
     *
     * @throws NotConnectedException if not connected.
     * @throws STUException if call failed.
	 */
	public short getProductId() throws NotConnectedException, STUException {
		checkProtocol();
		return protocol.getInterface().getProductId();
	}

	/**
	 * Test if a giving ReportID is supported.
     *
     * @param reportId The ReportID of interest.
     * @throws NotConnectedException if not connected.
	 * @return true if the report lengths are unknown or if the ReportID is supported, false otherwise.
	 */
	public boolean isSupported(byte reportId) throws NotConnectedException
	{
		checkProtocol();
		// With no length table every report id counts as supported. Otherwise a zero length means
		// the device does not accept that report.
		return (reportCountLengths == null) || (reportCountLengths[toUnsigned(reportId)] != 0);
	}

	// ************************************************************
	// ************************************************************
	// Requests
	//
	
	/**
	 * Get the status.
     *
     * @throws STUException if call failed.
	 */
	@SuppressWarnings("unused")
	public Status getStatus() throws STUException
	{
		checkProtocol();
		status = protocol.getStatus();
		return status;
	}

	/**
	 * Resets the device.
	 *
     * @throws STUException if call failed.
	 */
	public void reset() throws STUException
	{
		// Keys and the session are dropped before the reset, since the device loses them anyway.
		clear();

		checkProtocol();
		protocol.setReset(ResetFlag.Software);

		// Interruption during the settle delay is reported as a TimeoutException.
		try { Thread.sleep(750); }
		catch (java.lang.InterruptedException ie)
		{
			throw new TimeoutException("interrupted", ie);
		}

		checkErrorCode();
	}

	/**
	 * Get the device's information.
     *
     * @throws STUException if call failed.
	 */
	public Information getInformation() throws STUException
	{
		checkProtocol();
		Information info = protocol.getInformation();
		checkErrorCode();
		return info;
	}

	/**
	 * Get the device's HidInformation.
     *
     * @throws STUException if call failed.
     * @return the returned value.
	 */
	public final HidInformation getHidInformation() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 6);

		HidInformation info = protocol.getHidInformation();
		checkErrorCode();
		return info;
	}

	/**
	 * Get the device's DefaultMode.
     *
     * @throws STUException if call failed.
     * @return the returned value.
	 */
	public final byte getDefaultMode() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 12);

		byte defaultMode = protocol.getDefaultMode();
		checkErrorCode();
		return defaultMode;
	}

	/**
	 * Set the device's DefaultMode.
	 *
	 * @param defaultMode The default mode.
     * @throws STUException if call failed.
	 */
	public final void setDefaultMode(DefaultMode defaultMode) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 12, ProtocolHelper.OpDirection_Set))
		{
			protocol.setDefaultMode(defaultMode);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Get the device's capability.
     *
     * @throws STUException if call failed.
	 */
	public Capability getCapability() throws STUException
	{
		checkProtocol();
		Capability capability = protocol.getCapability();
		checkErrorCode();
		return capability;
	}

	/**
	 * Get the device's user ID.
     *
     * @throws STUException if call failed.
	 */
	public int getUid() throws STUException
	{
		checkProtocol();
		int value = protocol.getUid();
		checkErrorCode();
		return value;
	}

	/**
	 * Set the device's user ID.
     *
     * @throws STUException if call failed.
	 */
	@SuppressWarnings("unused")
	public void setUid(int uid) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 10, ProtocolHelper.OpDirection_Set))
		{
			protocol.setUid(uid);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Get the device's user ID2.
     *
     * @throws STUException if call failed.
	 */
	public String getUid2() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 11);

		String value = protocol.getUid2();
		checkErrorCode();
		return value;
	}

	/**
	 * Get the device's eserial number.
	 * @throws STUException if call failed.
	 */
	public String getEserial() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 15);

		String value = protocol.getEserial();
		checkErrorCode();
		return value;
	}

	/**
	 * Set the screen clipping area of an image.
     *
     * @param clearScreenArea The screen clipping area of an image.
     * @throws STUException if call failed.
	 */
	public void setClearScreenArea(Rectangle clearScreenArea) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 35);
		protocol.setClearScreenArea(clearScreenArea);
		checkErrorCode();
	}

	/**
	 * Write the image data for a display area.
     *
     * @param encodingMode The encoding mode of the image data.
     * @param displayArea The image data display area specified as rectangle & offset.
     * @param imageData The image data.
     * @throws STUException if call failed.
	 */
	public void writeImageArea(EncodingMode encodingMode, Rectangle displayArea, byte[] imageData) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 36);

		// Support is checked before the StateHandler is built. An unsupported report then fails
		// without ending an active capture.
		try (StateHandler state = new StateHandler((byte) 36, ProtocolHelper.OpDirection_Set))
		{
			ProtocolHelper.writeImageArea(protocol, encodingMode, displayArea, maxImageBlockSize, imageData, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Get the Host Public Key.
     *
     * This public key was last used with SetHostPublicKey.
     *
     * @throws STUException if call failed.
	 */
	public PublicKey getHostPublicKey() throws STUException
	{
		checkProtocol();
		PublicKey publicKey = protocol.getHostPublicKey();
		checkErrorCode();
		return publicKey;
	}

	/**
	 * Get the Device Public Key.
     *
     * @throws STUException if call failed.
	 */
	public DevicePublicKey getDevicePublicKey() throws STUException
	{
		checkProtocol();
		DevicePublicKey publicKey = protocol.getDevicePublicKey();
		checkErrorCode();
		return publicKey;
	}

	/**
	 * Start pen data capture and set the sequence number to start at.
     *
     * @param sequenceNumber The sequence number to start at.
     * @throws STUException if call failed.
	 */
	public void startCapture(int sequenceNumber) throws STUException
	{
		checkProtocol();

		if ((encryptionHandler == null) && (encryptionHandler2 == null))
			throw new com.ValneVel.RuntimeException("cannot startCapture without an EncryptionHandler or EncryptionHandler2");

		if (encryptionType == EncryptionType.None)
			throw new NotSupportedException("ReportId.StartCapture");

		// If CAPTURING, then end the capture.
		//
		if (status.getStatusCode() == 2)
		{
			sessionId = 0;
			protocol.setEndCapture();
			checkErrorCode();
		}

		// Establish encryption set-up.
		//
		if (encryptionType == EncryptionType.Unknown)
		{
			// Set to None before probing, so that a failed probe below sticks. Later startCapture
			// calls then fail at the None check until disconnect resets this to Unknown.
			encryptionType = EncryptionType.None;
			
			// A non-zero length for report 80 selects the v2 (RSA) exchange, and that is checked
			// before the v1 test. Such a tablet therefore needs encryptionHandler2 even when a v1
			// handler is also set. With no length table the v1 test decides.
			if ((reportCountLengths != null) && (reportCountLengths[80] != 0))
			{
				if (encryptionHandler2 == null)
					throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler2 set");
				encryptionType = EncryptionType.v2;
			}
			else if (ProtocolHelper.supportsEncryption(protocol))
			{
				if (encryptionHandler == null)
					throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler set");
				encryptionType = EncryptionType.v1;
			}
			else
				throw new NotSupportedException("startCapture");
		}

		// Full set-up runs on every startCapture: DH values or the RSA public key plus a new
		// session key. restartCapture runs only the reinitialize half and relies on the set-up
		// done here.
		if (encryptionType == EncryptionType.v2)
			initializeEncryption2();
		else
			initializeEncryption1();
		
		// Key set-up refreshes the status through checkErrorCode, so this check sees the state
		// left after the exchange.
		if (!ProtocolHelper.statusCanSend(status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set))
			waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);

		protocol.setStartCapture(sequenceNumber);
		checkErrorCode();
		// The session id is recorded only after the device accepted the start. The wait then
		// confirms capture actually began.
		this.sessionId = sequenceNumber;
		waitForStatus((byte) 2);
	}

	/**
	 * Stop pen data capture.
     *
     * @throws STUException if call failed.
	 */
	public void endCapture() throws STUException
	{
		checkProtocol();

		if (status.getStatusCode() == 2)
		{
			sessionId = 0;
			protocol.setEndCapture();
			checkErrorCode();
		}
	}

	/**
	 * Get the DH prime used for Key Exchange.
     *
     * @throws STUException if call failed.
	 */
	public DHprime getDHprime() throws STUException
	{
		checkProtocol();
		DHprime dhPrime = protocol.getDHprime();
		checkErrorCode();
		return dhPrime;
	}

	/**
	 * Set the DH prime used for Key Exchange.
     *
     * @param dhPrime The DH prime.
     * @throws STUException if call failed.
	 */
	public void setDHprime(DHprime dhPrime) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 26, ProtocolHelper.OpDirection_Set))
		{
			// The v1 handler is reset before new DH values are sent, so it keeps nothing derived
			// from the old values.
			if (encryptionHandler != null)
				encryptionHandler.reset();

			protocol.setDHprime(dhPrime);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Get the DH base used for Key Exchange.
     *
     * @throws STUException if call failed.
	 */
	public DHbase getDHbase() throws STUException
	{
		checkProtocol();
		DHbase dhBase = protocol.getDHbase();
		checkErrorCode();
		return dhBase;
	}

	/**
	 * Set the DH base used for Key Exchange.
     *
     * @param dhBase The DH base.
     * @throws STUException if call failed.
	 */
	public void setDHbase(DHbase dhBase) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 27, ProtocolHelper.OpDirection_Set))
		{
			if (encryptionHandler != null)
				encryptionHandler.reset();

			protocol.setDHbase(dhBase);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Clear the screen.
     *
     * @throws STUException if call failed.
	 */
	public void setClearScreen() throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 32, ProtocolHelper.OpDirection_Set))
		{
			protocol.setClearScreen();			
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Get the inking mode.
     *
     * @throws STUException if call failed.
     * @return the returned value.
	 */
	public byte getInkingMode() throws STUException
	{
		checkProtocol();
		byte inkingMode = protocol.getInkingMode();
		checkErrorCode();
		return inkingMode;
	}

	/**
	 * Set the inking mode.
     *
     * @param inkingMode The inking mode.
     * @throws STUException if call failed.
	 */
	public void setInkingMode(InkingMode inkingMode) throws STUException
	{
		checkProtocol();
		protocol.setInkingMode(inkingMode);
		checkErrorCode();
	}

	/**
	 * Get the ink threshold.
     *
     * @throws STUException if call failed.
     * @return the returned value.
	 */
	public InkThreshold getInkThreshold() throws STUException
	{
		checkProtocol();
		InkThreshold inkThreshold = protocol.getInkThreshold();
		checkErrorCode();
		return inkThreshold;
	}

	/**
	 * Set the ink threshold.
     *
     * @param inkThreshold The ink threshold.
     * @throws STUException if call failed.
	 */
	public void setInkThreshold(InkThreshold inkThreshold) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 34, ProtocolHelper.OpDirection_Set))
		{
			protocol.setInkThreshold(inkThreshold);			
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Write the image data.
     *
     * @param encodingMode The encoding mode of the image data.
     * @param imageData The image data.
     * @throws STUException if call failed.
	 */
	public void writeImage(EncodingMode encodingMode, byte[] imageData) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set))
		{
			ProtocolHelper.writeImage(protocol, encodingMode, maxImageBlockSize, imageData, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Write the image data.
	 *
	 * @param encoding The encoding mode of the image data.
	 * @param imageData The image data.
     *
	 * @deprecated
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public void writeImage(int encoding, byte[] imageData) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set))
		{
			ProtocolHelper.writeImage(protocol, encoding, imageData, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}
	
	/**
	 * End image data.
     *
     * @throws STUException if call failed.
	 */
	public void endImageData() throws STUException
	{
		checkProtocol();
		// Only abandons when the cached status shows image data is in progress. Otherwise nothing
		// is sent.
		if (status.getStatusCode() == 1)
		{
			protocol.setEndImageData(EndImageDataFlag.Abandon);
			checkErrorCode();
		}
	}

	/**
	 * Get the handwriting thickness and color.
     *
     * @throws STUException if call failed.
     * @return the returned value.
	 */
	public HandwritingThicknessColor getHandwritingThicknessColor() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 40);

		HandwritingThicknessColor htc = protocol.getHandwritingThicknessColor();
		checkErrorCode();
		return htc;
	}

	/**
	 * Set the handwriting thickness and color.
	 *
	 * @param handwritingThicknessColor The handwriting thickness and color.
     * @throws STUException if call failed.
	 */
	public void setHandwritingThicknessColor(HandwritingThicknessColor handwritingThicknessColor) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 40);

		protocol.setHandwritingThicknessColor(handwritingThicknessColor);			
		checkErrorCode();
	}

	/**
	 * Get the background handwriting color.
     *
     * @throws STUException if call failed.
     * @return the background handwriting color.
	 */
	public int getBackgroundColor() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 41);

		int color = protocol.getBackgroundColor();
		checkErrorCode();
		return color;
	}

	/**
	 * Sets the background handwriting color.
	 *
	 * @param color The color.
     * @throws STUException if call failed.
	 */
	public void setBackgroundColor(int color) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 41);

		protocol.setBackgroundColor(color);
		checkErrorCode();
	}

	/**
	 * Get the display area the handwriting should be rendered.
     *
     * @throws STUException if call failed.
     * @return the handwriting display area.
	 */
	public Rectangle getHandwritingDisplayArea() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 42);

		Rectangle handwritingArea = protocol.getHandwritingDisplayArea();
		checkErrorCode();
		return handwritingArea;
	}

	/**
	 * Sets the display area the handwriting should be rendered.
     *
     * @param handwritingDisplayArea The handwriting display area.
     * @throws STUException if call failed.
	 */
	public void setHandwritingDisplayArea(Rectangle handwritingDisplayArea) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 42);
			
		protocol.setHandwritingDisplayArea(handwritingDisplayArea);
		checkErrorCode();
	}

	/**
	 * Get the backlight brightness.
     *
     * @throws STUException if call failed.
     * @return Current backlight brightness.
	 */
	public int getBacklightBrightness() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 43);

		int brightness = protocol.getBacklightBrightness();
		checkErrorCode();
		return brightness;
	}

	/**
	 * Sets the backlight brightness.
	 *
	 * @param brightness Backlight brightness.
	 * @throws STUException if call failed.
	 */
	public void setBacklightBrightness(int brightness) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 43);

		// Waits until report 43 can be sent, but unlike the StateHandler methods it does not end
		// or restart capture.
		waitForStatusToSend((byte) 43, ProtocolHelper.OpDirection_Set);
		protocol.setBacklightBrightness(brightness);
		checkErrorCode();
	}

	/**
	 * Get the screen contrast.
     *
     * @throws STUException if call failed.
     * @return Current screen contrast.
	 */
	public int getScreenContrast() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 44);

		int contrast = protocol.getScreenContrast();
		checkErrorCode();
		return contrast;
	}

	/**
	 * Sets the screen contrast.
	 *
	 * @param contrast Screen contrast.
	 * @throws STUException if call failed.
	 */
	public void setScreenContrast(int contrast) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 44);

		waitForStatusToSend((byte) 44, ProtocolHelper.OpDirection_Set);			
		protocol.setScreenContrast(contrast);
		checkErrorCode();
	}

	/**
	 * Gets the pen data option mode. 
     *
     * @throws STUException if call failed.
	 */
	public byte getPenDataOptionMode() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 50);
		byte mode = protocol.getPenDataOptionMode();
		checkErrorCode();
		return mode;
	}

	/**
	 * Sets the pen data option mode. 
     *
     * @throws STUException if call failed.
	 */
	public void setPenDataOptionMode(PenDataOptionMode penDataOptionMode) throws STUException
	{
		checkProtocol();
		checkSupported((byte) 50);
		protocol.setPenDataOptionMode(penDataOptionMode);
		checkErrorCode();
	}

	/**
	 * Gets the encryption status set-up.
     *
     * @throws STUException if call failed.
     * @return the encryption status set-up.
	 */
	public EncryptionStatus getEncryptionStatus() throws STUException
	{
		checkProtocol();
		checkSupported((byte) 80);

		EncryptionStatus encryptionStatus = protocol.getEncryptionStatus();
		checkErrorCode();
		return encryptionStatus;
	}

	/**
	 * Gets the report rate with which the device communicates with the host computer
     *
     * @throws STUException if call failed.
     * @return the report rate.
	 */
	@SuppressWarnings("unused")
	public int getReportRate() throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Get))
		{
			int reportRate = protocol.getReportRate();
			checkErrorCode();
			state.restore();
			return reportRate;
		}
	}

	/**
	 * Sets the report rate with which the device communicates with the host computer.
     *
     * @throws STUException if call failed.
	 */
	@SuppressWarnings("unused")
	public void setReportRate(int reportRate) throws STUException
	{
		try (StateHandler state = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Set))
		{
			protocol.setReportRate(reportRate);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Sets the rendering mode.
	 */
	@SuppressWarnings("unused")
	public void setRenderingMode(RenderingMode mode) throws STUException
	{
		checkSupported((byte) 14);
		try (StateHandler state = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Set))
		{
			protocol.setRenderingMode(mode);			
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Gets the rendering mode.
	 */
	@SuppressWarnings("unused")
	public byte getRenderingMode() throws STUException		// returns boolean-as-byte
	{
		checkSupported((byte) 14);
		try (StateHandler state = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Get))
		{
			byte mode = protocol.getRenderingMode();			
			checkErrorCode();
			state.restore();
			return mode;
		}
	}

	/**
	 * Sets the boot screen.
	 */
	@SuppressWarnings("unused")
	public void setBootScreen(BootScreenFlag flipOrQuery) throws STUException
	{
		checkSupported((byte) 47);
		try (StateHandler state = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Set))
		{
			protocol.setBootScreen(flipOrQuery);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Gets the boot screen.
	 */
	@SuppressWarnings("unused")
	public byte getBootScreen() throws STUException		// returns boolean-as-byte
	{
		checkSupported((byte) 47);
		try (StateHandler state = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Get))
		{
			byte bootScreenEnabled = protocol.getBootScreen();
			checkErrorCode();
			state.restore();
			return bootScreenEnabled;
		}
	}

	/**
	 * Sets the operation mode.
	 */
	@SuppressWarnings("unused")
	public void setOperationMode(OperationMode operationMode) throws STUException
	{
		checkSupported((byte) 0x93);
		try (StateHandler state = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Set))
		{
			protocol.setOperationMode(operationMode);
			checkErrorCode();
			state.restore();
		}
	}

	/**
	 * Gets the operation mode.
	 */
	public OperationMode getOperationMode() throws STUException
	{
		checkSupported((byte) 0x93);
		try (StateHandler state = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Get))
		{
			OperationMode operationMode = protocol.getOperationMode();
            checkErrorCode();
			state.restore();
			return operationMode;
		}
	}
	
    /**
     * Writes a ROM image.
     */
    public void writeRomImage(RomStartImageData romStartImageData, byte[] romImageData) throws STUException
    {
    	checkSupported((byte)0x94);
    	
        try (StateHandler state = new StateHandler((byte)0x94, ProtocolHelper.OpDirection_Set))
        {
        	// The ROM image block size uses the same rule as image writes: the length for report
        	// 38 less 3, or 253 if there is no length table or that length is 3 or less.
        	int length = ((reportCountLengths != null) && (reportCountLengths[38] > 3)) ? reportCountLengths[38] - 3 : 253;

            ProtocolHelper.writeRomImage(protocol, romStartImageData, length, romImageData, retries, sleepBetweenRetries);
            checkErrorCode();
            state.restore();
        }
    }
    
    /**
     * Sets the ROM image hash.
     */
    @SuppressWarnings("unused")
    public void setRomImageHash(byte operationMode, boolean imageType, byte imageNumber) throws STUException
    {
    	checkSupported((byte)0x96);
    	
    	try (StateHandler state = new StateHandler((byte)0x96, ProtocolHelper.OpDirection_Set))
    	{
    		protocol.setRomImageHash(operationMode, imageType, imageNumber);
    		checkErrorCode();
    		state.restore();
    	}
    }

    /**
     * Gets the ROM image hash.
	 */
    @SuppressWarnings("unused")
	public RomImageHash getRomImageHash() throws STUException
    {
    	checkSupported((byte)0x96);
    	
    	try (StateHandler state = new StateHandler((byte)0x96, ProtocolHelper.OpDirection_Get))
    	{
    		RomImageHash romImageHash = protocol.getRomImageHash();
    		checkErrorCode();
    		state.restore();
    		return romImageHash;
    	}
    }

    /**
     * Deletes a ROM image.
     */
    @SuppressWarnings("unused")
    public void setRomImageDelete(byte operationMode, boolean imageType, byte imageNumber) throws STUException
    {
    	checkSupported((byte)0x97);
    	
    	try (StateHandler state = new StateHandler((byte)0x97, ProtocolHelper.OpDirection_Set))
    	{
    		protocol.setRomImageDelete(operationMode, imageType, imageNumber);
    		checkErrorCode();
    		state.restore();
    	}
    }

    /**
     * Gets the current image area.
     */
    @SuppressWarnings("unused")
	public Rectangle getCurrentImageArea() throws STUException
    {
    	checkSupported((byte)0x98);
    	
    	try (StateHandler state = new StateHandler((byte)0x98, ProtocolHelper.OpDirection_Get))
    	{
    		Rectangle rect = protocol.getCurrentImageArea();
    		checkErrorCode();
    		state.restore();
    		return rect;
    	}
    }

    /**
     * Displays a ROM image.
     */
    @SuppressWarnings("unused")
    public void setRomImageDisplay(byte operationMode, boolean imageType, byte imageNumber) throws STUException
    {
    	checkSupported((byte)0x9b);
    	
    	try (StateHandler state = new StateHandler((byte)0x9b, ProtocolHelper.OpDirection_Set))
    	{
			protocol.setRomImageDisplay(operationMode, imageType, imageNumber);
    		checkErrorCode();
    		state.restore();
    	}
    }

    @Override
	public void onReport(Report report)
	{
		byte[] buf = null;

		try
		{
			buf = report.getReport();
		}
		catch (STUException se)
		{
			// buf stays null after a failed read, so nothing is parsed and only the exception is
			// passed on.
			onGetReportException(se);
		}

		if (buf != null)
		{
			// handleReport returns null once it has consumed the report. Anything left is passed
			// to handlers as unhandled data.
			buf = reportHandler.handleReport(buf, isTls);
			if (buf != null)
				onUnhandledReportData(buf);
		}
	}

	@Override
	public void onPenData(PenData penData)
	{
		// Every handler is called in turn. Null entries are skipped, and one handler's exception
		// does not stop the others.
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onPenData(penData); } catch (Throwable t) {}
	}

	@Override
	public void onPenDataOption(PenDataOption penDataOption)
	{
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onPenDataOption(penDataOption); } catch (Throwable t) {}
	}

	@Override
	public void onPenDataEncrypted(
			PenDataEncrypted penDataEncrypted) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onPenDataEncrypted(penDataEncrypted); } catch (Throwable t) {}
	}

	@Override
	public void onPenDataEncryptedOption(
			PenDataEncryptedOption penDataEncryptedOption) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onPenDataEncryptedOption(penDataEncryptedOption); } catch (Throwable t) {}
	}
	
	@Override
	public void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence)
	{
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onPenDataTimeCountSequence(penDataTimeCountSequence); } catch (Throwable t) {}
	}

	@Override
	public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted)
	{
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onPenDataTimeCountSequenceEncrypted(penDataTimeCountSequenceEncrypted); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataPinPad(EventDataPinPad eventDataPinPad) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataPinPad(eventDataPinPad); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataKeyPad(EventDataKeyPad eventDataKeyPad) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataKeyPad(eventDataKeyPad); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataSignature(EventDataSignature eventDataSignature) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataSignature(eventDataSignature); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventDataPinPadEncrypted) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataPinPadEncrypted(eventDataPinPadEncrypted); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventDataKeyPadEncrypted) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataKeyPadEncrypted(eventDataKeyPadEncrypted); } catch (Throwable t) {}
	}

	@Override
	public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventDataSignatureEncrypted) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEventDataSignatureEncrypted(eventDataSignatureEncrypted); } catch (Throwable t) {}
	}

	@Override
	public void onDevicePublicKey(DevicePublicKey devicePublicKey) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onDevicePublicKey(devicePublicKey); } catch (Throwable t) {}
	}

	@Override
	public void onEncryptionStatus(EncryptionStatus encryptionStatus) {
		for (ITabletHandler context : tabletHandlers)
			try { if (context != null) context.onEncryptionStatus(encryptionStatus); } catch (Throwable t) {}
	}

	public void onGetReportException(STUException se)
	{
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onGetReportException(se); } catch (Throwable t) {}
	}

	public void onUnhandledReportData(byte[] buffer)
	{
		// Each handler gets its own copy, so one handler changing the buffer cannot affect the
		// next.
		for (ITabletHandler context : tabletHandlers)
		try { if (context != null) context.onUnhandledReportData(buffer.clone()); } catch (Throwable t) {}
	}
}
