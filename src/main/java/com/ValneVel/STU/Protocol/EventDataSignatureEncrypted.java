/*
 * Pairs a signature event with a bulk count, both fixed in the constructor; the wrapped event is
 * returned as the same object, not a copy.
 */
package com.ValneVel.STU.Protocol;

public final class EventDataSignatureEncrypted {
	private final EventDataSignature eventDataSignature;
	private final int bulkCount;

	public EventDataSignatureEncrypted(EventDataSignature eventDataSignature, int bulkCount) {
		this.eventDataSignature = eventDataSignature;
		this.bulkCount = bulkCount;
	}

	public final EventDataSignature getEventDataSignature() {
		return eventDataSignature;
	}

	public final int getBulkCount() {
		return bulkCount;
	}
}
