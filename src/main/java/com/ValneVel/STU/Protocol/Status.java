/*
 * Holds a status report from the device: a status code, the last result code and a 16-bit status
 * word. The capture tests expect status code 2 while capturing and 0 after capture ends.
 */
package com.ValneVel.STU.Protocol;

public final class Status {
	private final byte statusCode;
	private final byte lastResultCode;
	private final short statusWord;

	public Status(byte statusCode, byte lastResultCode, short statusWord) {
		this.statusCode = statusCode;
		this.lastResultCode = lastResultCode;
		this.statusWord = statusWord;
	}

	public final byte getStatusCode() {
		return statusCode;
	}

	public final byte getLastResultCode() {
		return lastResultCode;
	}

	public final short getStatusWord() {
		return statusWord;
	}
}
