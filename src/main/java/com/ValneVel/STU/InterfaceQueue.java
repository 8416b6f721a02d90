package com.ValneVel.STU;

import java.util.Date;
import java.util.LinkedList;

/** The incoming reports of one reader, in the order the driver added them. */
public final class InterfaceQueue
{
	private final LinkedList<byte[]> reports = new LinkedList<byte[]>();
	private boolean predicate = false;

	/** Adds a report and wakes the reader. */
	public synchronized void push(byte[] report)
	{
		reports.add(report);
		notifyAll();
	}

	public synchronized void set_predicate(boolean predicate) { this.predicate = predicate; }

	public synchronized void notifyAll_getReport() { notifyAll(); }

	/**
	 * Blocks until a report comes, and takes it off; returns null once the predicate is set and the
	 * queue is woken with no report left.
	 */
	public synchronized byte[] wait_getReport_predicate() throws STUException
	{
		try
		{
			while (reports.isEmpty() && !predicate) wait();
		}
		catch (InterruptedException e) { throw new TimeoutException("interrupted", e); }
		return reports.isEmpty() ? null : reports.removeFirst();
	}

	/** Takes off the next report, waiting for one until the deadline, or until woken; null if none came. */
	public synchronized byte[] wait_until_getReport(Date until) throws STUException
	{
		long wait = until.getTime() - System.currentTimeMillis();
		try
		{
			if (reports.isEmpty() && wait > 0) wait(wait);
		}
		catch (InterruptedException e) { throw new TimeoutException("interrupted", e); }
		return reports.isEmpty() ? null : reports.removeFirst();
	}
}
