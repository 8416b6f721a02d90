/*
 * Only onDecrypt returns a value; the other fourteen methods are void sinks, each receiving one
 * parsed Protocol object. ITabletHandler declares the same fourteen sinks with identical
 * signatures, so one class can implement both interfaces and forward each call unchanged.
 */
package com.ValneVel.STU.Protocol;

/** The callbacks by which ReportHandler hands on what it parsed from a report. */
public interface IReportHandler
{
	/** Opens one 16-byte block of encrypted pen data. */
	byte[] onDecrypt(byte[] encryptedData);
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
