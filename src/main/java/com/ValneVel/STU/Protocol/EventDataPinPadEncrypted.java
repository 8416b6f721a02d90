/*
 * Pairs a pin-pad event with a bulk count, both fixed in the constructor; the wrapped event is
 * returned as the same object, not a copy.
 */
package com.ValneVel.STU.Protocol;

public final class EventDataPinPadEncrypted {
	private final EventDataPinPad eventDataPinPad;
	private final int bulkCount;

	public EventDataPinPadEncrypted(EventDataPinPad eventDataPinPad, int bulkCount) {
		this.eventDataPinPad = eventDataPinPad;
		this.bulkCount = bulkCount;
	}

	public final EventDataPinPad getEventDataPinPad() {
		return eventDataPinPad;
	}

	public final int getBulkCount() {
		return bulkCount;
	}
}
