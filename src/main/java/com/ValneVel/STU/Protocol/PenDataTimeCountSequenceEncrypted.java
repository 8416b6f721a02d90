/*
 * Adds the session id of an encrypted capture to a pen sample that carries a time count and a
 * sequence number. In the tests this id matches the value passed to startCapture.
 */
package com.ValneVel.STU.Protocol;

public final class PenDataTimeCountSequenceEncrypted {
	private final PenDataTimeCountSequence penDataTimeCountSequence;
	private final int sessionId;

	public PenDataTimeCountSequenceEncrypted(PenDataTimeCountSequence penDataTimeCountSequence, int sessionId) {
		this.penDataTimeCountSequence = penDataTimeCountSequence;
		this.sessionId = sessionId;
	}

	public final PenDataTimeCountSequence getPenDataTimeCountSequence() {
		return penDataTimeCountSequence;
	}

	public final int getSessionId() {
		return sessionId;
	}
}
