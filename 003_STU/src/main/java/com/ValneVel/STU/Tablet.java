/*
 * Drives one signature tablet over a USB, serial or TLS interface, wrapping a Protocol with checks
 * for connection, report support, device status and the last result code around each report. A
 * connect method opens the interface, then connect2 builds the Protocol, derives the image block
 * size from the report length table and settles the device at status 0. Incoming reports flow
 * through onReport into a ReportHandler that calls back into this object, which fans each decoded
 * item out to every registered ITabletHandler. startCapture chooses v1 or v2 encryption once per
 * connection and runs the key exchange, and onDecrypt routes encrypted payloads to the matching
 * handler. StateHandler briefly ends an encrypted capture around reports the current status
 * forbids, then restarts it with the saved session id. The fields protocol, status, sessionId,
 * encryptionType and reportCountLengths are shared by all of these paths, and disconnect resets
 * them together.
 */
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

/**
 * Serves both as the interface event sink and as the callback target of its own ReportHandler.
 * tabletHandlers is a CopyOnWriteArrayList, so handlers can be added or removed while a callback
 * loop is iterating over it.
 */
public final class Tablet implements IInterfaceHandler, IReportHandler {
    /**
     * Maps a byte to 0..255 for indexing reportCountLengths, e.g. (byte) 0x93 to 147.
     */
    private static int unsigned(byte b) {
        // Without the mask, byte 0x93 would sign-extend to -109 and index before the start of the
        // array.
        return b & 0xff;
    }

    /**
     * A null value means not connected: checkProtocol throws NotConnectedException on null, and
     * disconnect sets the field back to null.
     */
    private Protocol protocol;
    /**
     * Set in connect2 when the interface is a TlsInterface, and passed to
     * reportHandler.handleReport for every incoming report.
     */
    private boolean tls;
    /**
     * Holds the last Status read from the device. checkErrorCode, getStatus and connect2 refresh
     * it, while StateHandler, startCapture, endCapture, endImageData and restartCapture decide
     * from the stored value without reading the device again.
     */
    private Status status;
    /**
     * Holds the id given to the last setStartCapture that succeeded. It drops to zero whenever a
     * capture ends or clear runs, which is why StateHandler copies it before ending a capture.
     */
    private int sessionId = 0;
    /**
     * Every ProtocolHelper polling call uses this count and the delay below. With the defaults, 25
     * × 50 ms gives the 1250 ms limit that reinitializeEncryption2 passes on.
     */
    private int retries = 25;
    private long sleepBetweenRetries = 50;
    /**
     * Report lengths indexed by unsigned report id, or null when the interface reports none. A
     * zero entry makes isSupported return false, and a null array makes every report count as
     * supported.
     */
    private int[] reportCountLengths;
    /**
     * Sets the chunk size for writeImage and writeImageArea. It is zero before any connection and
     * after disconnect, and connect2 sets it.
     */
    private int maxImageBlockSize;
    /**
     * Exists only while connected with at least one tablet handler registered. connect2 or
     * addTabletHandler creates it, and removeTabletHandler or disconnect stops it.
     */
    private InterfaceHandler interfaceHandler = null;
    private ReportHandler reportHandler = new ReportHandler();
    private List<ITabletHandler> tabletHandlers;
    private IEncryptionHandler encryptionHandler;
    private IEncryptionHandler2 encryptionHandler2;

    /**
     * Records which key exchange startCapture chose for this connection. onDecrypt and
     * restartCapture branch on it, and disconnect puts it back to Unknown.
     */
    private enum EncryptionType {
        Unknown,
        None,
        v1,
        v2,
    }

    private EncryptionType encryptionType;
    /**
     * The RSA modulus length in bytes (128, 192 or 256), set by initializeEncryption2. It is also
     * the size of the buffer that receives the encrypted session key.
     */
    private int asymmetricKeySizeBytes; // encryptionType=v2

    /**
     * Forwards each call to the interface of the protocol field, read afresh at every call, so a
     * Protocol from getProtocol keeps working after a reconnect. disconnect, set and write call
     * clear() first, dropping the session id and any handler keys.
     */
    private class TabletInterface implements Interface {
        @Override
        public boolean isConnected() {
            return protocol.getInterface().isConnected();
        }

        @Override
        public void disconnect() {
            // Clears keys first, then runs the full Tablet disconnect, which also stops the
            // interface handler and resets the connection state.
            Tablet.this.clear();
            Tablet.this.disconnect();
        }

        @Override
        public byte[] get(byte[] data) throws STUException {
            return protocol.getInterface().get(data);
        }

        @Override
        public void set(byte[] data) throws STUException {
            // Keys and session id are cleared before every raw set, whatever report it carries.
            Tablet.this.clear();
            protocol.getInterface().set(data);
        }

        @Override
        public boolean supportsWrite() {
            return protocol.getInterface().supportsWrite();
        }

        @Override
        public void write(byte[] data) throws STUException {
            Tablet.this.clear();
            protocol.getInterface().write(data);
        }

        @Override
        public InterfaceQueue interfaceQueue() {
            return protocol.getInterface().interfaceQueue();
        }

        @Override
        public void queueNotifyAll() {
            protocol.getInterface().queueNotifyAll();
        }

        @Override
        public int[] getReportCountLengths() throws STUException {
            return protocol.getInterface().getReportCountLengths();
        }

        @Override
        public short getProductId() throws STUException {
            return protocol.getInterface().getProductId();
        }
    }

    /**
     * Wrap a report in try-with-resources with this when the current tablet state may forbid that
     * report. The constructor clears the obstacle, and close restarts an encrypted capture that it
     * had to end. Setters pass OpDirection_Set and getters OpDirection_Get.
     */
    private class StateHandler implements AutoCloseable {
        /**
         * Set only when the constructor ended an encrypted capture. It tells restore that the
         * capture has to be started again.
         */
        private boolean encryptionEnabled = false;
        /**
         * Saved before endCapture zeroes the Tablet's own sessionId, so the capture can restart
         * under the same id.
         */
        private int sessionId = 0;

        /**
         * Reads status only if none is stored. If that status forbids the report, the blocking
         * state is cleared by its code and the device is polled until sending is allowed. Codes
         * other than 1, 2 and 4 go straight to polling. If polling throws here, the constructor
         * fails, so close never runs for this instance.
         */
        public StateHandler(byte reportId, int opDirection) throws STUException {
            Tablet.this.checkProtocol();
            if (status == null)
                status = protocol.getStatus();
            // For example, with status code 2 and a setter that statusCanSend rejects, the capture
            // is ended, the session id is kept, and close later restarts it.
            if (!ProtocolHelper.statusCanSend(status.getStatusCode(), reportId, opDirection)) {
                if (status.getStatusCode() == 2) {
                    /* if encrypted, end capture and restart it at the end */
                    encryptionEnabled = true;
                    sessionId = Tablet.this.sessionId;
                    // endCapture sends only if the stored status code is 2 and zeroes
                    // Tablet.sessionId, which is why the id was copied on the line above.
                    Tablet.this.endCapture();
                } else if (status.getStatusCode() == 1) {
                    /* abandon the image data in progress */
                    protocol.setEndImageData(EndImageDataFlag.Abandon);
                } else if (status.getStatusCode() == 4) {
                    /* give the device a moment to become ready */
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Polls through ProtocolHelper up to retries times, sleepBetweenRetries
                // milliseconds apart.
                Tablet.this.waitForStatusToSend(reportId, opDirection);
            }
        }

        @Override
        public void close() throws STUException {
            // try-with-resources calls this even when the report or checkErrorCode throws, so a
            // suspended capture is still restarted.
            restore();
        }

        public void restore() throws STUException {
            if (encryptionEnabled) {
                // The flag is cleared before restarting, so a later close after an explicit
                // restore does not restart the capture a second time.
                encryptionEnabled = false;
                // restartCapture repeats the key exchange for the current encryptionType, then
                // starts capture again with the saved id.
                Tablet.this.restartCapture(sessionId);
            }
        }
    }

    /* Completes the connection over an opened interface. Returns 0 on success, -1 on a tablet error,
     * -100 on a library runtime error and -666 on any other failure. */
    private int connect2(Interface intf) {
        int rc = 0;
        try {
            try {
                // Recorded first, so reports read later are parsed with the right transport
                // setting.
                tls = intf instanceof TlsInterface;
                // A local Protocol is stored in the field only after the first getStatus returns,
                // so a failure there never sets the field.
                Protocol protocol = new Protocol(intf);
                this.status = protocol.getStatus();
                this.protocol = protocol;
                reportCountLengths = intf.getReportCountLengths();
                // The length at index 38 minus 3 gives the block size; for example, a 64-byte
                // entry gives 61.
                if (reportCountLengths != null && reportCountLengths[38] > 3) {
                    // reportCountLengths is indexed by report id, and the image block size is the
                    // length of report 38 less 3. A 256-byte report gives 253, the same value used
                    // when the lengths are unknown or that length is 3 or less.
                    maxImageBlockSize = reportCountLengths[38] - 3;
                } else {
                    maxImageBlockSize = 253;
                }

                // Brings a busy device back to status 0: pending image data is abandoned for code
                // 1, capture is ended for code 2, and the code waits 800 ms for code 4. Any other
                // nonzero code goes straight to polling.
                byte statusCode = this.status.getStatusCode();
                if (statusCode != 0) {
                    switch (statusCode) {
                        case 1:
                            protocol.setEndImageData(EndImageDataFlag.Abandon);
                            break;

                        case 2:
                            protocol.setEndCapture();
                            break;

                        case 4:
                            // give the device time to become ready
                            Thread.sleep(800);
                            break;
                    }
                    try {
                        // Polls for status 0. A TimeoutException leads to one software reset, an
                        // 800 ms pause and one more poll, whose failure reaches the outer catch
                        // blocks.
                        waitForStatus((byte) 0);
                    } catch (TimeoutException e) {
                        /* if initialized failed, try soft reset */
                        protocol.setReset(ResetFlag.Software);
                        Thread.sleep(800);
                        /* if it failed now, then exception */
                        waitForStatus((byte) 0);
                    }
                    // Refreshes the stored status after recovery, so later state checks start from
                    // the value the device settled on.
                    this.status = protocol.getStatus();
                }

                // The InterfaceHandler is created only when handlers are already registered.
                // Otherwise addTabletHandler creates it when the first one is added.
                if (!tabletHandlers.isEmpty()) {
                    interfaceHandler = new InterfaceHandler(intf.interfaceQueue());
                    interfaceHandler.addInterfaceHandler(this);
                }
            } catch (Throwable e) {
                // Any failure closes the interface and rethrows, so the outer catch blocks turn it
                // into a return code.
                intf.disconnect();
                throw e;
            }
        } catch (STUException e) {
            rc = -1;
        } catch (com.ValneVel.RuntimeException e) {
            rc = -100;
        } catch (Throwable e) {
            // This also catches InterruptedException from the sleeps above and any Error; all of
            // these return -666.
            rc = -666;
        }
        return rc;
    }

    /**
     * The DH prime and base are fetched only when the handler asks for them. A tablet whose prime
     * shows encryption is off is rejected before the key exchange runs.
     */
    private void initializeEncryption1() throws STUException {
        if (encryptionHandler.requireDH()) {
            DHprime dhPrime = protocol.getDHprime();
            // Each read is followed by a status check, so a rejected report throws
            // ErrorCodeException before its value is used.
            checkErrorCode();

            if (!ProtocolHelper.supportsEncryption(dhPrime)) {
                throw new NotSupportedException("Tablet does not have encryption enabled");
            }

            DHbase dhBase = protocol.getDHbase();
            checkErrorCode();

            encryptionHandler.setDH(dhPrime, dhBase);
        }

        reinitializeEncryption1();
    }

    /**
     * Performs the v1 key exchange alone, and restartCapture reuses it. A fresh host key is
     * generated, sent once report 19 may be set, and the device key is polled with the usual
     * retries before the handler derives the shared key.
     */
    private void reinitializeEncryption1() throws STUException {
        PublicKey hostPublicKey = encryptionHandler.generateHostPublicKey();
        waitForStatusToSend((byte) 19, ProtocolHelper.OpDirection_Set);
        PublicKey devicePublicKey = ProtocolHelper.setHostPublicKeyAndPollForDevicePublicKey(
                protocol,
                hostPublicKey,
                retries,
                sleepBetweenRetries
        );
        // Also refreshes the stored status, which restartCapture then checks before starting
        // capture.
        checkErrorCode();
        encryptionHandler.computeSharedKey(devicePublicKey);
    }

    /**
     * Reads the algorithm choices from the v2 handler, then sends the encryption type, the public
     * exponent and the modulus. It checks that the device accepted both before asking for the
     * session key.
     */
    private void initializeEncryption2() throws STUException {
        SymmetricKeyType symmetricKeyType = encryptionHandler2.getSymmetricKeyType();
        AsymmetricPaddingType asymmetricPaddingType = encryptionHandler2.getAsymmetricPaddingType();
        AsymmetricKeyType asymmetricKeyType = encryptionHandler2.getAsymmetricKeyType();
        // The byte count is the key size in bits divided by 8: 1024/8 = 128, 1536/8 = 192 and
        // 2048/8 = 256.
        switch (asymmetricKeyType) {
            case RSA1024:
                asymmetricKeySizeBytes = 128;
                break;
            case RSA1536:
                asymmetricKeySizeBytes = 192;
                break;
            case RSA2048:
                asymmetricKeySizeBytes = 256;
                break;
            default:
                throw new com.ValneVel.RuntimeException("asymmetricKeyType unknown");
        }

        // This is the only status wait in the upload; the encryption commands that follow are sent
        // without further polling.
        waitForStatusToSend((byte) 64, ProtocolHelper.OpDirection_Set);

        EncryptionCommand encryptionCommand = Protocol.initializeSetEncryptionType(symmetricKeyType, asymmetricPaddingType, asymmetricKeyType);
        protocol.setEncryptionCommand(encryptionCommand);

        byte[] publicExponent = encryptionHandler2.getPublicExponent();
        byte[] publicKey = encryptionHandler2.generatePublicKey();

        // The exponent goes out as one parameter block, with no chunking.
        encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAe, publicExponent);
        protocol.setEncryptionCommand(encryptionCommand);

        // upload the public key in blocks of at most 64 bytes
        int count = publicKey.length;
        int offset = 0;
        // For example, a 256-byte modulus goes as four 64-byte blocks and a 100-byte one as 64
        // then 36. An empty key skips the loop and sends no RSAn block.
        while (count != 0) {
            int chunkSize = count;
            if (chunkSize > 64) {
                chunkSize = 64;
            }
            byte[] buffer = new byte[chunkSize];
            System.arraycopy(publicKey, offset, buffer, 0, chunkSize);
            encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAn, buffer);
            protocol.setEncryptionCommand(encryptionCommand);
            count -= chunkSize;
            offset += chunkSize;
        }

        // Both the RSAe and RSAn status codes must be zero after the upload, or the exchange stops
        // with a runtime exception.
        EncryptionStatus encryptionStatus = protocol.getEncryptionStatus();
        if (encryptionStatus.getStatusCodeRSAe() != 0 || encryptionStatus.getStatusCodeRSAn() != 0) {
            throw new com.ValneVel.RuntimeException("failed to upload public exponent and public key to tablet");
        }

        reinitializeEncryption2();
    }

    /**
     * Asks the device to generate a symmetric key and polls its encryption status, using retries ×
     * sleepBetweenRetries (1250 ms with the defaults) as the overall limit. It then reads the
     * RSA-encrypted key back and hands it to the handler.
     */
    private void reinitializeEncryption2() throws STUException {
        EncryptionStatus encryptionStatus = ProtocolHelper.generateSymmetricKeyAndWaitForEncryptionStatus(
                protocol,
                retries,
                sleepBetweenRetries,
                retries * sleepBetweenRetries
        );

        // Both the last result code and the RSAc status must be zero before the key blocks are
        // read.
        if (encryptionStatus.getLastResultCode() != 0) {
            throw new com.ValneVel.RuntimeException("EncryptionStatus.lastResultCode != ErrorCodeRSA_None after generateSymmetricKeyAndWaitForEncryptionStatus()");
        }

        if (encryptionStatus.getStatusCodeRSAc() != 0) {
            throw new com.ValneVel.RuntimeException("EncryptionStatus.statusCodeRSAc != StatusCodeRSA.Ready after generateSymmetricKeyAndWaitForEncryptionStatus()");
        }

        // read the encrypted session key block by block
        byte[] encryptedSymmetricKey = new byte[asymmetricKeySizeBytes];
        int offset = 0;
        // The block index starts at 0 and goes up by one per request. For example, if the device
        // returns 64-byte blocks, a 256-byte key takes indexes 0 to 3.
        byte index = 0;
        while (offset < encryptedSymmetricKey.length) {
            EncryptionCommand encryptionCommand = Protocol.initializeGetParameterBlock(EncryptionCommandParameterBlockIndex.RSAc, index++);
            // Each block is fetched in two steps: a set selects the RSAc block index, and a get of
            // GetParameterBlock then returns that block's data.
            protocol.setEncryptionCommand(encryptionCommand);
            encryptionCommand = protocol.getEncryptionCommand(EncryptionCommandNumber.GetParameterBlock);

            byte[] data = encryptionCommand.getData();
            // An empty block would leave offset unchanged and loop forever, so it is turned into
            // an exception.
            if (data == null || data.length == 0) {
                throw new com.ValneVel.RuntimeException("EncryptionCommand.data returned zero-length byte array");
            }
            // A block longer than the space left in encryptedSymmetricKey makes System.arraycopy
            // throw IndexOutOfBoundsException.
            System.arraycopy(data, 0, encryptedSymmetricKey, offset, data.length);
            offset += data.length;
        }

        // Receives exactly asymmetricKeySizeBytes bytes, filled in the order the blocks arrived.
        encryptionHandler2.computeSessionKey(encryptedSymmetricKey);
    }

    /**
     * Polls until the device's status allows sending reportId in the given direction, using this
     * Tablet's retry settings.
     */
    private void waitForStatusToSend(byte reportId, int opDirection) throws STUException {
        ProtocolHelper.waitForStatusToSend(
                protocol,
                reportId,
                opDirection,
                retries,
                sleepBetweenRetries
        );
    }

    /**
     * Polls until the device reports requiredStatus, using this Tablet's retry settings.
     */
    private void waitForStatus(byte requiredStatus) throws STUException {
        ProtocolHelper.waitForStatus(
                protocol,
                requiredStatus,
                retries,
                sleepBetweenRetries
        );
    }

    /**
     * Drops the session id and asks each present handler to clear its keys. Unlike disconnect, it
     * keeps the connection, the stored status and the chosen encryptionType.
     */
    private void clear() {
        sessionId = 0;
        if (encryptionHandler != null) {
            encryptionHandler.clearKeys();
        }
        if (encryptionHandler2 != null) {
            encryptionHandler2.clearKeys();
        }
    }

    /**
     * Re-reads status after a report and throws ErrorCodeException when lastResultCode is nonzero.
     * This is also where most methods refresh the stored status that the other checks read.
     */
    private void checkErrorCode() throws STUException {
        status = protocol.getStatus();
        if (status.getLastResultCode() != 0) {
            throw new ErrorCodeException();
        }
    }

    /**
     * isSupported calls checkProtocol itself, so this also throws NotConnectedException when
     * disconnected.
     */
    private void checkSupported(byte reportId) throws NotConnectedException, NotSupportedException {
        if (!isSupported(reportId)) {
            throw new NotSupportedException("ReportId=" + reportId);
        }
    }

    private void checkProtocol() throws NotConnectedException {
        if (protocol == null) {
            throw new NotConnectedException();
        }
    }

    /**
     * Picks the handler by the encryptionType that startCapture settled on. A call while the type
     * is Unknown or None, or while the matching handler is null, throws a runtime exception.
     */
    @Override
    public byte[] onDecrypt(byte[] encData) {
        switch (encryptionType) {
            case v1:
                if (encryptionHandler == null)
                    throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler");
                return encryptionHandler.decrypt(encData);
            case v2:
                if (encryptionHandler2 == null)
                    throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler2");
                return encryptionHandler2.decrypt(encData);
            default:
                throw new com.ValneVel.RuntimeException("Unexpected call to onDecrypt");
        }
    }

    public Tablet() {
        // Registers this instance as the report handler's callback, so reports parsed in onReport
        // come back to the callback methods below.
        reportHandler.addReportHandler(this);
        maxImageBlockSize = 0;
        tabletHandlers = new CopyOnWriteArrayList<>();
        encryptionHandler = null;
        encryptionHandler2 = null;
        encryptionType = EncryptionType.Unknown;
        asymmetricKeySizeBytes = 0;
    }

    public Tablet(IEncryptionHandler encryptionHandler) {
        this();
        // With only a v1 handler, startCapture fails with NotSupportedException on a tablet whose
        // length table has a nonzero entry for report 80.
        this.encryptionHandler = encryptionHandler;
        encryptionHandler2 = null;
    }

    public Tablet(IEncryptionHandler2 encryptionHandler2) {
        this();
        // With only a v2 handler, startCapture fails with NotSupportedException on a tablet whose
        // length table has no nonzero entry for report 80.
        encryptionHandler = null;
        this.encryptionHandler2 = encryptionHandler2;
    }

    /**
     * Create a tablet instance with both a v1 and a v2 encryption handler.
     */
    public Tablet(IEncryptionHandler encryptionHandler, IEncryptionHandler2 encryptionHandler2) {
        this();
        this.encryptionHandler = encryptionHandler;
        this.encryptionHandler2 = encryptionHandler2;
    }

    public IEncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Set the IEncryptionHandler
     * @throws RuntimeException if currently connected
     */
    public void setEncryptionHandler(IEncryptionHandler encryptionHandler) throws RuntimeException {
        // isConnected checks both that a protocol exists and that its interface reports a live
        // link.
        if (isConnected()) {
            throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler while connected");
        }
        this.encryptionHandler = encryptionHandler;
    }

    public IEncryptionHandler2 getEncryptionHandler2() {
        return encryptionHandler2;
    }

    /**
     * Set the IEncryptionHandler2
     * @throws RuntimeException if currently connected
     */
    public void setEncryptionHandler2(IEncryptionHandler2 encryptionHandler2) throws RuntimeException {
        if (isConnected()) {
            throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler2 while connected");
        }
        this.encryptionHandler2 = encryptionHandler2;
    }

    /**
     * Drops any current link first, then opens TLS, sends protocol version 1 and finishes in
     * connect2. A nonzero code from the interface connect is returned unchanged. An exception from
     * sendProtocolVersion closes the interface and is thrown instead of being turned into a code.
     */
    public int tlsConnect(TlsDevice device) throws STUException {
        disconnect();

        TlsInterface intf = new TlsInterface();
        int rc = intf.connect(device, InterfaceTLS.ConnectOption.SSL);
        if (rc != 0) {
            return rc;
        }

        TlsProtocol tlsProtocol = new TlsProtocol(intf);
        try {
            tlsProtocol.sendProtocolVersion((short) 1);
        } catch (Throwable e) {
            intf.disconnect();
            throw e;
        }
        return connect2(intf);
    }

    /**
     * Drops any current link first, returns the USB interface's code when it is nonzero, and
     * otherwise returns connect2's code.
     */
    public int usbConnect(UsbDevice device, boolean exclusive) {
        disconnect();

        UsbInterface intf = new UsbInterface();

        int rc = intf.connect(device, exclusive);
        if (rc != 0) {
            return rc;
        }
        return connect2(intf);
    }

    /**
     * Drops any current link first, returns the serial interface's code when it is nonzero, and
     * otherwise returns connect2's code.
     */
    public int serialConnect(String name, int baud, boolean exclusive) {
        disconnect();

        SerialInterface intf = new SerialInterface();

        int rc = intf.connect(name, baud, exclusive);
        if (rc != 0) {
            return rc;
        }
        return connect2(intf);
    }

    /**
     * @deprecated Use serialConnect(String port, int baud, boolean exclusive) instead to specify the baud rate.
     * This overload calls serialConnect(name, 115200, exclusive).
     */
    @Deprecated
    public int serialConnect(String name, boolean exclusive) {
        return serialConnect(name, 115200, exclusive);
    }

    /**
     * Retrieve a protocol class for the interface this tablet was connected to
     *
     * @return a protocol instance working through this tablet.
     * Its methods fail if the tablet is not connected.
     */
    public Protocol getProtocol() {
        // Each call builds a new Protocol over a TabletInterface. Sets and writes made through it
        // clear the session id and the handlers' keys.
        return new Protocol(new TabletInterface());
    }

    public boolean isEmpty() {
        // True only before the first connect or after disconnect. Unlike isConnected, it ignores
        // whether the link is still alive.
        return protocol == null;
    }

    public boolean isConnected() {
        return protocol != null && protocol.getInterface().isConnected();
    }

    /**
     * Works without a connection, since only the interface close is skipped then. It closes the
     * interface, clears keys, resets the fields, stops the interface handler while ignoring its
     * errors, and finally resets both encryption handlers.
     */
    public void disconnect() {
        if (protocol != null) {
            protocol.getInterface().disconnect();
        }
        clear();
        protocol = null;
        status = null;
        encryptionType = EncryptionType.Unknown;
        asymmetricKeySizeBytes = 0;
        maxImageBlockSize = 0;
        if (interfaceHandler != null) {
            interfaceHandler.removeInterfaceHandler(this);
            try {
                interfaceHandler.stop();
            } catch (Throwable e) {
                /* ignore */
            }
            interfaceHandler = null;
        }
        if (encryptionHandler != null) {
            encryptionHandler.reset();
        }
        if (encryptionHandler2 != null) {
            encryptionHandler2.reset();
        }
    }

    /**
     * Retrieve the interface queue that handles read events.
     *
     * @return the InterfaceQueue
     * @throws NotConnectedException the Tablet is not connected
     */
    public InterfaceQueue interfaceQueue() throws NotConnectedException {
        checkProtocol();
        return protocol.getInterface().interfaceQueue();
    }

    public void addTabletHandler(ITabletHandler tabletHandler) {
        // A handler added twice sits in the list twice, and each callback then reaches it twice.
        tabletHandlers.add(tabletHandler);
        // Adding the first handler while connected starts the InterfaceHandler. While
        // disconnected, the handler waits in the list until connect2 starts it.
        if (interfaceHandler == null && protocol != null) {
            interfaceHandler = new InterfaceHandler(protocol.getInterface().interfaceQueue());
            interfaceHandler.addInterfaceHandler(this);
        }
    }

    public void removeTabletHandler(ITabletHandler tabletHandler) {
        // Removes one occurrence of the handler. The InterfaceHandler stops only when the list
        // becomes empty.
        tabletHandlers.remove(tabletHandler);
        if (tabletHandlers.isEmpty() && interfaceHandler != null) {
            interfaceHandler.removeInterfaceHandler(this);
            try {
                interfaceHandler.stop();
            } catch (Throwable e) {
                /* ignore */
            }
            interfaceHandler = null;
        }
    }

    /**
     * Wake up the threads waiting on the interface queue.
     *
     * @throws NotConnectedException the Tablet is not connected
     */
    public void queueNotifyAll() throws NotConnectedException {
        checkProtocol();
        protocol.getInterface().queueNotifyAll();
    }

    public boolean supportsWrite() throws NotConnectedException {
        checkProtocol();
        return protocol.getInterface().supportsWrite();
    }

    public int[] getReportCountLengths() throws NotConnectedException, STUException {
        checkProtocol();
        // Replaces the stored table that isSupported and writeRomImage use. maxImageBlockSize is
        // not recomputed from the new table.
        reportCountLengths = protocol.getInterface().getReportCountLengths();
        return reportCountLengths;
    }

    public short getProductId() throws NotConnectedException, STUException {
        checkProtocol();
        return protocol.getInterface().getProductId();
    }

    /**
     * Determine if a particular feature report is supported.
     *
     * @param reportId the protocol feature reportId
     * @return true if supported and false if not
     * @throws NotConnectedException the Tablet is not connected
     */
    public boolean isSupported(byte reportId) throws NotConnectedException {
        checkProtocol();
        // A zero entry makes every method that calls checkSupported throw NotSupportedException
        // before anything is sent.
        return reportCountLengths == null // report lengths unknown: assume supported
                || reportCountLengths[unsigned(reportId)] != 0; // or support check passed
    }

    public Status getStatus() throws STUException {
        checkProtocol();
        // Always reads the device, and also updates the stored status that StateHandler and the
        // capture methods use.
        status = protocol.getStatus();
        return status;
    }

    public void reset() throws STUException {
        // Keys and session id are cleared before the reset is sent. After the fixed 750 ms pause,
        // checkErrorCode reads status again, and an interrupt during the pause becomes a
        // TimeoutException.
        clear();
        checkProtocol();
        protocol.setReset(ResetFlag.Software);
        try {
            /* wait for tablet to reset */
            Thread.sleep(750);
        } catch (InterruptedException e) {
            throw new TimeoutException("interrupted", e);
        }
        checkErrorCode();
    }

    public Information getInformation() throws STUException {
        checkProtocol();
        // Most getters follow this pattern: a connection check, an optional support check, the
        // read, then checkErrorCode to refresh status and throw if the device flagged the request.
        Information information = protocol.getInformation();
        checkErrorCode();
        return information;
    }

    public final HidInformation getHidInformation() throws STUException {
        checkProtocol();
        checkSupported((byte) 6);
        HidInformation hidInformation = protocol.getHidInformation();
        checkErrorCode();
        return hidInformation;
    }

    /**
     * Return the DefaultMode setting
     *
     * @return the current DefaultMode setting
     */
    public final byte getDefaultMode() throws STUException {
        checkProtocol();
        checkSupported((byte) 12);
        byte value = protocol.getDefaultMode();
        checkErrorCode();
        return value;
    }

    /**
     * Set the DefaultMode setting
     *
     * @param value the value of the setting @see DefaultMode
     */
    public final void setDefaultMode(DefaultMode value) throws STUException {
        // StateHandler clears any blocking state first, and try-with-resources restarts a
        // suspended capture even if the set or the error check throws.
        try (StateHandler ignored = new StateHandler((byte) 12, ProtocolHelper.OpDirection_Set)) {
            protocol.setDefaultMode(value);
            checkErrorCode();
        }
    }

    public Capability getCapability() throws STUException {
        checkProtocol();
        Capability value = protocol.getCapability();
        checkErrorCode();
        return value;
    }

    public int getUid() throws STUException {
        checkProtocol();
        int value = protocol.getUid();
        checkErrorCode();
        return value;
    }

    public void setUid(int value) throws STUException {
        // Guarded by StateHandler but with no checkSupported call, so this set is sent whatever
        // the length table says.
        try (StateHandler ignored = new StateHandler((byte) 10, ProtocolHelper.OpDirection_Set)) {
            protocol.setUid(value);
            checkErrorCode();
        }
    }

    /**
     * @return the Uid2 setting as a string
     */
    public String getUid2() throws STUException {
        checkProtocol();
        checkSupported((byte) 11);
        String uid2 = protocol.getUid2();
        checkErrorCode();
        return uid2;
    }

    public String getEserial() throws STUException {
        checkProtocol();
        checkSupported((byte) 15);
        String eserial = protocol.getEserial();
        checkErrorCode();
        return eserial;
    }

    public void setClearScreenArea(Rectangle rect) throws STUException {
        checkProtocol();
        checkSupported((byte) 35);
        // Sent without StateHandler, so no status wait or capture suspension happens; only the
        // support check guards it.
        protocol.setClearScreenArea(rect);
        checkErrorCode();
    }

    public void writeImageArea(EncodingMode encodingMode, Rectangle rect, byte[] data) throws STUException {
        checkProtocol();
        checkSupported((byte) 36);
        // checkSupported comes before StateHandler, so an unsupported report fails before any
        // capture is ended.
        try (StateHandler ignored = new StateHandler((byte) 36, ProtocolHelper.OpDirection_Set)) {
            // The image is cut into chunks of maxImageBlockSize, the value set in connect2.
            ProtocolHelper.writeImageArea(protocol, encodingMode, rect, maxImageBlockSize, data, retries, sleepBetweenRetries);
            checkErrorCode();
        }
    }

    public PublicKey getHostPublicKey() throws STUException {
        checkProtocol();
        PublicKey publicKey = protocol.getHostPublicKey();
        checkErrorCode();
        return publicKey;
    }

    public DevicePublicKey getDevicePublicKey() throws STUException {
        checkProtocol();
        DevicePublicKey publicKey = protocol.getDevicePublicKey();
        checkErrorCode();
        return publicKey;
    }

    /**
     * Called only from StateHandler.restore. It repeats the key exchange without probing again and
     * without uploading the v2 public key again, then starts capture with the saved id and polls
     * for status 2.
     */
    private void restartCapture(int sessionId) throws STUException {
        switch (encryptionType) {
            case v1:
                reinitializeEncryption1();
                break;
            case v2:
                reinitializeEncryption2();
                break;
            default:
                throw new com.ValneVel.RuntimeException("unexpected restartCapture with invalid encryptionType setting");
        }

        // statusCanSend reads the stored status; if that forbids report 21, the code polls until
        // the device allows it.
        if (!ProtocolHelper.statusCanSend(status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set)) {
            waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);
        }
        protocol.setStartCapture(sessionId);
        checkErrorCode();

        this.sessionId = sessionId;
        ProtocolHelper.waitForStatus(protocol, (byte) 2, retries, sleepBetweenRetries);
    }

    public void startCapture(int sessionId) throws STUException {
        // The checks run in this order: a handler must exist, an earlier failed probe blocks the
        // call, an active capture is ended, the version is probed once, keys are exchanged, then
        // capture starts and the device is polled until status 2.
        checkProtocol();

        if (encryptionHandler == null && encryptionHandler2 == null) {
            throw new com.ValneVel.RuntimeException("cannot startCapture without an EncryptionHandler or EncryptionHandler2");
        }

        if (encryptionType == EncryptionType.None) {
            throw new NotSupportedException("ReportId.StartCapture");
        }

        // Relies on the stored status. If it shows an active capture, that capture is ended and
        // the session id zeroed before a new key exchange.
        if (status.getStatusCode() == 2) {
            this.sessionId = 0;
            protocol.setEndCapture();
            checkErrorCode();
        }

        if (encryptionType == EncryptionType.Unknown) {
            // None is stored before the probe, so a probe that throws leaves None. Later calls
            // then fail at the check above until disconnect resets the type to Unknown.
            encryptionType = EncryptionType.None;
            // a tablet that supports the encryption command report uses v2 encryption; with no
            // length table the v1 check decides
            if (reportCountLengths != null && reportCountLengths[80] != 0) {
                if (encryptionHandler2 == null) {
                    throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler2 set");
                }
                encryptionType = EncryptionType.v2;
            } else {
                if (!ProtocolHelper.supportsEncryption(protocol)) {
                    throw new NotSupportedException("startCapture");
                }
                if (encryptionHandler == null) {
                    throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler set");
                }
                encryptionType = EncryptionType.v1;
            }
        }

        // Full initialization runs on every startCapture, including the DH reads and the v2 key
        // upload, unlike restartCapture.
        if (encryptionType == EncryptionType.v2) {
            initializeEncryption2();
        } else {
            initializeEncryption1();
        }

        // In the v1 path the stored status was refreshed during the exchange; in the v2 path the
        // stored status is whatever was last read before it.
        if (!ProtocolHelper.statusCanSend(status.getStatusCode(), (byte) 21, ProtocolHelper.OpDirection_Set)) {
            waitForStatusToSend((byte) 21, ProtocolHelper.OpDirection_Set);
        }
        protocol.setStartCapture(sessionId);
        checkErrorCode();

        this.sessionId = sessionId;
        // Returns only after the device reports status 2; otherwise polling throws.
        waitForStatus((byte) 2);
    }

    public void endCapture() throws STUException {
        checkProtocol();
        // Does nothing unless the stored status code is 2, and reads no status before deciding.
        if (status.getStatusCode() == 2) {
            sessionId = 0;
            protocol.setEndCapture();
            checkErrorCode();
        }
    }

    public DHprime getDHprime() throws STUException {
        checkProtocol();
        DHprime value = protocol.getDHprime();
        checkErrorCode();
        return value;
    }

    public void setDHprime(DHprime value) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 26, ProtocolHelper.OpDirection_Set)) {
            // Resets the v1 handler before the prime changes, so keys built from the old DH values
            // are dropped.
            if (encryptionHandler != null) {
                encryptionHandler.reset();
            }
            protocol.setDHprime(value);
            checkErrorCode();
        }
    }

    public DHbase getDHbase() throws STUException {
        checkProtocol();
        DHbase value = protocol.getDHbase();
        checkErrorCode();
        return value;
    }

    public void setDHbase(DHbase value) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 27, ProtocolHelper.OpDirection_Set)) {
            // Resets the v1 handler before the base changes, for the same reason as in setDHprime.
            if (encryptionHandler != null) {
                encryptionHandler.reset();
            }
            protocol.setDHbase(value);
            checkErrorCode();
        }
    }

    public void setClearScreen() throws STUException {
        // Goes through StateHandler, so an encrypted capture is paused while the screen clears and
        // restarted afterwards.
        try (StateHandler ignored = new StateHandler((byte) 32, ProtocolHelper.OpDirection_Set)) {
            protocol.setClearScreen();
            checkErrorCode();
        }
    }

    public byte getInkingMode() throws STUException {
        checkProtocol();
        byte value = protocol.getInkingMode();
        checkErrorCode();
        return value;
    }

    public void setInkingMode(InkingMode inkingMode) throws STUException {
        checkProtocol();
        // Sent directly, without StateHandler or a support check.
        protocol.setInkingMode(inkingMode);
        checkErrorCode();
    }

    public InkThreshold getInkThreshold() throws STUException {
        checkProtocol();
        InkThreshold inkThreshold = protocol.getInkThreshold();
        checkErrorCode();
        return inkThreshold;
    }

    public void setInkThreshold(InkThreshold inkThreshold) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 34, ProtocolHelper.OpDirection_Set)) {
            protocol.setInkThreshold(inkThreshold);
            checkErrorCode();
        }
    }

    public void writeImage(EncodingMode encodingMode, byte[] imageToWrite) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set)) {
            // Chunks follow maxImageBlockSize; with an unknown length table that is 253 bytes.
            ProtocolHelper.writeImage(protocol, encodingMode, maxImageBlockSize, imageToWrite, retries, sleepBetweenRetries);
            checkErrorCode();
        }
    }

    /**
     * @deprecated Use writeImage(EncodingMode encodingMode, byte[] image) instead
     */
    @Deprecated
    public void writeImage(int encodingMode, byte[] imageToWrite) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 37, ProtocolHelper.OpDirection_Set)) {
            // This overload passes no block size to ProtocolHelper.
            ProtocolHelper.writeImage(protocol, encodingMode, imageToWrite, retries, sleepBetweenRetries);
            checkErrorCode();
        }
    }

    public void endImageData() throws STUException {
        checkProtocol();
        // Abandons the image only when the stored status shows code 1, and reads no status first.
        if (status.getStatusCode() == 1) {
            protocol.setEndImageData(EndImageDataFlag.Abandon);
            checkErrorCode();
        }
    }

    public HandwritingThicknessColor getHandwritingThicknessColor() throws STUException {
        checkProtocol();
        checkSupported((byte) 40);
        HandwritingThicknessColor handwritingThicknessColor = protocol.getHandwritingThicknessColor();
        checkErrorCode();
        return handwritingThicknessColor;
    }

    public void setHandwritingThicknessColor(HandwritingThicknessColor handwritingThicknessColor) throws STUException {
        checkProtocol();
        // Guarded only by the support check; this set does not pass through StateHandler.
        checkSupported((byte) 40);
        protocol.setHandwritingThicknessColor(handwritingThicknessColor);
        checkErrorCode();
    }

    public int getBackgroundColor() throws STUException {
        checkProtocol();
        checkSupported((byte) 41);
        int backgroundColor = protocol.getBackgroundColor();
        checkErrorCode();
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) throws STUException {
        checkProtocol();
        checkSupported((byte) 41);
        protocol.setBackgroundColor(backgroundColor);
        checkErrorCode();
    }

    public Rectangle getHandwritingDisplayArea() throws STUException {
        checkProtocol();
        checkSupported((byte) 42);
        Rectangle handwritingDisplayArea = protocol.getHandwritingDisplayArea();
        checkErrorCode();
        return handwritingDisplayArea;
    }

    public void setHandwritingDisplayArea(Rectangle handwritingDisplayArea) throws STUException {
        checkProtocol();
        checkSupported((byte) 42);
        protocol.setHandwritingDisplayArea(handwritingDisplayArea);
        checkErrorCode();
    }

    public int getBacklightBrightness() throws STUException {
        checkProtocol();
        checkSupported((byte) 43);
        int value = protocol.getBacklightBrightness();
        checkErrorCode();
        return value;
    }

    /**
     * Set the backlight brightness level.
     * Waits until the tablet is able to accept this feature report before sending it.
     *
     * @param value The brightness
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public void setBacklightBrightness(int value) throws STUException {
        checkProtocol();
        checkSupported((byte) 43);
        // Polls directly instead of using StateHandler, so an active encrypted capture is never
        // ended; if the status keeps forbidding the report, the poll times out.
        waitForStatusToSend((byte) 43, ProtocolHelper.OpDirection_Set);
        protocol.setBacklightBrightness(value);
        checkErrorCode();
    }

    public int getScreenContrast() throws STUException {
        checkProtocol();
        checkSupported((byte) 44);
        int value = protocol.getScreenContrast();
        checkErrorCode();
        return value;
    }

    /**
     * Set the screen contrast.
     * Waits until the tablet is able to accept this feature report before sending it.
     *
     * @param value The contrast
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public void setScreenContrast(int value) throws STUException {
        checkProtocol();
        checkSupported((byte) 44);
        // Same direct polling as setBacklightBrightness, so an active capture is left running.
        waitForStatusToSend((byte) 44, ProtocolHelper.OpDirection_Set);
        protocol.setScreenContrast(value);
        checkErrorCode();
    }

    public byte getPenDataOptionMode() throws STUException {
        checkProtocol();
        checkSupported((byte) 50);
        byte value = protocol.getPenDataOptionMode();
        checkErrorCode();
        return value;
    }

    public void setPenDataOptionMode(PenDataOptionMode value) throws STUException {
        checkProtocol();
        checkSupported((byte) 50);
        // Sent without StateHandler or any status wait, after the support check.
        protocol.setPenDataOptionMode(value);
        checkErrorCode();
    }

    public EncryptionStatus getEncryptionStatus() throws STUException {
        checkProtocol();
        // Report 80 is the same entry startCapture tests to choose v2 encryption.
        checkSupported((byte) 80);
        EncryptionStatus value = protocol.getEncryptionStatus();
        checkErrorCode();
        return value;
    }

    public int getReportRate() throws STUException {
        // Getters that can be blocked pass OpDirection_Get, so statusCanSend judges the read
        // direction rather than the write.
        try (StateHandler ignored = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Get)) {
            int value = protocol.getReportRate();
            checkErrorCode();
            return value;
        }
    }

    public void setReportRate(int reportRate) throws STUException {
        try (StateHandler ignored = new StateHandler((byte) 13, ProtocolHelper.OpDirection_Set)) {
            protocol.setReportRate(reportRate);
            checkErrorCode();
        }
    }

    public void setRenderingMode(RenderingMode mode) throws STUException {
        // checkSupported runs before StateHandler and checks the connection itself, so a
        // disconnected Tablet throws before any state change.
        checkSupported((byte) 14);
        try (StateHandler ignored = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Set)) {
            protocol.setRenderingMode(mode);
            checkErrorCode();
        }
    }

    public byte getRenderingMode() throws STUException {
        checkSupported((byte) 14);
        try (StateHandler ignored = new StateHandler((byte) 14, ProtocolHelper.OpDirection_Get)) {
            byte mode = protocol.getRenderingMode();
            checkErrorCode();
            return mode;
        }
    }

    public void setBootScreen(BootScreenFlag bootScreenFlag) throws STUException {
        checkSupported((byte) 47);
        try (StateHandler ignored = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Set)) {
            protocol.setBootScreen(bootScreenFlag);
            checkErrorCode();
        }
    }

    public byte getBootScreen() throws STUException {
        checkSupported((byte) 47);
        try (StateHandler ignored = new StateHandler((byte) 47, ProtocolHelper.OpDirection_Get)) {
            byte bootScreenFlag = protocol.getBootScreen();
            checkErrorCode();
            return bootScreenFlag;
        }
    }

    /**
     * Set the operation mode.
     *
     * @param operationMode the OperationMode to be set
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public void setOperationMode(OperationMode operationMode) throws STUException {
        checkSupported((byte) 0x93);
        // 0x93 is looked up at index 147 of the length table by isSupported.
        try (StateHandler ignored = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Set)) {
            protocol.setOperationMode(operationMode);
            checkErrorCode();
        }
    }

    /**
     * Get the operation mode.
     *
     * @return the OperationMode flag
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public OperationMode getOperationMode() throws STUException {
        checkSupported((byte) 0x93);
        try (StateHandler ignored = new StateHandler((byte) 0x93, ProtocolHelper.OpDirection_Get)) {
            OperationMode operationMode = protocol.getOperationMode();
            checkErrorCode();
            return operationMode;
        }
    }

    /**
     * Write a ROM image.
     *
     * @param romStartImageData the command and image data
     * @param compressedRle the compressed RLE data image
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public void writeRomImage(RomStartImageData romStartImageData, byte[] compressedRle) throws STUException {
        checkSupported((byte) 0x94);
        try (StateHandler ignored = new StateHandler((byte) 0x94, ProtocolHelper.OpDirection_Set)) {
            int maxBlockSize;
            // This is the same derivation as at connect, but taken from the current array. No
            // array or a length of 3 or less falls back to 253, so the block size never drops to
            // zero or below.
            if (reportCountLengths != null && reportCountLengths[38] > 3) {
                maxBlockSize = reportCountLengths[38] - 3;
            } else {
                maxBlockSize = 253;
            }
            // Unlike writeImage, this reads the current reportCountLengths, which
            // getReportCountLengths may have replaced since connect.
            ProtocolHelper.writeRomImage(protocol, romStartImageData, maxBlockSize,
                    compressedRle, retries, sleepBetweenRetries);
            checkErrorCode();
        }
    }

    public void setRomImageHash(byte operationMode, boolean imageType, byte imageNumber) throws STUException {
        checkSupported((byte) 0x96);
        // Each ROM image report below follows the same pattern: a support check, StateHandler in
        // the given direction, the call, then checkErrorCode.
        try (StateHandler ignored = new StateHandler((byte) 0x96, ProtocolHelper.OpDirection_Set)) {
            protocol.setRomImageHash(operationMode, imageType, imageNumber);
            checkErrorCode();
        }
    }

    public RomImageHash getRomImageHash() throws STUException {
        checkSupported((byte) 0x96);
        try (StateHandler ignored = new StateHandler((byte) 0x96, ProtocolHelper.OpDirection_Get)) {
            RomImageHash hash = protocol.getRomImageHash();
            checkErrorCode();
            return hash;
        }
    }

    public void setRomImageDelete(byte operationMode, boolean imageType, byte imageNumber) throws STUException {
        checkSupported((byte) 0x97);
        try (StateHandler ignored = new StateHandler((byte) 0x97, ProtocolHelper.OpDirection_Set)) {
            protocol.setRomImageDelete(operationMode, imageType, imageNumber);
            checkErrorCode();
        }
    }

    /**
     * Get the current image area being displayed
     *
     * @return the current displayed image area
     * @throws STUException I/O communications error or the tablet rejected this report
     */
    public Rectangle getCurrentImageArea() throws STUException {
        checkSupported((byte) 0x98);
        // A read can still end an encrypted capture if the stored status forbids this get; close
        // restarts it after the read.
        try (StateHandler ignored = new StateHandler((byte) 0x98, ProtocolHelper.OpDirection_Get)) {
            Rectangle imageArea = protocol.getCurrentImageArea();
            checkErrorCode();
            return imageArea;
        }
    }

    public void setRomImageDisplay(byte operationMode, boolean imageType, byte imageNumber) throws STUException {
        checkSupported((byte) 0x9b);
        try (StateHandler ignored = new StateHandler((byte) 0x9b, ProtocolHelper.OpDirection_Set)) {
            protocol.setRomImageDisplay(operationMode, imageType, imageNumber);
            checkErrorCode();
        }
    }

    @Override
    public void onReport(Report report) {
        byte[] reportData = null;
        try {
            reportData = report.getReport();
        } catch (STUException e) {
            onGetReportException(e);
        }
        if (reportData != null) {
            byte[] data = reportHandler.handleReport(reportData, tls);
            if (data != null) {
                onUnhandledReportData(data);
            }
        }
    }

    @Override
    public void onPenData(PenData penData) {
        // Handlers run in turn on the caller's thread. A handler that throws is skipped, so later
        // handlers still receive the data; every callback below uses the same loop.
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onPenData(penData);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onPenDataOption(PenDataOption penDataOption) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onPenDataOption(penDataOption);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onPenDataEncrypted(PenDataEncrypted penDataEncrypted) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            // Handlers receive the object exactly as the report handler produced it.
            try {
                tabletHandler.onPenDataEncrypted(penDataEncrypted);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onPenDataEncryptedOption(penDataEncryptedOption);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onPenDataTimeCountSequence(penDataTimeCountSequence);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onPenDataTimeCountSequenceEncrypted(penDataTimeCountSequenceEncrypted);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataPinPad(EventDataPinPad eventDataPinPad) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataPinPad(eventDataPinPad);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataKeyPad(EventDataKeyPad eventDataKeyPad) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataKeyPad(eventDataKeyPad);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataSignature(EventDataSignature eventDataSignature) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataSignature(eventDataSignature);
            } catch (Throwable e) {
				/* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventDataPinPadEncrypted) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataPinPadEncrypted(eventDataPinPadEncrypted);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventDataKeyPadEncrypted) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataKeyPadEncrypted(eventDataKeyPadEncrypted);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventDataSignatureEncrypted) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEventDataSignatureEncrypted(eventDataSignatureEncrypted);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onDevicePublicKey(DevicePublicKey devicePublicKey) {
        // Only forwarded to listeners; the v1 key exchange polls for the device key through
        // ProtocolHelper instead.
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onDevicePublicKey(devicePublicKey);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    @Override
    public void onEncryptionStatus(EncryptionStatus encryptionStatus) {
        // Only forwarded to listeners; reinitializeEncryption2 reads the encryption status through
        // its own polling.
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onEncryptionStatus(encryptionStatus);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    /**
     * Public, so callers can trigger it directly; errors thrown by handlers are swallowed.
     */
    public void onGetReportException(STUException exception) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                tabletHandler.onGetReportException(exception);
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    public void onUnhandledReportData(byte[] data) {
        for (ITabletHandler tabletHandler : tabletHandlers) {
            try {
                // Each handler gets its own clone, so one handler changing the array cannot alter
                // what the next one sees.
                tabletHandler.onUnhandledReportData(data.clone());
            } catch (Throwable e) {
                /* ignore broken handlers */
            }
        }
    }

    /**
     * The v1 contract as Tablet uses it. requireDH decides whether setDH is called, then
     * generateHostPublicKey and computeSharedKey run on each start or restart of capture. decrypt
     * serves onDecrypt, clearKeys is called from clear, and reset from disconnect and the DH
     * setters.
     */
    public interface IEncryptionHandler {
        /**
         * Reset the keys, preparing for a new connection
         */
        void reset();

        /**
         * Clear the keys
         */
        void clearKeys();

        /**
         * If DH-prime and DH-base are required for key exchange - return a true.
         *
         * @return true if DH-prime and DH-base are required.
         */
        boolean requireDH();

        /**
         * Set the base and prime for Diffie-Hellman key exchange.
         *
         * @param prime DH prime from the tablet
         * @param base  DH base from the tablet
         */
        void setDH(DHprime prime, DHbase base);

        /**
         * Generate a host public key.
         * This key will be set on the tablet.
         *
         * @return A host public key.
         */
        PublicKey generateHostPublicKey();

        /**
         * Set the device public key for use in encryption.
         * Based on this public key and the stored private key, a shared key should be computed.
         *
         * @param devicePublicKey The device public key
         */
        void computeSharedKey(PublicKey devicePublicKey);

        /**
         * Decrypt the data encrypted with the computed shared key.
         *
         * @param data The encrypted data as a byte array
         * @return The decrypted data as a byte array.
         */
        byte[] decrypt(byte[] data);
    }

    /**
     * The v2 contract as Tablet uses it. The three type getters are read at the start of
     * initializeEncryption2, and getPublicExponent and generatePublicKey supply the upload.
     * computeSessionKey receives a buffer of asymmetricKeySizeBytes bytes, decrypt serves
     * onDecrypt, clearKeys is called from clear, and reset from disconnect.
     */
    public interface IEncryptionHandler2 {
        /**
         * Reset the keys, preparing for a new connection
         */
        void reset();

        /**
         * Clear the keys
         */
        void clearKeys();

        /**
         * Get the user selected symmetric key type.
         *
         * @return the user selected symmetric key type.
         */
        SymmetricKeyType getSymmetricKeyType();

        /**
         * Get the user selected asymmetric padding type
         *
         * @return the user selected asymmetric padding type
         */
        AsymmetricPaddingType getAsymmetricPaddingType();

        /**
         * Get the user selected asymmetric key type.
         *
         * @return the user selected asymmetric key type.
         */
        AsymmetricKeyType getAsymmetricKeyType();

        /**
         * Get the user generated public exponent
         *
         * @return the user generated public exponent
         */
        byte[] getPublicExponent();

        /**
         * Generate and return the user public key
         *
         * @return the user generated public key
         */
        byte[] generatePublicKey();

        /**
         * Decrypt the encrypted session key and compute the session key
         *
         * @param encryptedKey the encrypted session key read from the tablet
         */
        void computeSessionKey(byte[] encryptedKey);

        /**
         * Decrypt the data encrypted with the computed session key.
         *
         * @param data The encrypted data as a byte array
         * @return The decrypted data as a byte array.
         */
        byte[] decrypt(byte[] data);
    }
}
