/*
 * Pairs a key-pad event with a bulk count, both fixed in the constructor; the wrapped event is
 * returned as the same object, not a copy.
 */
package com.ValneVel.STU.Protocol;

public final class EventDataKeyPadEncrypted {
	private final EventDataKeyPad eventDataKeyPad;
	private final int bulkCount;

	public EventDataKeyPadEncrypted(EventDataKeyPad eventDataKeyPad, int bulkCount) {
		this.eventDataKeyPad = eventDataKeyPad;
		this.bulkCount = bulkCount;
	}

	public final EventDataKeyPad getEventDataKeyPad() {
		return eventDataKeyPad;
	}

	public final int getBulkCount() {
		return bulkCount;
	}
}
