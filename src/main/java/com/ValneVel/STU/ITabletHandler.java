/*
 * Repeats IReportHandler's fourteen parsed-data callbacks under the same names and parameter types
 * and drops onDecrypt. It adds two callbacks: onGetReportException, which is given an STUException
 * as an argument, and onUnhandledReportData, which is given raw report bytes. None of the sixteen
 * methods has a default body, so every implementation must define all of them, even as empty
 * methods. The encrypted pen and event types hold their plain counterparts inside, so an
 * implementation reads both forms through the same PenData or event accessors.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;

/** The application's callbacks for what a connected tablet sends. */
public interface ITabletHandler
{
	void onGetReportException(STUException e);
	void onUnhandledReportData(byte[] data);
	void onPenData(PenData penData);
	void onPenDataOption(PenDataOption penDataOption);
	void onPenDataEncrypted(PenDataEncrypted penDataEncrypted);
	void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption);
	void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence);
	void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted);
	void onEventDataPinPad(EventDataPinPad eventDataPinPad);
	void onEventDataKeyPad(EventDataKeyPad eventDataKeyPad);
	void onEventDataSignature(EventDataSignature eventDataSignature);
	void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventDataPinPadEncrypted);
	void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventDataKeyPadEncrypted);
	void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventDataSignatureEncrypted);
	void onDevicePublicKey(DevicePublicKey devicePublicKey);
	void onEncryptionStatus(EncryptionStatus encryptionStatus);
}
