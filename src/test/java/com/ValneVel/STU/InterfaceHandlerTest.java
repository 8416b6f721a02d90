/*
 * Checks that bytes pushed onto an InterfaceQueue come out through an InterfaceHandler built on
 * that queue. They should arrive at an added handler as a Report with the same bytes.
 */
package com.ValneVel.STU;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class InterfaceHandlerTest
{
	@Test public void aQueuedReportReachesTheHandler() throws Throwable
	{
		InterfaceQueue queue = new InterfaceQueue();
		InterfaceHandler interfaceHandler = new InterfaceHandler(queue);
		Recorder recorder = new Recorder();
		interfaceHandler.addInterfaceHandler(recorder.handler(IInterfaceHandler.class));
		queue.push(new byte[] { 1, 2, 3 });
		// The 5000 ms wait lets the report arrive even if it is delivered after push has returned;
		// a null here would fail with a ClassCastException-free NullPointerException on getReport.
		Report report = (Report) recorder.next("onReport", 5000);
		assertArrayEquals(new byte[] { 1, 2, 3 }, report.getReport());
		interfaceHandler.stop();
	}
}
